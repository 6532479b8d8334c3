package com.brareno.push.model;

/**
 * A scheduled local push: its id, when it shows and its message.
 */
public class PushSaveData {
    private int pushId;
    private long aliveTime;
    private String jsonMessage;

    public PushSaveData() {
    }

    public PushSaveData(int pushId, long aliveTime, String jsonMessage) {
        this.pushId = pushId;
        this.aliveTime = aliveTime;
        this.jsonMessage = jsonMessage;
    }

    public int getPushId() {
        return pushId;
    }

    public long getAliveTime() {
        return aliveTime;
    }

    public String getJsonMessage() {
        return jsonMessage;
    }
}
