/*
 * Lets the user change the contact details of an existing appointment. The appointment and the
 * session come in as parcelable extras; the fixed fields are displayed and the three contact
 * fields are prefilled from the appointment's patient. The Update button writes the edited values
 * into that patient and posts the whole appointment with UpdateAppointmentParser. A status of "s"
 * starts a fresh AppointmentsActivity in a cleared task; other statuses and request errors are
 * shown in an alert.
 */
package com.melvetor.saudiamedical.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Parser.UpdateAppointmentParser;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;

/**
 * Edits the telephone, mobile and email of an appointment made through the app.
 */
public class UpdateAppointmentActivity extends AppCompatActivity implements UpdateAppointmentParser.postUpdateAppointment {

    MainModel mainModel;
    /**
     * Read from the "AppointmentModel" extra that AppointmentsActivity sets; the Update button
     * changes its patient in place.
     */
    AppointmentModel appointmentModel;
    ProgressDialog progressDialog;
    EditText etxtTelephone, etxtMobile, etxtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setDefaultLanguage(getBaseContext(), "en");
        setContentView(R.layout.activity_update_appointment);
        setTitle(R.string.ttl_update_appo);

        mainModel = getIntent().getParcelableExtra("MainModel");
        appointmentModel = getIntent().getParcelableExtra("AppointmentModel");

        ((TextView) findViewById(R.id.txtvPatient)).setText(appointmentModel.getPatientModel().getPatientName());
        ((TextView) findViewById(R.id.txtvDoctor)).setText(appointmentModel.getDoctorModel().getDoctorName());
        ((TextView) findViewById(R.id.txtvSpeciality)).setText(appointmentModel.getSpecialityModel().getSpecialityName());
        ((TextView) findViewById(R.id.txtvDateTime)).setText(appointmentModel.getAppoUIDate() + " " + appointmentModel.getAppoUITime());

        etxtTelephone = (EditText) findViewById(R.id.etxtTelephone);
        etxtMobile = (EditText) findViewById(R.id.etxtMobile);
        etxtEmail = (EditText) findViewById(R.id.etxtEmail);
        // Prefilled from the appointment's own patient rather than from the session, unlike the
        // booking screen.
        etxtTelephone.setText(appointmentModel.getPatientModel().getTelephoneNum());
        etxtMobile.setText(appointmentModel.getPatientModel().getMobileNum());
        etxtEmail.setText(appointmentModel.getPatientModel().getEmail());

        findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnUpdate) + "@" + UpdateAppointmentActivity.this.getClass().getSimpleName());

                // The changes stay on the model even if the request fails, so a later press sends
                // them again.
                appointmentModel.getPatientModel().setTelephoneNum(etxtTelephone.getText().toString());
                appointmentModel.getPatientModel().setMobileNum(etxtMobile.getText().toString());
                appointmentModel.getPatientModel().setEmail(etxtEmail.getText().toString());

                // Each press creates a new progress dialog and a new parser.
                progressDialog = ProgressDialog.show(UpdateAppointmentActivity.this, "Please wait ...", "Updating ...", true);
                UpdateAppointmentParser updateParser = new UpdateAppointmentParser(progressDialog);
                updateParser.postUpdateAppointment(mainModel, appointmentModel);
                updateParser.setListener(UpdateAppointmentActivity.this);
            }
        });
    }

    @Override
    public void didPostUpdateAppointment(String error) {
        displayAlert(error);
    }

    @Override
    public void didPostUpdateAppointment(String status, String msg) {
        // Only "s" counts as success; calling equals on the literal lets a null status reach the
        // alert instead of throwing.
        if ("s".equals(status)) {
            Intent intent = new Intent(this, AppointmentsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("MainModel", mainModel);
            intent.putExtras(bundle);
            // Clearing the task leaves the new appointments list as the only screen, and its
            // onCreate fetches the list again, so the update shows there.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
        } else {
            displayAlert(msg);
        }
    }

    /**
     * Modal alert whose single OK button only closes it.
     */
    private void displayAlert(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
