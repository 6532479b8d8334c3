/*
 * Read-only description of a video unit: its active, live and time-limited flags, its network list
 * and its reward. With no constructor or setters, unset flags read false, the amount 0 and objects
 * null.
 */
package com.fendabex.adiscope.core.model;

import java.util.List;
import java.util.Map;

/** A unit's state, its networks by priority and its reward. */
public class VideoUnitInfo {
    private boolean active;
    private boolean live;
    private boolean timeLimited;
    private List<NetworkMeta> networks;
    private String rewardUnit;
    private long rewardAmount;

    public boolean isActive() {
        return active;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isTimeLimited() {
        return timeLimited;
    }

    public List<NetworkMeta> getNetworks() {
        return networks;
    }

    public String getRewardUnit() {
        return rewardUnit;
    }

    public long getRewardAmount() {
        return rewardAmount;
    }

    /**
     * Not the same as VideoInfo's NetworkMeta: it carries only a name and parameters, with no
     * adapter class.
     */
    public static class NetworkMeta {
        private String name;
        private Map<String, String> serverParameters;

        public String getName() {
            return name;
        }

        public Map<String, String> getServerParameters() {
            return serverParameters;
        }
    }
}
