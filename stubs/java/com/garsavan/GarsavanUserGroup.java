// Stand-in for the Garsavan ads SDK's user groups.
package com.garsavan;

public enum GarsavanUserGroup {
    TRIAL,
    HOLDOUT
}
