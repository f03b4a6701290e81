/*
 * Sends JSON strings to server endpoints by HTTP POST and reports the outcome as a boolean or as
 * an object parsed by Gson. Every public method goes through getResponse, which builds a new
 * DefaultHttpClient for each call, sets JSON headers and returns null instead of throwing when the
 * transport fails. Callers count only status 200 as success. Any other status goes to
 * showErrorAlert, while a null response is simply skipped. Two methods post to fixed URLs from
 * ApplicationStringHolder, and the other two take the URL from the caller.
 */
package com.melmelix.wbg.roadsafety.helper;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.melmelix.wbg.roadsafety.bean.server.common.ReportIncidents;
import com.melmelix.wbg.roadsafety.bean.server.common.SourcingUserObject;
import com.melmelix.wbg.roadsafety.helper.log.ErrorLogWriter;
import com.melmelix.wbg.roadsafety.helper.log.LogWriter;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServerCallHelper {

    private Context context;
    private String TAG = ServerCallHelper.class.getName();


    /**
     * Blocks on client.execute until the server answers, so the caller waits for the whole round
     * trip. A ClientProtocolException or IOException is logged and turns into a null return.
     */
    private HttpResponse getResponse(String serviceCallString,
                                     String serverCallURL) {

        HttpResponse response = null;
        Log.i(TAG, serverCallURL);
        HttpClient client = new DefaultHttpClient();

        HttpPost post = new HttpPost(serverCallURL);

        post.setHeader("Accept", "application/json");

        post.setHeader("Content-type", "application/json; charset=UTF-8");

        try {

            StringEntity se;
            // If UTF-8 cannot be used, the entity is never set and the request still goes out, but
            // with no body.
            se = new StringEntity(serviceCallString, HTTP.UTF_8);

            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/json"));
            post.setEntity(se);

        } catch (UnsupportedEncodingException e) {
            ErrorLogWriter.appendLog(TAG, " UnsupportedException: " + e.getMessage());
        }

        try {
            response = client.execute(post);
        } catch (ClientProtocolException e) {
            ErrorLogWriter.appendLog(TAG, " ClientProtocolEx: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            ErrorLogWriter.appendLog(TAG, " IOException: " + e.getMessage());
        }
        return response;
    }

    /**
     * Only writes a line to the error log and shows no dialog, so it is safe to call without an
     * activity or the UI thread.
     */
    private void showErrorAlert() {
        ErrorLogWriter.appendLog(TAG, "Server call has failed!!");
    }

    /**
     * The response body is never read here; only the status code decides the result. For example,
     * a 201 or 204 from the server still gives false, and a null response from a transport failure
     * gives false as well.
     */
    public boolean makePostRequest(String serviceCallString,
                                   String serverCallURL) {

        Log.i("", "In SERVICE CALL");

        HttpResponse response = getResponse(serviceCallString, serverCallURL);
        boolean isSuccess = false;
        if (response != null) {
            if (response.getStatusLine().getStatusCode() == 200) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Returns null on a transport failure, a non-200 status, a read error or a body that is not
     * the expected JSON; a 200 with an empty body also gives null from Gson.
     */
    public ReportIncidents postCall(String serviceCallString,
                                    String serverCallURL) {
        LogWriter.appendLog(TAG, " postCall: " + serverCallURL);
        HttpResponse response;
        boolean isSuccess;
        ReportIncidents reportIncidents = null;
        try {
            response = getResponse(serviceCallString, serverCallURL);
            if (response != null) {
                if (response.getStatusLine().getStatusCode() == 200) {

                    isSuccess = true;
                    Log.i("postCall", "is success? " + isSuccess);
                    // A body that cannot be read or parsed gives null.
                    reportIncidents = new Gson().fromJson(EntityUtils.toString(
                                    response.getEntity(), HTTP.UTF_8),
                            new TypeToken<ReportIncidents>() {
                            }.getType());
                } else {
                    showErrorAlert();
                }
            }

        } catch (IOException | JsonParseException e) {
            ErrorLogWriter.appendLog(TAG, " IOException: " + e.getMessage());
            reportIncidents = null;
        }
        return reportIncidents;
    }

    /**
     * Follows the same steps as postCall, but always posts to the sourcing-user registration URL
     * and parses the reply as a SourcingUserObject. It returns null in the same failure cases.
     */
    public SourcingUserObject postSourcingUser(String serviceCallString) {
        LogWriter.appendLog(TAG, "postSourcingUser");
        HttpResponse response;
        boolean isSuccess;
        SourcingUserObject sourcingUserObject = null;
        try {
            response = getResponse(serviceCallString,
                    ApplicationStringHolder.SERVER_REGISTER_SOURCING_USER_URL);
            if (response != null) {
                if (response.getStatusLine().getStatusCode() == 200) {

                    isSuccess = true;
                    Log.i("postSourcingUser", "is success? " + isSuccess);
                    sourcingUserObject = new Gson().fromJson(
                            EntityUtils.toString(response.getEntity(), HTTP.UTF_8),
                            new TypeToken<SourcingUserObject>() {
                            }.getType());
                } else {
                    showErrorAlert();
                }
            }

        } catch (IOException | JsonParseException e) {
            ErrorLogWriter.appendLog(TAG, " IOException: " + e.getMessage());
            sourcingUserObject = null;
        }
        return sourcingUserObject;
    }

    /**
     * Reports only whether the OTP request got a 200, and the body is ignored. A transport failure
     * returns false without calling showErrorAlert, because that path only runs when a response
     * exists.
     */
    public boolean otpSendingCall(String serviceCallString) {
        LogWriter.appendLog(TAG, "otpSendingCall");
        // Writes the full request string to the Android log before it is sent.
        Log.i(TAG, serviceCallString);
        HttpResponse response;
        boolean isSuccess = false;
        response = getResponse(serviceCallString,
                ApplicationStringHolder.SERVER_REQUEST_TO_SEND_OTP_URL);
        if (response != null) {
            if (response.getStatusLine().getStatusCode() == 200) {
                isSuccess = true;
                Log.i("postSourcingUser", "is success? " + isSuccess);
            } else {
                showErrorAlert();
            }
        }

        return isSuccess;
    }
}
