/*
 * Holds one entry of the promotion list: a priority used to rank entries, a title, and the package
 * id used for the install check and the store page.
 */
package com.dallavan.voicerecorder.model;

public class Gift {
    private int priority;
    private String title;
    private String id;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
