/*
 * Runs HomeActivity against the local AppServerStub that TestHost starts, and checks what chat
 * setup leaves in ApplicationDataHolder. After a successful fetch the holder has the configuration
 * and credentials, and a pause and resume does not replace them. When the configuration request is
 * refused, a failure dialog is shown and no configuration is kept. TestHost.settle follows each
 * activity step so the background requests finish before the assertions run.
 */
package com.melmelix.wbg.roadsafety.groupchat.task;

import android.app.AlertDialog;
import android.app.Dialog;

import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfiguration;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfigurationParameters;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.AppServerStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat setup: Home with a stored user fetches the chat server configuration and the user's account once. */
@RunWith(RobolectricTestRunner.class)
public class ChatInitializationTaskTest {
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server, and tearDown stops it.
        server = TestHost.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        TestHost.stop(server);
    }

    @Test
    public void homeFetchesChatSetupOnce() throws Exception {
        // The user is stored before Home is built, and setup() takes the activity through create,
        // start and resume in one call.
        TestHost.storeUser(server, null, null);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TestHost.settle();

        ApplicationDataHolder holder = ApplicationDataHolder.getInstance();
        ServerConfiguration configuration = holder.getServerConfiguration();
        ChatServerUserCredentials credentials = holder.getChatServerUserCredentials();
        assertNotNull(configuration);
        // The configuration arrives as a list of key/value pairs, and the map makes them readable
        // by key.
        Map<String, String> parameters = new HashMap<>();
        for (ServerConfigurationParameters parameter : configuration.getParameters()) {
            parameters.put(parameter.getKey(), parameter.getValue());
        }
        assertEquals("127.0.0.1", parameters.get("app.im.server.host"));
        assertEquals("5222", parameters.get("app.im.server.port.c2s"));
        assertEquals("user1", credentials.getUserName());
        assertNotNull(credentials.getPassword());

        // Coming back to Home does not fetch again.
        home.pause().resume();
        TestHost.settle();
        // assertSame rather than assertEquals, because a second fetch would put new objects in the
        // holder even if their contents matched.
        assertSame(configuration, holder.getServerConfiguration());
        assertSame(credentials, holder.getChatServerUserCredentials());
    }

    @Test
    public void aRefusedRequestIsReportedAndANameInAnyScriptIsSentAsItIs() throws Exception {
        SourcingUserObject user = TestHost.storeUser(server, null, null);
        // A name in a non-Latin script, written as Unicode escapes, which must reach the server
        // unchanged.
        user.setUname("\u0986\u09b6\u09be \u09b0\u09be\u09af\u09bc");
        ApplicationDataHolder.getInstance().setSourcingUserObject(user);
        // The configuration request is pointed at the stub's requestOTP endpoint, which answers
        // this body with 400, so the call is refused.
        ApplicationStringHolder.SERVER_GET_CHAT_SERVER_CONFIG_URL = server.url("requestOTP");   // 400: no number sent
        List<String> heard = new ArrayList<>();
        // The credential URL points at a page answering 200 with these credentials. heard collects
        // what reaches it, and its first entry is checked for the name.
        ApplicationStringHolder.SERVER_GET_CHAT_CREDENTIAL_URL = TestHost.page(200, "{userName: 'user1', password: 'p'}", heard);
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestHost.settle();

        List<String> shown = new ArrayList<>();
        // Every shown dialog's message is gathered, so the failure text is found whatever order
        // the dialogs appeared in. On failure the whole list is printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(shown.toString(), shown.contains("Server call has failed!! Please try again later."));
        // A refused configuration call leaves the holder's configuration null rather than empty.
        assertNull(ApplicationDataHolder.getInstance().getServerConfiguration());
        assertTrue(heard.get(0), heard.get(0).contains("\"uname\":\"" + user.getUname() + "\""));
    }
}
