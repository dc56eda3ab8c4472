/*
 * Sends an appointment's updated contact details to the server as a form-encoded POST on a
 * background thread and reports the outcome to a listener. postUpdateAppointment builds the URL
 * and body and calls execute. doInBackground then opens and writes the connection with
 * POSTConnection, reads the body with JSONResponse and pulls the status from it with
 * parseJSONResponse. onPostExecute dismisses the dialog and picks a callback. Any caught failure
 * goes through exception(), which sets the shared exception text that onPostExecute checks first.
 */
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

public class UpdateAppointmentParser extends AsyncTask<Void, Void, String> {
    private postUpdateAppointment listener;
    private String requestURL;
    private String postString;
    /**
     * Null means no failure was caught; any failure sets it to one fixed message, and the
     * underlying detail is not kept.
     */
    private String exception = null;
    /**
     * Set only when the status is "f", so the listener receives null here for every other status.
     */
    private String enError;
    /**
     * Supplied by the caller; this task never shows it, it only locks it and dismisses it.
     */
    private ProgressDialog progressDialog;

    public UpdateAppointmentParser(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * Builds the form body and starts the task; an AsyncTask runs once, so each update needs a new
     * instance. Values are form-encoded as the booking does, and a null email throws here before
     * anything is sent.
     */
    public void postUpdateAppointment (MainModel activeUser, AppointmentModel updateApp){
        requestURL = AppConfig.serverURL("https://portal.example/medical/Medical.aspx");

        // The email is upper-cased before encoding; the other fields are encoded as stored.
        postString =  "LID=" + BookAppointmentParser.formValue(activeUser.getPRN()) +
                "&Action=UpdApp" +
                "&Passcode=PASSCODE_PLACEHOLDER" +
                "&AppCode=" + BookAppointmentParser.formValue(updateApp.getAppoCode()) +
                "&FileNumber=" + BookAppointmentParser.formValue(updateApp.getPatientModel().getFileNum()) +
                "&PhoneNo=" + BookAppointmentParser.formValue(updateApp.getPatientModel().getTelephoneNum()) +
                "&MobileNo=" + BookAppointmentParser.formValue(updateApp.getPatientModel().getMobileNum()) +
                "&Email=" + BookAppointmentParser.formValue(updateApp.getPatientModel().getEmail().toUpperCase());

        // As with any AsyncTask, this must be called on the main thread.
        execute();
    }

    /**
     * The one-argument form carries the generic failure text; the two-argument form carries the
     * server status and its English error, if any.
     */
    public interface postUpdateAppointment {
        void didPostUpdateAppointment(String error);
        void didPostUpdateAppointment(String status, String msg);
    }

    /**
     * A malformed URL leaves the result null, so doInBackground skips reading. An I/O failure
     * after openConnection still returns the connection, with the exception text already set.
     */
    public HttpURLConnection POSTConnection(String postString){
        HttpURLConnection connection = null;
        try {
            URL url = new URL(requestURL);

            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(postString);
            out.close();

        } catch (MalformedURLException e) {
            exception(e);
        } catch (ProtocolException e) {
            exception(e);
        } catch (IOException e) {
            exception(e);
        }
        return connection;
    }

    /**
     * Returns null for any non-200 code without setting the exception text, so the listener then
     * receives a null status. Lines are joined with no separators.
     */
    public String JSONResponse(HttpURLConnection connection) {
        String JSON = null;
        try {
            byte[] byteData = null;
            //call succeed
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //get the result from the server
                BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream()));

                String currentLine;
                StringBuilder totalOutput = new StringBuilder();

                //Read line by line
                while((currentLine = in.readLine()) != null) {
                    totalOutput.append(currentLine);
                }
                byteData = totalOutput.toString().getBytes();
            }
            //Convert bytes to string
            if (byteData != null) {
                JSON = new String(byteData) ;
            }
        } catch (IOException e) {
            exception(e);
        }
        return JSON;
    }


    /**
     * Reads only the first entry of the "message" array. For example,
     * {"message":[{"Status":"f","En":"x"}]} returns "f" and sets enError to "x". A missing key
     * sets the exception text, but a status already read is still returned.
     */
    public String parseJSONResponse(String JSON){
        String status = null;
        try{
            JSONObject obj = new JSONObject(JSON);
            JSONArray arrJson = obj.getJSONArray("message") ;
            obj = arrJson.getJSONObject(0);
            status = obj.getString("Status");
            if(status.equals("f")) {
                enError = obj.getString("En");
            }
        } catch (JSONException e) {
            exception(e);
        }
        return status;
    }

    @Override
    protected void onPreExecute() {
        // Stops the user from dismissing the dialog while the request runs; onPostExecute is the
        // only place it is closed.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(Void... params) {
        String status = null;
        HttpURLConnection connection = POSTConnection(postString);

        if(connection != null) {
            String JSON = JSONResponse(connection);
            if(JSON != null){
                status = parseJSONResponse(JSON);
            }
            // Disconnects only after the body has been read, since JSONResponse reads from this
            // connection.
            connection.disconnect();
        }
        return status;
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);

        progressDialog.dismiss();

        // With no listener the result is dropped, so the listener must be set before the task
        // completes.
        if(listener != null) {
            // A caught failure takes precedence over any status that was parsed.
            if (exception != null) {
                listener.didPostUpdateAppointment(exception);
            }
            else {
                listener.didPostUpdateAppointment(status, enError);
            }
        }
    }

    /**
     * Records the exception with analytics before replacing it with generic text. Each call
     * installs a new default handler that wraps whichever handler was current at that moment.
     */
    private void exception(Exception exception){
        MedicalApp.getInstance().trackException(exception);
        this.exception = "Error while Connecting to the Server";
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], throwable.getLocalizedMessage());
                // Hands the crash on to the handler it replaced, so the app still ends and reports it
                if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
            }
        });
        exception.printStackTrace();
    }

    public postUpdateAppointment getListener() {
        return listener;
    }

    public void setListener(postUpdateAppointment listener) {
        this.listener = listener;
    }
}
