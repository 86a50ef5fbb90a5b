/*
 * Plain holder for one history row, with string fields and a selection flag; no field is checked
 * or formatted here.
 */
package com.teltetro.directchat.helper;

/**
 * One history row: the number is the database key, isChecked marks the row in selection mode.
 */
public class POJO {

    /**
     * Public, and also reachable through its getter and setter; it may be null.
     */
    public String number;
    /**
     * Has a setter but no getter, so readers use the public field; it starts false.
     */
    public boolean isChecked;
    private String message;
    private String time;
    private String date;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
