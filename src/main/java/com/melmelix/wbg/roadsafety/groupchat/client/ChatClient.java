/*
 * Keeps one XMPP group-chat client for an incident: the constructor reads server settings, login
 * credentials and a room name from the passed beans, then builds a TCP connection that requires
 * TLS and has a group-chat stanza listener attached. join logs in and then creates or enters the
 * multi-user room. sendMessage posts groupchat messages to that room, calling join first when the
 * connection is not authenticated. The client lives in a static field until disconnect clears it,
 * so until then getInstance returns the same client and ignores new arguments.
 */
package com.melmelix.wbg.roadsafety.groupchat.client;

import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidentDetailsObject;
import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfiguration;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfigurationParameters;
import com.melmelix.wbg.roadsafety.groupchat.listener.MyChatMessageListener;
import com.melmelix.wbg.roadsafety.groupchat.listener.MyStanzaListener;
import com.melmelix.wbg.roadsafety.groupchat.task.ChatRoomJoinTask;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

public class ChatClient {

	private static String TAG = ChatClient.class.getName();
	
	/**
	 * Shared by every caller of getInstance; set on the first call and set back to null by
	 * resetChatClient.
	 */
	private static ChatClient instance = null;
	private static boolean instanceCreated = false;
	
	private String groupChatServer = ApplicationStringHolder.CHAT_SERVER_GROUP_CHAT_ROOM_NAME;
	/**
	 * Filled from the server configuration parameters by key; any key the configuration does not
	 * supply stays null.
	 */
	private String SERVICE_DOMAIN;
	private String SERVICE_HOST;
	private String SERVICE_NAME;
	private String SERVICE_PORT;

	public String loginUser;
	public String passwordUser;
	public String nickName;
	private String group;
	public String joinPassword;
	/**
	 * Evaluated while group is still null; populateChatRoomName replaces it with
	 * group@groupChatServer before init uses it.
	 */
	public String mucJid = group + "@" + groupChatServer;
	
	public XMPPTCPConnection connection;
	private MultiUserChat multiUserChat;
	/**
	 * Set once multiUserChat holds a room object, so sendMessage reuses that object instead of
	 * fetching it again.
	 */
	private boolean chat_created = false;
	private ServerConfiguration serverConfiguration;
	private ChatServerUserCredentials chatServerUserCredentials;
	private ReportIncidentDetailsObject incidentDetailsObject;
	private MyChatMessageListener chatMessageListener;
	
	private ChatClient(ServerConfiguration sc, ChatServerUserCredentials csuc,
			ReportIncidentDetailsObject rido) {
		LogWriter.appendLog(TAG, " ChatClient Constructor");
		this.serverConfiguration = sc;
		this.chatServerUserCredentials = csuc;
		this.incidentDetailsObject = rido;
		// The populate steps must run before init, because the stanza listener created there
		// captures nickName and mucJid as they are at that moment.
		this.populateSeverConfigItems();
		this.populateUserCredential();
		this.populateChatRoomName();
		init();
	}

	static {
		try {
			// Class.forName loads and initialises the class, so its static setup runs once when
			// ChatClient is first loaded, before any connection exists; if the class is absent
			// only an error is logged.
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (ClassNotFoundException ex) {
			ErrorLogWriter.appendLog(TAG,"ClassNotFoundException: " + ex.getMessage());
		}
	}

	public static ChatClient getInstance(ServerConfiguration sc, ChatServerUserCredentials csuc, 
			ReportIncidentDetailsObject rido) {
		LogWriter.appendLog(TAG," getInstance ChatClient ...");
		// current scenario creates single instance
		if (instance == null) {
			// The arguments are used only here; later calls return the existing client unchanged
			// until resetChatClient sets instance back to null.
			instance = new ChatClient(sc, csuc, rido);
			instanceCreated = true;
		}
		return instance;
	}

	private void resetChatClient() {
		LogWriter.appendLog(TAG,"resetting ChatClient ...");
		instance = null;
		instanceCreated = false;
	}
	
	private void populateSeverConfigItems() {
		List<ServerConfigurationParameters> paramsList = this.serverConfiguration.getParameters();
		// Unknown keys are skipped and a repeated key overwrites the earlier value, so the last
		// one wins.
		for (ServerConfigurationParameters scp : paramsList) {
			if (scp.getKey().equals(ApplicationStringHolder.CHAT_SERVER_CONFIG_DOMAIN)) {
				SERVICE_DOMAIN = scp.getValue();
			} else if (scp.getKey().equals(ApplicationStringHolder.CHAT_SERVER_CONFIG_HOST)) {
				SERVICE_HOST = scp.getValue();
			} else if (scp.getKey().equals(ApplicationStringHolder.CHAT_SERVER_CONFIG_NAME)) {
				SERVICE_NAME = scp.getValue();
			} else if (scp.getKey().equals(ApplicationStringHolder.CHAT_SERVER_CONFIG_PORT_C2S)) {
				SERVICE_PORT = scp.getValue();
			}
		}		
	}
	
	private void populateUserCredential() {
		this.loginUser = this.chatServerUserCredentials.getUserName();
		this.passwordUser = this.chatServerUserCredentials.getPassword();
		// The reporter's user name becomes both the login resource and the nickname shown in the
		// room.
		this.nickName = this.incidentDetailsObject.getReportedBy().getUname();
	}
	
	private void populateChatRoomName() {
		this.group = this.incidentDetailsObject.getResponseTopic();
		this.joinPassword = "";
		// room JID depends on the group, so it is built once the group is known
		this.mucJid = this.group + "@" + this.groupChatServer;
	}
	
	private void dummyConfig() {
		this.loginUser = "testuser1";
		this.passwordUser = "<password>";
		this.nickName = "nick";
		this.group = "samplechatroom";
		this.joinPassword = "<room-password>";
	}

	public void init() {
		LogWriter.appendLog(TAG, " init()");
		chatMessageListener = new MyChatMessageListener();
		initialiseConnection();
	}

	private XMPPTCPConnectionConfiguration.Builder createConfiguration() {
		XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration
				.builder();
		// With TLS required, the connection fails rather than falling back to an unencrypted
		// stream.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setServiceName(SERVICE_NAME);
		config.setHost(SERVICE_HOST);
		// SERVICE_PORT must be a decimal string such as "5222"; a missing or non-numeric value
		// makes parseInt throw NumberFormatException.
		config.setPort(Integer.parseInt(SERVICE_PORT));
		config.setDebuggerEnabled(true);
		return config;
	}

	private void initialiseConnection() {
		LogWriter.appendLog(TAG, " initialiseConnection()");
		// A fresh connection is built only when none exists or the current one is not connected; a
		// connected one is kept as it is.
		if ((connection == null) || (!connection.isConnected())) {
			LogWriter.appendLog(TAG, " creating configuration..." );
			XMPPTCPConnectionConfiguration.Builder config = createConfiguration();
			// The stream management defaults are static, so they are set before the connection is
			// constructed so that it picks them up.
			XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true); 
			XMPPTCPConnection.setUseStreamManagementDefault(true);
			connection = new XMPPTCPConnection(config.build());
			// Only groupchat-type messages reach MyStanzaListener, which is handed the nickname
			// and the room JID.
			StanzaFilter stanzaFilter = MessageTypeFilter.GROUPCHAT;
			connection.addSyncStanzaListener(
					new MyStanzaListener(chatMessageListener, nickName, mucJid), stanzaFilter);
		}
	}

	public void manageChatRoomJoinTask() {
		ChatRoomJoinTask task = new ChatRoomJoinTask(this);
		task.execute();
	}
	
	// Join the  chat room
	public boolean join() {
		LogWriter.appendLog(TAG, " joining...");
		boolean joined = false;
		// Login must succeed first; if it fails, join returns false without touching the room.
		boolean isLogin = login();
		if (isLogin) {
			MultiUserChatManager multiUserChatManager = 
					MultiUserChatManager.getInstanceFor(connection);
			multiUserChat = multiUserChatManager.getMultiUserChat(group + "@"
					+ groupChatServer);
			chat_created = true;
			DiscussionHistory history = new DiscussionHistory();
			// Asks the room to replay at most the 50 latest messages on entry.
			history.setMaxStanzas(50);
			// When the room is already joined nothing more is done, and join returns false.
			if (multiUserChat.isJoined() == false) {
				LogWriter.appendLog(TAG, "Joining room: " + group
						+ " with username: " + nickName);
				LogWriter.appendLog(TAG, " Joining room: " + group
						+ " with username: " + nickName);
				try {
					// createOrJoin waits up to the connection's reply timeout; any failure is
					// logged and leaves joined false.
					multiUserChat.createOrJoin(nickName, joinPassword,
							history, connection.getPacketReplyTimeout());
					LogWriter.appendLog(TAG,"Room joined!!");
					multiUserChat.addUserStatusListener(new DefaultUserStatusListener() {
						public void voiceGranted() {
							super.voiceGranted();
						};

						public void voiceRevoked() {
							super.voiceRevoked();
						};

					});
					joined = true;
				} catch (Exception e) {
					ErrorLogWriter.appendLog("CONNECT", "Error while creating the room "
									+ group + " " + e.getMessage());
				}
			}
		}
		return joined;
	}

	// Disconnect the connection
	public void disconnect() {
		LogWriter.appendLog(TAG,"disconnect()");
		// connection.disconnect runs on its own thread so the caller is not blocked; the instance
		// is cleared straight away, so the next getInstance builds a new client even while the old
		// connection is still closing.
		new Thread(new Runnable() {
			public void run() {
				connection.disconnect();
			}
		}).start();
		this.resetChatClient();
	}

	
	// Log into the server
	public boolean login() {
		LogWriter.appendLog(TAG," login() : " + nickName + " with id: "
				+ loginUser);
		boolean isLoggedIn = false;
		// getUser is null until this connection has logged in, which decides whether a login is
		// attempted.
		String loggedInUser = connection.getUser();
		if (loggedInUser == null) {
			try {
				// nickName is passed as the resource part of the login.
				connection.login(loginUser, passwordUser, nickName);
				isLoggedIn = true;
				LogWriter.appendLog("LOGIN", "Yey! We're connected to the Xmpp server!");
				// An available presence is sent right after login so the server shows the user as
				// online.
				Presence presence = new Presence(Presence.Type.available);
				connection.sendPacket(presence);

			} catch (XMPPException | SmackException | IOException e) {
				ErrorLogWriter.appendLog(TAG,e.getMessage());
			} catch (Exception e) {
				ErrorLogWriter.appendLog(TAG,e.getMessage());
			}
		} else {
			// Already logged in on this connection.
			isLoggedIn = true;
		}
		return isLoggedIn;
	}

	// Send a message to the chat room
	public void sendMessage(String chatMessage) {
		// When join has not run, the room object is fetched for mucJid without entering the room.
		if (!chat_created) {
			multiUserChat = MultiUserChatManager.getInstanceFor(connection)
					.getMultiUserChat(mucJid);
			chat_created = true;
		}

		Message message = new Message();
		message.setBody(chatMessage);
		message.setType(Message.Type.groupchat);
		try {
			// An authenticated connection sends directly; otherwise join logs in and enters the
			// room first.
			if (connection.isAuthenticated()) {
				multiUserChat.sendMessage(message);
			} else {
				join();
				// Once logged in and joined, the message goes out as well.
				multiUserChat.sendMessage(message);
			}
		} catch (SmackException.NotConnectedException e) {
			ErrorLogWriter.appendLog(TAG + ".SendMessage()",
					"msg Not sent!-Not Connected!");
		} catch (Exception e) {
			ErrorLogWriter.appendLog("Exception", "msg Not sent!"+e.getMessage());
		}
	}

}
