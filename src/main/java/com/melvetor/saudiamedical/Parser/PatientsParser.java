package com.melvetor.saudiamedical.Parser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Model.PatientModel;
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
 * Loads the dependents for a user off the UI thread. The progress flags let this task share a
 * dialog with other tasks in a chain.
 */
public class PatientsParser extends AsyncTask<Void, Void, ArrayList<PatientModel>> {

    private GetPatientsListener listener;
    private String postString;
    private String requestURL;

    private String enError;
    private String exception = null;
    /*==============================================================================================
    Constructor Set the ProgressDialog and the Progress Flag
    ===============================================================================================*/
    private ProgressDialog progressDialog;
    /**
     * Boxed, so null throws when unboxed in onPreExecute.
     */
    private Boolean startProgressFlag;
    /**
     * Boxed, so null throws when unboxed in onPostExecute.
     */
    private Boolean endProgressFlag;

    public PatientsParser(ProgressDialog progressDialog, Boolean startProgressFlag, Boolean endProgressFlag) {
        this.progressDialog = progressDialog;
        this.startProgressFlag = startProgressFlag;
        this.endProgressFlag = endProgressFlag;
    }//end of the constructor

    /*==============================================================================================
    Completes the URL and the query string to get the patients
    ===============================================================================================*/
    public void getPatients(MainModel userInfo) {
        requestURL = AppConfig.serverURL("https://api.example/medical/Medical.aspx");
        // The PRN is joined in without URL encoding.
        postString = "LID=" + userInfo.getPRN() + "&Action=GetDepnts&Passcode=YOUR_PASSCODE";
        // An AsyncTask executes only once, so build a new parser for each fetch.
        execute();
    }//end of the get patients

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
            StringBuilder content = new StringBuilder();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                String line;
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
    public ArrayList<PatientModel> parseJSONResponse(String response) {
        ArrayList<PatientModel> patients = null;
        PatientModel patient;
        try {
            JSONObject rootJRO = new JSONObject(response);
            JSONArray jMsgJRA = rootJRO.getJSONArray("message");
            JSONObject jMsgJRO = jMsgJRA.getJSONObject(0);
            String status = jMsgJRO.getString("Status");
            if (status.equals("s")) {
                JSONArray patientJRA = rootJRO.getJSONArray("Dependents");
                JSONObject patientJRO;
                // The list is created only on success. An empty "Dependents" array gives an empty
                // list, not null.
                patients = new ArrayList<>();
                for (int i = 0; i < patientJRA.length(); i++) {
                    patientJRO = patientJRA.getJSONObject(i);
                    patient = new PatientModel();
                    patient.setPatientName(patientJRO.getString("PatientName"));
                    // Drops the last two characters of FileNumber, so "12345AB" becomes "12345". A
                    // value shorter than 2 characters becomes empty.
                    patient.setFileNum(patientJRO.getString("FileNumber").substring(0, Math.max(0, patientJRO.getString("FileNumber").length() - 2)));
                    patients.add(patient);
                }
            } else {
                // On a non-"s" status the patients list stays null and the server message is kept
                // for the listener.
                enError = jMsgJRO.getString("En");
            }
        } catch (JSONException e) {
            // A bad entry anywhere aborts the parse and returns null. Patients already added
            // before it are lost.
            exception(e);
        }
        return patients;
    }//end of parse

    /*==============================================================================================
    Set the progress dialog cancellable to false.
    check the input stream request and parse the response
    ===============================================================================================*/
    @Override
    protected void onPreExecute() {
        // When false, the dialog is left as an earlier task set it.
        if (startProgressFlag) {
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }//end of the pre-execute

    @Override
    protected ArrayList<PatientModel> doInBackground(Void... voids) {
        ArrayList<PatientModel> patients = null;
        HttpURLConnection httpURLConnection = POSTConnection(postString);
        if (httpURLConnection != null) {
            String response = JSONResponse(httpURLConnection);
            if (response != null) {
                patients = parseJSONResponse(response);
            }
            httpURLConnection.disconnect();
        }
        return patients;
    }//end of the doInBackground

    /*==============================================================================================
    Check the return value from the JSON response and check the listener not null the did receive
    the patients
    ===============================================================================================*/
    @Override
    protected void onPostExecute(ArrayList<PatientModel> patients) {
        super.onPostExecute(patients);
        // When false, the dialog stays open for a later task to dismiss.
        if (endProgressFlag) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            // A caught failure hides any result, including a list parsed before the error.
            if (exception != null) {
                listener.didReceivedPatients(exception);
            } else {
                listener.didReceivedPatients(patients, enError);
            }
        }
    }//end of the post execute

    /*==============================================================================================
    Exception handling if any error in the connection
    ===============================================================================================*/
    private void exception(Exception e) {
        MedicalApp.getInstance().trackException(e);
        exception = "Error while Connecting to the Server";
        // Resets the process-wide default uncaught exception handler on every handled error.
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

    public GetPatientsListener getListener() {
        return listener;
    }//end of the getter

    public void setListener(GetPatientsListener listener) {
        this.listener = listener;
    }//end of the setter

    /*==============================================================================================
    the interface to asynchronously receive the patients information
    ===============================================================================================*/
    public interface GetPatientsListener {
        /**
         * patients is null on a non-"s" status, a non-200 reply or an empty body. error is set
         * only for a non-"s" status.
         */
        void didReceivedPatients(ArrayList<PatientModel> patients, String error);

        void didReceivedPatients(String error);
    }//end of the listener interface

}//end of Patients Parser
