package com.melmelix.wbg.roadsafety.groupchat.bean;

import java.util.List;

/**
 * The chat server configuration as key/value parameters.
 */
public class ServerConfiguration {
    /**
     * Null, not an empty list, until filled; nothing here assigns it.
     */
    private List<ServerConfigurationParameters> parameters;

    public List<ServerConfigurationParameters> getParameters() {
        return parameters;
    }
}
