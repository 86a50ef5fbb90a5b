package com.teltetro.directchat.helper;

/**
 * Sticky EventBus message that DirectChat drops when it stops.
 */
public class MessageEvent {
}
