package com.melmelix.wbg.roadsafety.groupchat.bean;

/**
 * The user's login on the chat server.
 */
public class ChatServerUserCredentials {
    /**
     * Nothing in this class assigns these fields, so both getters return null until they are
     * filled.
     */
    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
