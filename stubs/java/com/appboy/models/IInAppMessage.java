// Stand-in for Appboy's in-app message (com.appboy.models.IInAppMessage): its key-value extras.
package com.appboy.models;

import java.util.Map;

public interface IInAppMessage {
    Map<String, String> getExtras();
}
