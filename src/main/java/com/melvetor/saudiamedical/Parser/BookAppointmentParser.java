/*
 * Books an appointment by posting its details to the clinic server, and returns the new
 * appointment code to a listener. postBookAppointment builds a URL-encoded form body from the
 * patient's PRN and the appointment's speciality, doctor, backend date and time, file number and
 * contact fields, then starts the task. The background run opens the POST, reads a 200 body and
 * parses it in that order, stopping when a step returns null. Errors recorded through exception()
 * set a shared field, which onPostExecute checks to choose the listener's failure or result
 * callback.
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
 * The String result is the appointment code, with its last two characters removed.
 */
public class BookAppointmentParser extends AsyncTask<Void, Void, String> {
    private String requestURL;
    private String postString;
    private ProgressDialog progressDialog;
    private postBookAppointment listener;
    /**
     * Non-null only after exception() ran; it then overrides any code or enError in onPostExecute.
     */
    private String exception = null;
    /**
     * Set only when the server's status is not "s", holding that entry's "En" text.
     */
    private String enError;

    public BookAppointmentParser(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * The speciality, doctor and patient models must all be non-null, and so must the email, which
     * toUpperCase dereferences. The date and time come from the backend fields, which
     * AppointmentsParser fills from AppointmentDate3 and AppointmentTime2. Call at most once per
     * instance, since execute cannot be repeated.
     */
    public void postBookAppointment(MainModel mainModel, AppointmentModel appointmentModel) {
        requestURL = AppConfig.serverURL("https://apps.clinic-portal.example/medical/Medical.aspx");
        postString = "LID=" + formValue(mainModel.getPRN())
                + "&Action=AddApp"
                + "&Passcode=PASSCODE_PLACEHOLDER"
                + "&DeptCode=" + formValue(appointmentModel.getSpecialityModel().getSpecialityCode())
                + "&DoctCode=" + formValue(appointmentModel.getDoctorModel().getDoctorCode())
                + "&AppDate=" + formValue(appointmentModel.getAppoBackendDate())
                + "&AppTime=" + formValue(appointmentModel.getAppoBackendTime())
                + "&FileNumber=" + formValue(appointmentModel.getPatientModel().getFileNum())
                + "&PhoneNo=" + formValue(appointmentModel.getPatientModel().getTelephoneNum())
                + "&MobileNo=" + formValue(appointmentModel.getPatientModel().getMobileNum())
                + "&Email=" + formValue(appointmentModel.getPatientModel().getEmail().toUpperCase());
        execute();
    }

    /**
     * Package-private, unlike the private copies in the other parsers, so other classes in the
     * Parser package can call it. A null value is sent as the text "null".
     */
    static String formValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPreExecute() {
        // Unlike AppointmentsParser, this always dereferences the dialog, so the constructor must
        // receive a non-null one.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Null unless the status was "s" and the appointment code was read successfully.
        String appoCode = null;
        HttpURLConnection httpURLConnection = POSTConnection(postString);

        if (httpURLConnection != null) {
            String responseString = JSONResponse(httpURLConnection);
            if (responseString != null) {
                appoCode = parseJSONResponse(responseString);
            }
            httpURLConnection.disconnect();
        }
        return appoCode;
    }

    @Override
    protected void onPostExecute(String appoCode) {
        super.onPostExecute(appoCode);
        // The dialog is dismissed before the listener runs, whatever the outcome.
        progressDialog.dismiss();
        if (listener != null) {
            // Example: a status other than "s" sets no exception and leaves the code null, so the
            // listener receives (null, enError).
            if (exception != null)
                listener.didPostBookAppointment(exception);
            else
                listener.didPostBookAppointment(appoCode, enError);
        }
    }

    /**
     * Closing the writer flushes the body. Returns null only when the URL is invalid or the
     * connection cannot be opened. A failed write still returns the connection, with exception
     * set.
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
     * Only a 200 status is read. Line breaks are dropped when the lines are concatenated, which
     * leaves the JSON meaning unchanged.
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
     * Reads Status from the first "message" entry. On "s", it reads AppointmentCode from the first
     * "Appointment" entry. Any missing key or array is caught, sets exception and leaves the code
     * null.
     */
    public String parseJSONResponse(String JSONResponse) {
        String appoCode = null;
        String status;
        JSONObject jsonObject;
        JSONArray jsonArray;
        JSONObject jsonMsg;
        try {
            jsonObject = new JSONObject(JSONResponse);
            jsonArray = jsonObject.getJSONArray("message");
            jsonMsg = jsonArray.getJSONObject(0);
            status = jsonMsg.getString("Status");

            // Status "s" means the booking succeeded; any other status reads the error from the
            // first message entry, as every request does.
            if (status.equals("s")) {
                jsonArray = jsonObject.getJSONArray("Appointment");
                jsonMsg = jsonArray.getJSONObject(0);
                appoCode = jsonMsg.getString("AppointmentCode");
                // Trims the last two characters, matching the codes shown in the appointment list;
                // a code shorter than two characters becomes empty.
                appoCode = appoCode.substring(0, Math.max(0, appoCode.length() - 2));
            } else {
                enError = jsonMsg.getString("En");
            }
        } catch (JSONException e) {
            exception(e);
        }
        return appoCode;
    }


    /**
     * Sends the error to analytics and sets the user-facing message. It then wraps the current
     * default uncaught-exception handler in a new one that logs first. Repeated calls stack
     * further wrappers.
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

    public postBookAppointment getListener() {
        return listener;
    }

    public void setListener(postBookAppointment listener) {
        this.listener = listener;
    }

    /**
     * Implementers must provide both overloads. The one-argument form signals a failed connection
     * or parse, and the two-argument form signals a server reply.
     */
    public interface postBookAppointment {
        void didPostBookAppointment(String errorMessage);

        void didPostBookAppointment(String appoCode, String enError);
    }
}
