/*
 * Fetches the open appointment slots for one speciality over five days, grouped by doctor.
 * getAvailableAppos posts the patient's PRN and the speciality code, then starts the task. The
 * background run opens the connection, reads a 200 body and parses it. Parsing pairs each
 * "NextDays" entry with a matching "TblFinalSlotN" array, which helper methods turn into
 * per-doctor models holding up to five time strings. Every caught error, including those inside
 * the per-item helpers, goes through exception(). That sets the shared field onPostExecute uses to
 * choose the failure callback.
 */
package com.melvetor.saudiamedical.Parser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melvetor.saudiamedical.Model.AvailableAppointmentsModel;
import com.melvetor.saudiamedical.Model.DoctorModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Model.NextDays;
import com.melvetor.saudiamedical.Model.SpecialityModel;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is one NextDays model per day, each holding the available doctors and times for that
 * day.
 */
public class ChooseAppointmentParser extends AsyncTask<Void, Void, ArrayList<NextDays>> {
    /**
     * Set by any caught error, even when the helpers carried on past a bad item. Once set, the
     * listener gets only the failure message.
     */
    private String exception = null;
    private String enError;
    private String requestURL;
    private String postString;
    private ProgressDialog progressDialog;
    private GetAvailableAppoListener listener;

    public ChooseAppointmentParser(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * The speciality code is URL-encoded into DeptCode; a null code is sent as the text "null".
     * Call at most once per instance.
     */
    public void getAvailableAppos(MainModel mainModel, SpecialityModel specialityModel) {
        requestURL = AppConfig.serverURL("https://apps.clinic-portal.example/medical/Medical.aspx");
        postString = "LID=" + formValue(mainModel.getPRN()) + "&" +
                "Action=GetSlots&" +
                "Passcode=PASSCODE_PLACEHOLDER&" +
                "DeptCode=" + formValue(specialityModel.getSpecialityCode());
        execute();
    }

    private static String formValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog must be non-null, because it is configured here and dismissed later without a
        // null check.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected ArrayList<NextDays> doInBackground(Void... params) {
        // Stays null for a missing connection, a non-200 reply, a status other than "s", or a
        // parse failure.
        ArrayList<NextDays> availableAppo = null;

        HttpURLConnection httpURLConnection = POSTConnection(postString);

        if (httpURLConnection != null) {
            String responseString = JSONResponse(httpURLConnection);
            if (responseString != null) {
                availableAppo = parseJSONResponse(responseString);
            }
            httpURLConnection.disconnect();
        }
        return availableAppo;
    }

    @Override
    protected void onPostExecute(ArrayList<NextDays> nextDays) {
        super.onPostExecute(nextDays);
        progressDialog.dismiss();
        // Example: a status other than "s" records no exception and returns a null list, so the
        // listener gets the two-argument callback with nextDays null.
        if (listener != null) {
            if (exception != null)
                listener.didReceivedAvailableAppos(exception);
            else
                listener.didReceivedAvailableAppos(nextDays, enError);
        }
    }

    /**
     * Closing the writer flushes the form body. Returns null only if the URL is invalid or opening
     * the connection fails.
     */
    public HttpURLConnection POSTConnection(String postString) {
        HttpURLConnection httpURLConnection = null;
        URL url;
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
    }

    /**
     * Returns null for any status other than 200, or when reading fails. Lines are concatenated
     * without separators.
     */
    public String JSONResponse(HttpURLConnection httpURLConnection) {
        String responseString = null;
        int statusCode;
        byte[] responseByte = null;
        BufferedReader bufferedReader = null;
        String inputLine = "";
        StringBuilder response;

        try {
            statusCode = httpURLConnection.getResponseCode();
            response = new StringBuilder();
            // Any status other than 200 leaves the response null
            if ((statusCode == HttpURLConnection.HTTP_OK)) {
                bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                responseByte = (response.toString().getBytes());
                responseString = new String(responseByte);
            }
        } catch (IOException e) {
            exception(e);
        }
        return responseString;
    }

    /**
     * Reads exactly five days: the day at NextDays index 0 pairs with TblFinalSlot1, and index 4
     * with TblFinalSlot5. Any entries beyond the fifth are ignored. If NextDays has fewer than
     * five entries, or a TblFinalSlot array is missing, a JSONException is thrown and the whole
     * result becomes null.
     */
    public ArrayList<NextDays> parseJSONResponse(String JSONResponse) {
        ArrayList<NextDays> retArray = null;
        JSONObject retObj;
        JSONArray jsonArray;
        NextDays nextDayModel;
        try {
            retObj = new JSONObject(JSONResponse);
            jsonArray = retObj.getJSONArray("message");
            String status = jsonArray.getJSONObject(0).getString("Status");

            if (status.equals("s")) {
                retArray = new ArrayList<>();
                JSONArray nextDaysJson = retObj.getJSONArray("NextDays");
                for (int daysCount = 1; daysCount < 6; daysCount++) {
                    nextDayModel = new NextDays();
                    nextDayModel.setBackendDate(nextDaysJson.getJSONObject(daysCount - 1).getString("Date"));
                    nextDayModel.setNextDayDate(nextDaysJson.getJSONObject(daysCount - 1).getString("Date2"));
                    String bookUIDate = nextDaysJson.getJSONObject(daysCount - 1).getString("Date3");
                    // Keeps the text after the first space, so "ab cd" becomes "cd" and "a b c"
                    // becomes "b c". Text with no space is kept whole.
                    nextDayModel.setBookUIDate(bookUIDate.substring(bookUIDate.indexOf(' ') < 0 ? 0 : bookUIDate.indexOf(' ') + 1));
                    nextDayModel.setAvailableAppointments(getAvailableAppointmentsModels(retObj.getJSONArray("TblFinalSlot" + daysCount)));
                    retArray.add(nextDayModel);
                }
            }
        } catch (JSONException e) {
            exception(e);
            // Resetting to null discards any days already added, so a half-built list is never
            // returned.
            retArray = null;
        }
        return retArray;
    }

    @NonNull
    private ArrayList<AvailableAppointmentsModel> getAvailableAppointmentsModels(JSONArray availableAppoJson) {
        ArrayList<AvailableAppointmentsModel> availableAppoList = new ArrayList<>();
        AvailableAppointmentsModel availableAppo;
        JSONObject jsonAppo;
        for (int i = 0; i < availableAppoJson.length(); i++) {
            try {
                jsonAppo = availableAppoJson.getJSONObject(i);
                availableAppo = getAvailableAppointments(jsonAppo);
                availableAppoList.add(availableAppo);
            } catch (JSONException e) {
                exception(e);
            }

        }
        return availableAppoList;
    }

    @NonNull
    private AvailableAppointmentsModel getAvailableAppointments(JSONObject jsonAppo) {
        DoctorModel doctor = new DoctorModel();
        AvailableAppointmentsModel availableAppo = null;
        try {
            doctor.setDoctorCode(jsonAppo.getString("DocCode"));
            doctor.setDoctorName(jsonAppo.getString("DocName"));
            availableAppo = new AvailableAppointmentsModel();
            availableAppo.setDoctor(doctor);
            availableAppo.setAppoDateTime(getAvailableTimes(jsonAppo));

        } catch (JSONException e) {
            exception(e);
        }
        return availableAppo;
    }

    @NonNull
    private ArrayList<String> getAvailableTimes(JSONObject jsonAppo) {
        ArrayList<String> timeArray = new ArrayList<>();
        String timeSlot;
        for (int i = 1; i < 6; i++) {
            try {
                timeSlot = jsonAppo.getString("TimeSlot" + i);
                if (!timeSlot.isEmpty())
                    timeArray.add(timeSlot);

            } catch (JSONException e) {
                exception(e);
            }
        }
        return timeArray;
    }


    /**
     * Reports the error to analytics and sets the failure message. It then installs a logging
     * wrapper around the current default uncaught-exception handler. Each call wraps the previous
     * wrapper again.
     */
    private void exception(Exception e) {
        MedicalApp.getInstance().trackException(e);
        exception = "Error while Connecting to the Server";
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], throwable.getLocalizedMessage());
                // Hands the crash on to the handler it replaced, so the app still ends and reports it
                if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
            }
        });
        e.printStackTrace();
    }

    public GetAvailableAppoListener getListener() {
        return listener;
    }

    public void setListener(GetAvailableAppoListener listener) {
        this.listener = listener;
    }

    /**
     * Implementers must handle both overloads: a failure message, or the list of days.
     */
    public interface GetAvailableAppoListener {
        void didReceivedAvailableAppos(String errorMessage);

        void didReceivedAvailableAppos(ArrayList<NextDays> nextDays, String enError);
    }
}
