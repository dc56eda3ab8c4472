/*
 * Fetches a patient's appointment list from the clinic server on a background thread and hands it
 * to a listener on the UI thread. getAppointment builds a form-encoded POST body from the
 * patient's PRN and starts the task. doInBackground then runs POSTConnection, JSONResponse and
 * parseJSONResponse in that order, and skips the later steps when an earlier one returns null. Any
 * caught error goes through exception(), which sets the shared exception field. onPostExecute
 * checks that field to choose between the listener's two callbacks, and reads appVersion, appURL
 * and enError, which parsing fills in.
 */
package com.melvetor.saudiamedical.Parser;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.DoctorModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Model.PatientModel;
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

public class AppointmentsParser extends AsyncTask<Void, Void, ArrayList<AppointmentModel>> {
    /**
     * User-facing failure text, set only by exception(). Once it is non-null, onPostExecute uses
     * the one-argument callback and passes on no parsed data.
     */
    private String exception = null;
    /**
     * Filled by parseJSONResponse from the first "message" entry. appVersion and appURL are read
     * on every parse; enError is read only when the status is not "s", so after a successful parse
     * it stays null.
     */
    private String enError, appVersion, appURL;
    private String requestURL;
    private String postString;
    private GetAppointmentListener listener;
    private ProgressDialog progressDialog;
    /**
     * When false, onPreExecute makes the dialog non-cancelable; when true, the dialog's cancel
     * settings are left as the caller set them.
     */
    private boolean progressFlag;

    /**
     * progressFlag is unboxed into the primitive field, so passing null throws a
     * NullPointerException here.
     */
    public AppointmentsParser(ProgressDialog progressDialog, Boolean progressFlag) {
        this.progressDialog = progressDialog;
        this.progressFlag = progressFlag;
    }

    /**
     * Call this at most once per instance, because AsyncTask.execute throws IllegalStateException
     * on a second run. The PRN is URL-encoded, so characters such as & or = cannot break the form
     * body.
     */
    public void getAppointment(MainModel mainModel) {
        requestURL = AppConfig.serverURL("https://apps.clinic-portal.example/medical/Medical.aspx");
        postString = "LID=" + formValue(mainModel.getPRN()) + "&Action=GetApps&Passcode=PASSCODE_PLACEHOLDER";
        execute();
    }

    /**
     * String.valueOf turns a null value into the text "null", which is then sent as-is. UTF-8 is
     * supported on every Java platform, so the catch only rethrows the checked exception as an
     * unchecked one.
     */
    private static String formValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPreExecute() {
        // The dialog is not shown here. It is only configured here, and onPostExecute dismisses
        // it.
        if (!progressFlag) {
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

    }

    @Override
    protected ArrayList<AppointmentModel> doInBackground(Void... params) {
        // Stays null when the connection could not be opened, the status was not 200, or parsing
        // failed before the list was created.
        ArrayList<AppointmentModel> appoArray = null;

        HttpURLConnection httpURLConnection = POSTConnection(postString);

        if (httpURLConnection != null) {
            String responseString = JSONResponse(httpURLConnection);
            if (responseString != null) {
                appoArray = parseJSONResponse(responseString);
            }
            // Runs whether or not a response body was read, so the connection is released on every
            // path that opened it.
            httpURLConnection.disconnect();
        }
        return appoArray;
    }

    @Override
    protected void onPostExecute(ArrayList<AppointmentModel> appoModels) {
        super.onPostExecute(appoModels);
        if (progressDialog != null)
            progressDialog.dismiss();
        if (listener != null) {
            // A failure takes priority over any partial result. A non-200 reply records no
            // exception, though, so the listener then gets the four-argument callback with a null
            // list and null enError.
            if (exception != null)
                listener.didReceivedAppointment(exception);
            else
                listener.didReceivedAppointment(enError, appVersion, appURL, appoModels);
        }
    }

    /**
     * Closing the writer flushes the body. Returns null only when the URL is invalid or
     * openConnection throws. If writing fails after the connection opened, the open connection is
     * still returned, with exception already set.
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
     * getResponseCode blocks until the server answers. Lines are joined without separators, so
     * line breaks in the body are dropped. This does no harm to JSON, because JSON allows
     * whitespace between tokens.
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
     * Expects an object whose "message" array holds, at index 0, AndroidVersion, AndroidURL and
     * Status, plus an "Appointments" array when Status is "s". A missing key throws JSONException.
     * If that happens mid-loop, the partly filled list is returned, but exception is set, so
     * onPostExecute reports the error instead.
     */
    public ArrayList<AppointmentModel> parseJSONResponse(String JSONResponse) {
        ArrayList<AppointmentModel> upComingAppo = null;
        String status;
        AppointmentModel appoModel;

        JSONObject jsonObject;
        JSONArray jsonArray;
        JSONObject jsonAppo;
        JSONObject jsonMsg;
        try {
            jsonObject = new JSONObject(JSONResponse);
            jsonArray = jsonObject.getJSONArray("message");
            Log.e(this.getClass().getName() + ": doInBackground", jsonArray.toString());
            jsonMsg = jsonArray.getJSONObject(0);
            appVersion = jsonMsg.getString("AndroidVersion");
            appURL = jsonMsg.getString("AndroidURL");
            status = jsonMsg.getString("Status");

            // On any status other than "s", the English error text is read from the same first
            // message entry that carries the status.
            if (!status.equals("s")) {
                enError = jsonMsg.getString("En");
            } else {
                jsonArray = jsonObject.getJSONArray("Appointments");
                upComingAppo = new ArrayList<>();
                for (int j = 0; j < jsonArray.length(); j++) {
                    jsonAppo = jsonArray.getJSONObject(j);
                    appoModel = new AppointmentModel();
                    // Drops the last two characters of the code, so "12345AB" becomes "12345"; a
                    // code shorter than two characters becomes empty.
                    appoModel.setAppoCode((jsonAppo.getString("AppointmentCode")).substring(0, Math.max(0, jsonAppo.getString("AppointmentCode").length() - 2)));
                    appoModel.setPatientModel(new PatientModel());
                    appoModel.getPatientModel().setFileNum(jsonAppo.getString("FileNumber"));
                    appoModel.getPatientModel().setPatientName(jsonAppo.getString("PatientName"));

                    // The text "null" is replaced with an empty string, so the patient model holds
                    // "" rather than that word.
                    String tel = jsonAppo.getString("TelephoneNumber");
                    if (tel.equals("null"))
                        tel = "";
                    appoModel.getPatientModel().setTelephoneNum(tel);

                    String mob = jsonAppo.getString("MobileNumber");
                    if (mob.equals("null"))
                        mob = "";
                    appoModel.getPatientModel().setMobileNum(mob);
                    // Stored lower-cased. BookAppointmentParser upper-cases the email again before
                    // sending it.
                    appoModel.getPatientModel().setEmail(jsonAppo.getString("Email").toLowerCase());
                    appoModel.setDoctorModel(new DoctorModel());
                    appoModel.getDoctorModel().setDoctorCode(jsonAppo.getString("DoctorCode"));
                    appoModel.getDoctorModel().setDoctorName(jsonAppo.getString("DoctorName"));
                    // The "2" field feeds the on-screen date, while the "3" date and the "2" time
                    // are the backend forms. BookAppointmentParser sends those backend forms back
                    // as AppDate and AppTime.
                    appoModel.setAppoUIDate(jsonAppo.getString("AppointmentDate2"));
                    appoModel.setAppoBackendDate(jsonAppo.getString("AppointmentDate3"));
                    appoModel.setAppoBackendTime(jsonAppo.getString("AppointmentTime2"));
                    appoModel.setCreatedBy(jsonAppo.getString("CreatedBy"));
                    appoModel.setSpecialityModel(new SpecialityModel());
                    appoModel.getSpecialityModel().setSpecialityName(jsonAppo.getString("Speciality"));
                    upComingAppo.add(appoModel);
                }
            }
        } catch (JSONException e) {
            exception(e);
        }
        return upComingAppo;
    }

    /**
     * Reports the error to analytics and sets the user-facing message. It then installs a default
     * uncaught-exception handler that logs and wraps whichever handler was current. Each call adds
     * another wrapper, so after two calls a crash is logged twice before it reaches the earlier
     * handler.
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

    public GetAppointmentListener getListener() {
        return listener;
    }

    public void setListener(GetAppointmentListener listener) {
        this.listener = listener;
    }

    /**
     * The one-string overload carries the connection failure message. The four-argument overload
     * carries the parsed outcome, where a non-null enError means the server rejected the request.
     */
    public interface GetAppointmentListener {
        void didReceivedAppointment(String errorMessage);

        void didReceivedAppointment(String enError, String appVersion, String appURL, ArrayList<AppointmentModel> appointments);
    }
}
