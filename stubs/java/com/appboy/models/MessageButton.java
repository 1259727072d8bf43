// Stand-in for a button of an Appboy in-app message (com.appboy.models.MessageButton); the stand-in
// shows no message, so no button is ever clicked.
package com.appboy.models;

public class MessageButton {
}
