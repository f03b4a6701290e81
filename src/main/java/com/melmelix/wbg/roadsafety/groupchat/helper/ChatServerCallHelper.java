/*
 * Makes JSON POST calls to the chat backend and turns 200 responses into beans with Gson. Both
 * public methods share getResponse, which sends the request and yields null on a network failure.
 * They also share showErrorAlert, which uses the stored context to build a dialog for non-200
 * statuses. Every failure path is logged and returns null, so callers must check the result.
 */
package com.melmelix.wbg.roadsafety.groupchat.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.melmelix.wbg.roadsafety.groupchat.bean.ChatServerUserCredentials;
import com.melmelix.wbg.roadsafety.groupchat.bean.ServerConfiguration;
import com.melmelix.wbg.roadsafety.helper.AlertDialogBuilder;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ChatServerCallHelper {

	private static String TAG = ChatServerCallHelper.class.getName();
	/**
	 * Used only to build the error dialog in showErrorAlert.
	 */
	private Context context;
	
	public ChatServerCallHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null on a network failure, a missing response, a non-200 status or a body that is not
	 * the expected JSON; a non-200 status also shows an alert.
	 */
	public ServerConfiguration getServerConfiguration(String jsonString, String server_url) {    
    	LogWriter.appendLog(TAG, " In getServerConfigurationItem: " + server_url);
		ServerConfiguration sc = null;
		
		try {
			HttpResponse response = this.getResponse(jsonString, server_url);

			if (response != null) {
				// Only status 200 is parsed; any other status shows the alert and the method
				// returns null.
				if (response.getStatusLine().getStatusCode() == 200) {
					boolean success = true;
					Log.i("postCall", "is success? " + success);
					Gson gson = new Gson();
					// A body that cannot be read or parsed is caught below and gives null.
					sc = gson.fromJson(EntityUtils.toString(response.getEntity(), HTTP.UTF_8),
							new TypeToken<ServerConfiguration>() {
							}.getType());
				} else {
					this.showErrorAlert();
				}
			}
		} catch (IOException | JsonParseException e) {
			ErrorLogWriter.appendLog(TAG,e.getMessage());
			sc = null;
		}
		return sc;
	}

	/**
	 * Follows the same contract as getServerConfiguration: null on a network failure, a missing
	 * response, a non-200 status or an unparseable body, with an alert shown only for a non-200
	 * status.
	 */
	public ChatServerUserCredentials getChatServerUserCredentials(String jsonString,
			String server_url) {
    	LogWriter.appendLog(TAG, " In getCredentialObject: " + server_url);
		ChatServerUserCredentials c = null;
		try {
			HttpResponse response = this.getResponse(jsonString, server_url);

			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200) {
					boolean success = true;
					Log.i("postCall", "is success? " + success);
					Gson gson = new Gson();
					c = gson.fromJson(EntityUtils.toString(response.getEntity(), HTTP.UTF_8),
							new TypeToken<ChatServerUserCredentials>() {
							}.getType());
				} else {
					this.showErrorAlert();
				}
			}
		} catch (IOException | JsonParseException e) {
			ErrorLogWriter.appendLog(TAG,e.getMessage());
			c = null;
		}

		return c;
	}

	private HttpResponse getResponse(String jsonString, String server_url) {
		
		HttpResponse response  = null;
		// A new client is created for each call, so no connection or state is shared between
		// requests.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(server_url);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");
		try {
			// If UTF-8 is reported as unsupported, the body is left unset and the POST is still
			// sent without it.
			StringEntity se = new StringEntity(jsonString, HTTP.UTF_8);
			httpPost.setEntity(se);
		} catch (UnsupportedEncodingException e) {
			ErrorLogWriter.appendLog(TAG,"UnsupportedException: " + e.getMessage());
		}

		try {
			// Protocol and IO errors are logged and leave response null, which both callers treat
			// as no result.
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			ErrorLogWriter.appendLog(TAG," ClientProtocolEx: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			ErrorLogWriter.appendLog(TAG," IOException: " + e.getMessage());
		}
		return response;
	}
	
	/**
	 * Called from the background thread of a server call; the AlertDialog built with the stored
	 * context is shown on the main thread.
	 */
	private void showErrorAlert(){
		// The builder is made on the calling thread and only show() is posted to the main looper;
		// the single button just dismisses the dialog.
		final AlertDialog.Builder alert = 
				new AlertDialogBuilder(context).getAlertDialog("Alert", 
						"Server call has failed!! Please try again later.");
		alert.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				alert.show();
			}
		});
	}
}
