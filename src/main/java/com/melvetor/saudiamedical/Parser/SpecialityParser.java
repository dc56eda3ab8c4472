/*
 * Fetches a user's departments and upcoming appointment dates from the medical server in the
 * background and hands them to a listener on the UI thread. getSpeciality fills requestURL and
 * postString, then starts the task. doInBackground sends the POST through POSTConnection, reads
 * the body with JSONResponse and turns it into a NewAppointmentModel with parseJSONResponse. Any
 * caught network or JSON error goes through exception(), which sets shared error text that
 * onPostExecute checks before choosing a listener callback. Because an AsyncTask executes once,
 * each instance serves a single request.
 */
package com.melvetor.saudiamedical.Parser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Model.NewAppointmentModel;
import com.melvetor.saudiamedical.Model.SpecialityModel;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is null when the server reports a non-"s" status, when the reply is not HTTP 200, or
 * when the connection cannot be opened.
 */
public class SpecialityParser extends AsyncTask<Void, Void, NewAppointmentModel> {

    private GetSpecialityListener listener;
    private String postString;
    private String requestURL;

    /**
     * Stays null until exception() runs; once set, onPostExecute sends only this text and drops
     * any parsed result.
     */
    private String exception = null;
    /**
     * Holds the server's "En" message when Status is not "s"; it stays null on success and on
     * non-200 replies.
     */
    private String enError;
    /*==============================================================================================
    Constructor Set the ProgressDialog
    ===============================================================================================*/
    private ProgressDialog progressDialog;

    /**
     * The dialog is not shown here: onPreExecute only makes it non-cancellable and onPostExecute
     * dismisses it, so the caller shows it.
     */
    public SpecialityParser(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }//end of the constructor

    /*==============================================================================================
    Completes the URL and the query string to get the specialities and the next days
    ===============================================================================================*/
    public void getSpeciality(MainModel userInfo) {
        requestURL = AppConfig.serverURL("https://api.example/medical/Medical.aspx");
        // The PRN is inserted as is, and Action=GetDepts selects the department request.
        postString = "LID=" + userInfo.getPRN() + "&Action=GetDepts&Passcode=YOUR_PASSCODE";
        // execute comes last because doInBackground reads requestURL and postString, which must
        // already be set.
        execute();
    }//end of the get speciality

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
            // Closing the writer flushes the form body to the connection before the response is
            // read.
            out.close();
        } catch (MalformedURLException e) {
            exception(e);
        } catch (ProtocolException e) {
            exception(e);
        } catch (IOException e) {
            exception(e);
        }
        // A connection can come back non-null after an error was recorded, for example when
        // getOutputStream fails; doInBackground then still tries to read from it.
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
            StringBuilder content = new StringBuilder();
            // Any status other than 200 leaves byteText null, so the method returns null, parsing
            // is skipped, and the listener gets a null model with a null error.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
                // readLine strips line breaks, so a multi-line body is joined into one line; JSON
                // needs no newlines between tokens.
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
    public NewAppointmentModel parseJSONResponse(String response) {
        // The model is created up front: it is filled on success, set to null on a non-"s" status,
        // and on a JSON error partway it is returned partly filled with exception text set.
        NewAppointmentModel appointmentModel = new NewAppointmentModel();
        try {
            JSONObject rootJRO = new JSONObject(response);
            JSONArray jMsgJRA = rootJRO.getJSONArray("message");
            JSONObject jMsgJRO = jMsgJRA.getJSONObject(0);
            String status = jMsgJRO.getString("Status");
            Log.e("status", status);
            if (status.equals("s")) {
                JSONArray specialityJRA = rootJRO.getJSONArray("Departments");
                ArrayList<SpecialityModel> specialityModels = getSpecialityModels(specialityJRA);
                appointmentModel.setSpecialities(specialityModels);
                JSONArray daysJRA = rootJRO.getJSONArray("NextDays");
                ArrayList<String> dates = getNextDaysModels(daysJRA);
                appointmentModel.setDate(dates);
            } else {
                // Example: Status "f" with En "No slots" sets enError to "No slots" and returns
                // null, so the listener gets (null, "No slots").
                enError = jMsgJRO.getString("En");
                appointmentModel = null;
            }
        } catch (JSONException e) {
            exception(e);
        }
        return appointmentModel;
    }//end of parse

    @NonNull
    private ArrayList<SpecialityModel> getSpecialityModels(JSONArray specialityJRA) {
        SpecialityModel specialityModel;
        ArrayList<SpecialityModel> specialityModels = new ArrayList<>();
        for (int i = 0; i < specialityJRA.length(); i++) {
            // Each entry has its own try, so a malformed department is skipped and the rest are
            // kept without setting exception text; three entries where the second lacks
            // DepartmentName yield two models.
            try {
                JSONObject specialityJRO = specialityJRA.getJSONObject(i);
                specialityModel = new SpecialityModel();
                specialityModel.setSpecialityCode(specialityJRO.getString("DepartmentCode"));
                specialityModel.setSpecialityName(specialityJRO.getString("DepartmentName"));
                specialityModels.add(specialityModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return specialityModels;
    }

    @NonNull
    private ArrayList<String> getNextDaysModels(JSONArray daysJRA) {
        ArrayList<String> days = new ArrayList<>();
        // A placeholder sits at index 0, so the list always has one more item than NextDays and
        // real dates start at index 1.
        days.add("Please Select Date");
        for (int i = 0; i < daysJRA.length(); i++) {
            try {
                JSONObject daysJRO = daysJRA.getJSONObject(i);
                // Only the Date3 field of each day is kept; an entry without it is skipped, as
                // with departments.
                days.add(daysJRO.getString("Date3"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return days;
    }

    /*==============================================================================================
    Set the progress dialog cancellable to false.
    check the input stream request and parse the response
    ===============================================================================================*/
    @Override
    protected void onPreExecute() {
        // These keep the dialog on screen until onPostExecute dismisses it, so the user cannot
        // close it while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }//end of the pre-execute

    @Override
    protected NewAppointmentModel doInBackground(Void... voids) {
        NewAppointmentModel appointmentModel = null;
        HttpURLConnection httpURLConnection = POSTConnection(postString);
        // A null connection means URL creation or opening failed; exception text is already set
        // and the result stays null.
        if (httpURLConnection != null) {
            String response = JSONResponse(httpURLConnection);
            if (response != null) {
                appointmentModel = parseJSONResponse(response);
            }
            // Disconnecting after the body is read releases the connection whether or not parsing
            // succeeded.
            httpURLConnection.disconnect();
        }
        return appointmentModel;
    }//end of the doInBackground

    /*==============================================================================================
    Check the return value from the JSON response and check the listener not null the did receive
    the specialities
    ===============================================================================================*/
    @Override
    protected void onPostExecute(NewAppointmentModel appointmentModel) {
        super.onPostExecute(appointmentModel);
        // The dialog is dismissed whether or not the request succeeded.
        progressDialog.dismiss();
        if (listener != null) {
            // The error text wins over any result, so a partly parsed model from a JSON error is
            // never delivered.
            if (exception != null) {
                listener.didReceivedSpeciality(exception);
            } else {
                listener.didReceivedSpeciality(appointmentModel, enError);
            }
        }
    }//end of the post execute

    /*==============================================================================================
    Exception handling if any error in the connection
    ===============================================================================================*/
    private void exception(Exception e) {
        // Each call installs a new default uncaught-exception handler that wraps whichever handler
        // was installed before, so repeated errors stack wrappers that each log and then delegate.
        MedicalApp.getInstance().trackException(e);
        exception = "Error while Connecting to the Server";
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

    public GetSpecialityListener getListener() {
        return listener;
    }//end of the getter

    public void setListener(GetSpecialityListener listener) {
        // onPostExecute reads the listener only when it runs, so a listener set after
        // getSpeciality but before the task finishes still gets the result; with none, the result
        // is dropped.
        this.listener = listener;
    }//end of the setter

    /*==============================================================================================
    the interface to asynchronously receive the specialities information
    ===============================================================================================*/
    public interface GetSpecialityListener {
        /**
         * Called when no error text was recorded; appointmentModel may be null, and error then
         * holds the server message or stays null for a non-200 reply.
         */
        void didReceivedSpeciality(NewAppointmentModel appointmentModel, String error);

        /**
         * Receives the fixed connection error text set by exception().
         */
        void didReceivedSpeciality(String exception);
    }//end of the listener interface

}//end of Speciality Parser
