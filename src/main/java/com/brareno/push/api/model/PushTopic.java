package com.brareno.push.api.model;

/**
 * A push topic and whether the member is subscribed to it.
 */
public class PushTopic {
    private String topicName;
    private boolean subscribed;

    public String getTopicName() {
        return topicName;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
