/*
 * Intent extra keys for a message's number, time, date and text, used when opening the prompt
 * screen.
 */
package com.teltetro.directchat.helper;

public class AppUtils {
    public static final String KEY_NUMBER = "_number";
    public static final String KEY_TIME = "_time";
    public static final String KEY_DATE = "_date";
    public static final String KEY_MESSAGE = "_message";
}
