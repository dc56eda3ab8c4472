package com.melvetor.saudiamedical.Parser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one delete request off the UI thread and reports the result to the listener on the UI
 * thread. An AsyncTask runs only once, so each request needs a new instance.
 */
public class DeleteParser extends AsyncTask<Void, Void, String> {

    private deleteAppointmentListener listener;
    private String postString;
    private String requestURL;

    /**
     * Set by any caught failure and never reset. Once set, onPostExecute reports only this message
     * and drops the status.
     */
    private String exception = null;
    /**
     * Holds the server's English message, and is filled only when the reply parses and its status
     * is not "s".
     */
    private String enError;
    /*==============================================================================================
    Constructor Set the ProgressDialog
    ===============================================================================================*/
    private ProgressDialog progressDialog;

    public DeleteParser(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }//end of the constructor

    /*==============================================================================================
    Completes the URL and the query string to delete the appointment
    ===============================================================================================*/
    public void deleteAppointment(MainModel mainModel, AppointmentModel appointmentModel) {
        requestURL = AppConfig.serverURL("https://api.example/medical/Medical.aspx");
        // The values are joined in without URL encoding, so a PRN or appointment code holding '&',
        // '=' or spaces would change the form fields sent.
        postString = "LID=" + mainModel.getPRN() + "&Action=DelApp&Passcode=YOUR_PASSCODE&AppCode=" + appointmentModel.getAppoCode();
        // Calling this a second time on the same instance throws IllegalStateException, because an
        // AsyncTask can execute only once.
        execute();
    }//end of delete appointment

    /*==============================================================================================
    Initialize the POST connection and inputstream request
    ===============================================================================================*/
    public HttpURLConnection POSTConnection(String postString) {
        URL url;
        HttpURLConnection httpURLConnection = null;
        try {
            url = new URL(requestURL);
            // The request is sent when the output stream opens, so a failure here or while writing
            // lands in the catches below.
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
        // May return a connection even after a write failure. The caller then still asks for the
        // response code, which may fail again and call exception() a second time.
        return httpURLConnection;
    }//end of the POST connection

    /*==============================================================================================
    Accepts the httpURLConnection and send back JSON response
    ===============================================================================================*/
    public String JSONResponse(HttpURLConnection httpURLConnection) {
        String response = null;
        try {
            // Any status other than 200 leaves byteText null, so null comes back and the body is
            // never read.
            int statusCode = httpURLConnection.getResponseCode();
            byte[] byteText = null;
            StringBuilder content = new StringBuilder();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line reply is joined into one line.
                    // This is harmless for JSON outside string values.
                    content.append(line);
                }
                // Converts to bytes and back with the platform default charset, which gives back
                // the same text as the StringBuilder.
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
    public String parseJSONResponse(String response) {
        // "f" is the default when parsing fails partway. The exception field is then set too, so
        // the listener never sees this value.
        String status = "f";
        try {
            JSONObject rootJRO = new JSONObject(response);
            JSONArray jMsgJRA = rootJRO.getJSONArray("message");
            // Only the first entry of "message" is read. An empty array throws JSONException and
            // counts as a connection error.
            JSONObject jMsgJRO = jMsgJRA.getJSONObject(0);
            status = jMsgJRO.getString("Status");
            if (!status.equals("s")) {
                enError = jMsgJRO.getString("En");
            }
        } catch (JSONException e) {
            exception(e);
        }
        return status;
    }//end of parse

    /*==============================================================================================
    Set the progress dialog cancellable to false.
    check the input stream request and parse the response
    ===============================================================================================*/
    @Override
    protected void onPreExecute() {
        // This makes the dialog modal for the whole request. It is dismissed only in
        // onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }//end of the pre-execute

    @Override
    protected String doInBackground(Void... voids) {
        // Stays null when the connection, the HTTP status or the body fails. The listener then
        // gets a null status with a null error, unless exception was set.
        String status = null;
        HttpURLConnection httpURLConnection = POSTConnection(postString);
        if (httpURLConnection != null) {
            String response = JSONResponse(httpURLConnection);
            if (response != null) {
                status = parseJSONResponse(response);
            }
            // Runs only when a connection object exists, whether or not reading the body
            // succeeded.
            httpURLConnection.disconnect();
        }
        return status;
    }//end of the doInBackground

    /*==============================================================================================
    Check the return value from the JSON response and check the listener not null the did receive
    the delete status
    ===============================================================================================*/
    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        // Dismisses the dialog before the listener runs, so a listener that shows its own dialog
        // does not overlap with this one.
        progressDialog.dismiss();
        if (listener != null) {
            // A transport or parse failure takes priority over any status the server returned.
            if (exception != null) {
                listener.didReceivedSDeleteStatus(exception);
            } else {
                listener.didReceivedSDeleteStatus(status, enError);
            }
        }
    }//end of the post execute

    /*==============================================================================================
    Exception handling if any error in the connection
    ===============================================================================================*/
    private void exception(Exception e) {
        // Runs on the background thread, while onPostExecute reads the field on the UI thread.
        // AsyncTask makes that write visible there.
        MedicalApp.getInstance().trackException(e);
        exception = "Error while Connecting to the Server";
        // Replaces the process-wide default uncaught exception handler each time any error is
        // handled here.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                // Index 2 of the stack trace is the frame two levels up on the thread that
                // crashed, at the time it is logged.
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

    public deleteAppointmentListener getListener() {
        return listener;
    }//end of the getter

    public void setListener(deleteAppointmentListener listener) {
        this.listener = listener;
    }//end of the setter

    /*==============================================================================================
    the interface to asynchronously receive the delete status
    ===============================================================================================*/
    public interface deleteAppointmentListener {
        /**
         * Called when a caught exception occurred. The argument is always the fixed connection
         * message.
         */
        void didReceivedSDeleteStatus(String error);

        /**
         * Called otherwise. The status is "s" on success, and error is null unless the server sent
         * a non-"s" status.
         */
        void didReceivedSDeleteStatus(String status, String error);
    }//end of the listener interface

}//end of Delete Parser
