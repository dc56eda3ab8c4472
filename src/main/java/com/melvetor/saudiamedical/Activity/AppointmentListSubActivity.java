/*
 * Shows one appointment received as Parcelable extras, together with a MainModel that is passed on
 * to whichever screen opens next. Share sends a plain-text summary through a chooser. Delete first
 * checks connectivity, then hands off to DeleteManager, whose result comes back through isDeleted.
 * Update opens the edit screen only when the appointment was created by "ITUSER"; otherwise it
 * shows an alert. Every button click is logged to analytics as an entry-name@class label, and both
 * error dialogs offer only Retry, which rebuilds the activity.
 */
package com.melvetor.saudiamedical.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;
import com.melvetor.saudiamedical.Util.DeleteManager;

public class AppointmentListSubActivity extends Activity implements DeleteManager.OnDeleted {

    /**
     * Message for the connection dialog when a delete tap finds no network.
     */
    public static final String INTERNET_CONNECTION_ERROR = "No Internet Connection";
    /**
     * appDetails is built once in onCreate from the text on screen, so the shared summary matches
     * what the user sees.
     */
    String appDetails = "", appTime = "", appDate = "";
    AlertDialog alertDialog;
    MainModel mainModel;
    DeleteManager deleteManager;
    AppointmentModel appointmentModel;
    Button btnUpdate, btnDelete, btnShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setDefaultLanguage(getBaseContext(), "en");


        setContentView(R.layout.activity_appointment_list_sub);
        // Makes this window use the window animations from the dialog_theme style.
        getWindow().getAttributes().windowAnimations = R.style.dialog_theme;

        // appointmentModel is read straight away below, so starting without that extra fails with
        // a NullPointerException; mainModel is only passed on to later screens.
        mainModel = getIntent().getParcelableExtra("MainModel");
        appointmentModel = getIntent().getParcelableExtra("AppointmentModel");

        final TextView txtPatientName = (TextView) findViewById(R.id.txtvPatient);
        final TextView txtDoctorName = (TextView) findViewById(R.id.txtvDoctor);
        final TextView txtSpeciality = (TextView) findViewById(R.id.txtvDepartment);
        final TextView txtDate = (TextView) findViewById(R.id.txtvDateTime);
        final TextView txtTime = (TextView) findViewById(R.id.txtvTime);
        final TextView txtTelephone = (TextView) findViewById(R.id.txtvTelephone);
        final TextView txtMobile = (TextView) findViewById(R.id.txtvMobile1);

        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnShare = (Button) findViewById(R.id.btnShare);


        appDate = appointmentModel.getAppoUIDate();
        appTime = appointmentModel.getAppoUITime();

        txtPatientName.setText(appointmentModel.getPatientModel().getPatientName());
        txtDoctorName.setText(appointmentModel.getDoctorModel().getDoctorName());
        txtSpeciality.setText(appointmentModel.getSpecialityModel().getSpecialityName());
        // The date and time share one view, separated by a space.
        txtDate.setText(appDate + " " + appTime);

        txtTelephone.setText(appointmentModel.getPatientModel().getTelephoneNum());
        txtMobile.setText(appointmentModel.getPatientModel().getMobileNum());

        // Lines are separated with CRLF, so patient "A", doctor "B" and speciality "C" give a
        // header line followed by "Patient: A", "Doctor: B", "Speciality: C" and "Time: <date
        // time>", each on its own line.
        appDetails = "Medical Appointment \r\n Patient: " +txtPatientName.getText().toString() +"\r\nDoctor: "
                + txtDoctorName.getText().toString() + "\r\n" + "Speciality: " + txtSpeciality.getText().toString() + "\r\n" + "Time: " + txtDate.getText().toString();

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnShare) + '@' + AppointmentListSubActivity.this.getClass().getSimpleName());

                // Sets the button's selected state so a state-based background can show it was
                // pressed.
                btnShare.setSelected(true);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Medical Appointment\n");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, appDetails);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

                // Finishes after launching the chooser, so leaving the share target returns to the
                // screen before this one.
                finish();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnDelete) + '@' + AppointmentListSubActivity.this.getClass().getSimpleName());

                // The network check comes first, so a DeleteManager is only created when a
                // connection is available.
                if (!isOnline()) {
                    try {
                        displayConnectionDialog(INTERNET_CONNECTION_ERROR);
                    } catch (Exception e) {
                        exception(e);
                    }
                } else {
                    // Each tap builds a fresh DeleteManager. The listener is set before
                    // onClickDelete so its result reaches isDeleted.
                    deleteManager = new DeleteManager(AppointmentListSubActivity.this, mainModel, appointmentModel);
                    deleteManager.setListener(AppointmentListSubActivity.this);
                    deleteManager.onClickDelete();
                }
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnUpdate) + '@' + AppointmentListSubActivity.this.getClass().getSimpleName());

                // equals is called on getCreatedBy, so the appointment must carry a non-null
                // creator here.
                if (appointmentModel.getCreatedBy().equals("ITUSER")) {
                    Intent intent = new Intent(AppointmentListSubActivity.this, UpdateAppointmentActivity.class);
                    Bundle b = new Bundle();

                    b.putParcelable("MainModel", mainModel);
                    b.putParcelable("AppointmentModel", appointmentModel);
                    intent.putExtras(b);
                    startActivity(intent);
                    // Closing this screen means backing out of the update screen does not return
                    // to these old details.
                    finish();
                } else {
                    // This local dialog hides the alertDialog field. It cannot be cancelled, so OK
                    // is the only way to close it.
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            AppointmentListSubActivity.this).create();
                    alertDialog.setTitle("Alert");
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Please Contact Medical Services to Update the Appointment");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Callback from DeleteManager; when isDeleted is false the screen stays as it is.
     */
    @Override
    public void isDeleted(boolean isDeleted) {
        if (isDeleted) {
            Intent intent = new Intent(AppointmentListSubActivity.this, AppointmentsActivity.class);
            Bundle b = new Bundle();

            b.putParcelable("MainModel", mainModel);
            intent.putExtras(b);

            // NEW_TASK with CLEAR_TASK empties the current task before AppointmentsActivity
            // starts. The list then opens fresh, and Back cannot reach screens that show the
            // deleted appointment.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        }
    }

    /**
     * getActiveNetworkInfo returns null when no network is active. isConnectedOrConnecting also
     * counts a network that is still connecting as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The dialog is kept in the field. The single-button setButton form adds a Retry button, and
     * recreate runs onCreate again with the same intent extras.
     */
    public void displayConnectionDialog(String alertMsg) {
        alertDialog = new AlertDialog.Builder(
                AppointmentListSubActivity.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(alertMsg);
        alertDialog.setIcon(R.drawable.wifi_off_purple_48dp);
        alertDialog.setButton("Retry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Rebuilds the activity so the delete can be tried again with a fresh view
                        // and fresh state.
                        recreate();

                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
    /**
     * Reports the exception to analytics, then replaces the process-wide default
     * uncaught-exception handler. From then on uncaught throwables on any thread are logged first.
     * Index 2 of the stack trace picks the frame two calls above getStackTrace.
     */
    private void exception(Exception e){

        MedicalApp.getInstance().trackException(e);
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], throwable.getLocalizedMessage());
                // Hands the crash on to the handler it replaced, so the app still ends and reports it
                if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
            }
        });

        // The trace goes to standard error as well as to analytics.
        e.printStackTrace();
        // The dialog shows the exception's message, which may be null, leaving the body empty.
        displayExceptionDialog(e.getMessage());
    }

    /**
     * Same non-cancellable Retry dialog as the connection alert, but with an alert icon and a
     * local variable instead of the field.
     */
    private void displayExceptionDialog(String alertMsg) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                AppointmentListSubActivity.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(alertMsg);
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        // Retry restarts the activity with its original extras rather than repeating the failed
        // step.
        alertDialog.setButton("Retry",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        recreate();
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
