package com.melvetor.saudiamedical.Parser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches user info off the UI thread. The progress flags let a chain of tasks share one dialog:
 * one task locks it and another dismisses it.
 */
public class MainParser extends AsyncTask<Void, Void, MainModel> {

    private getUserInfo listener;
    private String postString;
    private String requestURL;

    private String exception = null;
    private String enError;
    /*==============================================================================================
    Constructor Set the ProgressDialog and the Progress Flag
    ===============================================================================================*/
    private ProgressDialog progressDialog;
    /**
     * Boxed Booleans: passing null makes onPreExecute throw when the value is unboxed.
     */
    private Boolean startProgressFlag;
    /**
     * A null here makes onPostExecute throw when the value is unboxed, before the listener is
     * called.
     */
    private Boolean endProgressFlag;

    public MainParser(ProgressDialog progressDialog, Boolean startProgressFlag, Boolean endProgressFlag) {
        this.progressDialog = progressDialog;
        this.startProgressFlag = startProgressFlag;
        this.endProgressFlag = endProgressFlag;
    }//end of the constructor

    /*==============================================================================================
    Completes the URL and the query string to get the user information
    ===============================================================================================*/
    public void getUserInfo(String LID, String PWD) {
        requestURL = AppConfig.serverURL("https://api.example/login/login.aspx");
        try {
            // Every name and value is URL-encoded here, unlike the PRN overload below, so
            // credentials holding '&' or '=' survive.
            postString = URLEncoder.encode("LID", "UTF-8") + "=" + URLEncoder.encode(LID, "UTF-8");
            postString += "&" + URLEncoder.encode("PWD", "UTF-8") + "=" + URLEncoder.encode(PWD, "UTF-8");
            postString += "&" + URLEncoder.encode("Encrypted", "UTF-8") + "=" + URLEncoder.encode("true", "UTF-8");
            postString += "&" + URLEncoder.encode("Action", "UTF-8") + "=" + URLEncoder.encode("Login", "UTF-8");
            postString += "&" + URLEncoder.encode("Passcode", "UTF-8") + "=" + URLEncoder.encode("YOUR_PASSCODE", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, but if this ever ran, postString could be null or partly
            // built and would still be sent.
            e.printStackTrace();
        }
        // An AsyncTask executes only once, so each login needs a new instance.
        execute();
    }//end of getUserInfo

    /*==============================================================================================
    Completes the URL and the query string to get the user information without the password
    ===============================================================================================*/
    public void getUserInfo(String PRN) {
        // Uses a different host from the login overload. The PRN is joined in without encoding.
        requestURL = AppConfig.serverURL("https://portal.example/medical/medical.aspx");
        postString = "LID=" + PRN + "&Action=GetDepnts&Passcode=YOUR_PASSCODE";
        execute();
    }//end for the get UserInfo without password

    /*==============================================================================================
    Initialize the POST connection and inputstream request
    ===============================================================================================*/
    public HttpURLConnection POSTConnection(String postString) {
        URL url;
        HttpURLConnection httpURLConnection = null;
        try {
            url = new URL(requestURL);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(httpURLConnection.getOutputStream());
            out.print(postString);
            out.close();
        } catch (MalformedURLException e) {
            exception(e);
        } catch (ProtocolException e) {
            exception(e);
        } catch (IOException e) {
            exception(e);
        }
        return httpURLConnection;
    }//end of the POST connection

    /*==============================================================================================
    Accepts the httpURLConnection and send back JSON response
    ===============================================================================================*/
    public String JSONResponse(HttpURLConnection httpURLConnection) {
        String response = null;
        try {
            int statusCode = httpURLConnection.getResponseCode();
            byte[] byteText = null;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Decodes with the platform default charset, not one taken from the response
                // headers.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                StringBuilder content = new StringBuilder();
                while ((line = in.readLine()) != null) {
                    content.append(line);
                }
                byteText = content.toString().getBytes();
            }
            if (byteText != null) {
                response = new String(byteText);
            }
        } catch (IOException e) {
            exception(e);
        }
        return response;
    }//end of the JSON response

    /*==============================================================================================
    Accepts the JSON response and parse it to get the required information
    ===============================================================================================*/
    public MainModel parseJSONResponse(String testString) {
        MainModel userInfo = null;
        try {
            // Throws JSONException on malformed input. That is reported as a connection error, not
            // a server error.
            JSONObject rootJRO = new JSONObject(testString);
            JSONArray jMsgJRA = rootJRO.getJSONArray("message");
            JSONObject jMsgJRO = jMsgJRA.getJSONObject(0);
            String status = jMsgJRO.getString("Status");
            if (status.equals("s")) {
                // Only the first user record is used. Any missing field aborts the whole parse and
                // leaves userInfo null.
                JSONArray userJRA = rootJRO.getJSONArray("UserInfo");
                JSONObject userJRO = userJRA.getJSONObject(0);
                userInfo = new MainModel();
                userInfo.setEmpName(userJRO.getString("DisplayName"));
                userInfo.setTelephoneNum(userJRO.getString("TelephoneNumber"));
                userInfo.setMobileNum(userJRO.getString("Mobile"));
                // The email is lowercased with the default locale, which can change some letters
                // in locales such as Turkish.
                userInfo.setEmail(userJRO.getString("EMail").toLowerCase());
            } else {
                // A non-"s" status returns null userInfo with enError set. The listener tells a
                // login rejection from a network failure by the error argument.
                enError = jMsgJRO.getString("En");
            }
        } catch (JSONException e) {
            exception(e);
        }
        return userInfo;
    }//end of parse

    /*==============================================================================================
    Set the progress dialog cancellable to false.
    check the input stream request and parse the response
    ===============================================================================================*/
    @Override
    protected void onPreExecute() {
        // When this is false the dialog's cancel settings are left unchanged.
        if (startProgressFlag) {
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }//end of the pre-execute

    @Override
    protected MainModel doInBackground(Void... voids) {
        MainModel userInfo = null;
        HttpURLConnection httpURLConnection = POSTConnection(postString);
        if (httpURLConnection != null) {
            String response = JSONResponse(httpURLConnection);
            if (response != null) {
                userInfo = parseJSONResponse(response);
            }
            httpURLConnection.disconnect();
        }
        return userInfo;
    }//end of the doInBackground

    /*==============================================================================================
    Check the return value from the JSON response and check the listener not null the did receive
    the user information
    ===============================================================================================*/
    @Override
    protected void onPostExecute(MainModel userInfo) {
        super.onPostExecute(userInfo);
        // When false, the dialog stays up so a later task in the chain can dismiss it.
        if (endProgressFlag) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            // A caught failure takes priority, so the two-argument callback is skipped even if
            // partial data was parsed.
            if (exception != null) {
                listener.didReceivedUserInfo(exception);
            } else {
                listener.didReceivedUserInfo(userInfo, enError);
            }
        }
    }//end of the post execute

    /*==============================================================================================
    Exception handling if any error in the connection
    ===============================================================================================*/
    private void exception(Exception e) {
        MedicalApp.getInstance().trackException(e);
        exception = "Error while Connecting to the Server";
        // Replaces the process-wide default uncaught exception handler on every handled error.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], e.getLocalizedMessage());
                // Hands the crash on to the handler it replaced, so the app still ends and reports it
                if (previousHandler != null) previousHandler.uncaughtException(thread, e);
            }
        });
        e.printStackTrace();
    }//end of the exception

    /*==============================================================================================
     getter and setter
    ===============================================================================================*/

    public getUserInfo getListener() {
        return listener;
    }//end of the getter

    public void setListener(getUserInfo listener) {
        this.listener = listener;
    }//end of the setter

    /*==============================================================================================
    the interface to asynchronously receive the user information
    ===============================================================================================*/
    public interface getUserInfo {

        /**
         * userInfo is null when the server status is not "s", or when the HTTP status was not 200.
         * In the latter case error is also null.
         */
        void didReceivedUserInfo(MainModel userInfo, String error);

        /**
         * Called when a caught exception occurred. The argument is the fixed connection message.
         */
        void didReceivedUserInfo(String error);
    }//end of the listener interface

}//end of Main Parser
