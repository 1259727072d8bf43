// Stand-in for Appboy's handle that closes a shown in-app message
// (com.appboy.ui.inappmessage.InAppMessageCloser); the stand-in shows no message, so there is
// nothing to close.
package com.appboy.ui.inappmessage;

public class InAppMessageCloser {
}
