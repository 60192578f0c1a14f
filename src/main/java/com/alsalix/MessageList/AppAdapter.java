/*
 * Declares an empty class in the message-list package, with no fields or methods.
 */
package com.alsalix.MessageList;

public class AppAdapter {
}
