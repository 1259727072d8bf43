// Stand-in for Appboy's choice of what to do with an in-app message about to be shown
// (com.appboy.ui.inappmessage.InAppMessageOperation).
package com.appboy.ui.inappmessage;

public enum InAppMessageOperation {
    DISPLAY_NOW,
    DISCARD
}
