/*
 * Holds one chat message as plain mutable data: who wrote it, its text, a time value and a flag
 * marking whether it is the user's own message. Nothing here checks or derives any field.
 */
package com.soltania.live.data.provider.youtube.model;

public class LiveMessage {
    private String body;
    private String author;
    private long time;
    private boolean my;

    /**
     * The constructor leaves time at 0 until setTime is called.
     */
    public LiveMessage(String author, String body, boolean my) {
        this.body = body;
        this.author = author;
        this.my = my;
    }

    public String getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    public long getTime() {
        return time;
    }

    public boolean isMy() {
        return my;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMy(boolean my) {
        this.my = my;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
