package com.melmelix.wbg.roadsafety.groupchat.bean;

/**
 * One chat server configuration item, such as the domain, host, name or client port.
 */
public class ServerConfigurationParameters {
    /**
     * Both are null until filled; this class never assigns them.
     */
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
