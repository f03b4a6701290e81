/*
 * Builds a ChatClient from a configuration, credentials and incident parsed by Gson, and checks
 * what the connection uses. The socket takes the configured host and client port, and the service
 * and room addresses take the server name. TLS is required and must be negotiated on a real
 * connect. setUp begins each test as a fresh process through TestHost.newProcess before
 * getInstance is called.
 */
package com.melmelix.wbg.roadsafety.groupchat.client;

import com.google.gson.Gson;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfiguration;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Which of the server's configuration parameters the chat connection is built from. */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
    }

    @Test
    public void connectsWithHostNameAndClientPortOfTheConfiguration() throws Exception {
        // Gson's fromJson parses leniently, so the unquoted keys and single-quoted strings below
        // are accepted.
        Gson gson = new Gson();
        // Only app.im.server.host, .name and .port.c2s lead to the local prosody; the others would not.
        ServerConfiguration configuration = gson.fromJson("{parameters: ["
                + "{key: 'app.im.server.domain', value: 'domain.invalid'},"
                + "{key: 'app.im.server.host', value: '127.0.0.1'},"
                + "{key: 'app.im.server.name', value: 'app-server.example'},"
                + "{key: 'app.im.server.port.c2s', value: '5222'},"
                + "{key: 'app.im.server.port.s2s', value: '1'},"
                + "{key: 'app.im.service.name.muc', value: 'muc.invalid'}]}", ServerConfiguration.class);
        ChatServerUserCredentials credentials = gson.fromJson("{userName: 'user1', password: 'x'}", ChatServerUserCredentials.class);
        // responseTopic gives the room's local part, and reportedBy.uname gives the nickname the
        // client joins with.
        ReportIncidentDetailsObject incident = gson.fromJson("{responseTopic: 'incident9', reportedBy: {uname: 'Asha Roy'}}",
                ReportIncidentDetailsObject.class);

        ChatClient client = ChatClient.getInstance(configuration, credentials, incident);
        // The room address is responseTopic + "@conference." + the app.im.server.name value. The
        // domain and the muc service parameters play no part in it.
        assertEquals("incident9@conference.app-server.example", client.mucJid);
        assertEquals("Asha Roy", client.nickName);
        // The security mode is set when the connection is built, so it is checked before connect.
        // Because it is required, connect has to succeed over TLS, which the isSecureConnection
        // assertion confirms.
        assertEquals(ConnectionConfiguration.SecurityMode.required, client.connection.getConfiguration().getSecurityMode());
        try {
            client.connection.connect();
            assertEquals("127.0.0.1", client.connection.getHost());
            assertEquals(5222, client.connection.getPort());
            assertEquals("app-server.example", client.connection.getServiceName());
            assertTrue(client.connection.isSecureConnection());
        } finally {
            // Disconnecting in finally closes the socket even when an assertion above fails.
            client.connection.disconnect();
        }
    }
}
