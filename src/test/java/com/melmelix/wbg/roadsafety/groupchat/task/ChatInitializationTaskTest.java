package com.melmelix.wbg.roadsafety.groupchat.task;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melmelix.wbg.roadsafety.TestHost;
import com.melmelix.wbg.roadsafety.activity.HomeActivity;
import com.melmelix.wbg.roadsafety.bean.TroubleContactsObject;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfiguration;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfigurationParameters;
import com.melmelix.wbg.roadsafety.helper.DataBaseHelper;
import com.melmelix.wbg.roadsafety.util.ApplicationDataHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import stubs.server.AppServerStub;

import static org.junit.Assert.*;

/** J5 chat setup: Home with a stored user fetches the chat server configuration and the user's account once. */
@RunWith(RobolectricTestRunner.class)
public class ChatInitializationTaskTest {
    private AppServerStub server;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        server = TestHost.startServer();
        TestHost.grantPermissions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Registers a user at the server replacement and stores it as ConfigActivity would. */
    public static SourcingUserObject storeUser(AppServerStub server, String name, String contactNo) {
        JsonObject user = new JsonObject();
        user.addProperty("uname", name);
        user.addProperty("gender", "female");
        user.addProperty("contactNo", contactNo);
        user.addProperty("countryCode", 91);
        SourcingUserObject stored = new Gson().fromJson(server.addUser(user), SourcingUserObject.class);
        DataBaseHelper.createInstance(TestHost.app())
                .insertIntoSourcingUserDetailsTable(stored, new TroubleContactsObject(), null);
        return stored;
    }

    @Test
    public void homeFetchesChatSetupOnce() throws Exception {
        storeUser(server, "Asha Roy", "9876543210");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TestHost.settle();

        ApplicationDataHolder holder = ApplicationDataHolder.getInstance();
        ServerConfiguration configuration = holder.getServerConfiguration();
        ChatServerUserCredentials credentials = holder.getChatServerUserCredentials();
        assertNotNull(configuration);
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
        assertSame(configuration, holder.getServerConfiguration());
        assertSame(credentials, holder.getChatServerUserCredentials());
    }
}
