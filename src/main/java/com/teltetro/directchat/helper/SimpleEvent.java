package com.teltetro.directchat.helper;

/**
 * EventBus message between the history list and MainActivity; the id says what happened.
 */
public class SimpleEvent {

    private long id;

    public SimpleEvent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
