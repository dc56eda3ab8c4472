/*
 * Final booking step: it receives the chosen speciality, doctor and slot as intent extras, shows
 * them, and prefills the contact fields from the session. On start it loads the user's patients
 * with PatientsParser and fills the spinner with their names. The Book button builds an
 * AppointmentModel from the selected patient and the slot and posts it with BookAppointmentParser.
 * On success the task is cleared and a fresh AppointmentsActivity is started; each failure is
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.DoctorModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Model.PatientModel;
import com.melvetor.saudiamedical.Model.SpecialityModel;
import com.melvetor.saudiamedical.Parser.BookAppointmentParser;
import com.melvetor.saudiamedical.Parser.PatientsParser;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;

import java.util.ArrayList;

/**
 * Last step of a new appointment: the chosen slot, the patient among the user's dependents and the
 * contact details, then the booking.
 */
public class BookAppointmentActivity extends AppCompatActivity implements PatientsParser.GetPatientsListener,
        BookAppointmentParser.postBookAppointment {

    MainModel mainModel;
    SpecialityModel specialityModel;
    DoctorModel doctorModel;
    /**
     * Slot date and time in the form sent to the server; the "UIDate" and "UITime" extras are read
     * only for display.
     */
    String backendDate, backendTime;
    /**
     * Null until the patients callback succeeds; its order matches the spinner entries, so a
     * spinner position indexes it.
     */
    ArrayList<PatientModel> patients;
    ProgressDialog progressDialog;
    Spinner spnPatient;
    EditText etxtTelephone, etxtMobile, etxtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setDefaultLanguage(getBaseContext(), "en");
        setContentView(R.layout.activity_book_appointment);
        setTitle(R.string.ttl_book_appo);

        Intent intent = getIntent();
        mainModel = intent.getParcelableExtra("MainModel");
        specialityModel = intent.getParcelableExtra("SpecialityModel");
        doctorModel = intent.getParcelableExtra("DoctorModel");
        backendDate = intent.getStringExtra("BackendDate");
        backendTime = intent.getStringExtra("BackendTime");

        ((TextView) findViewById(R.id.txtvSpeciality)).setText(specialityModel.getSpecialityName());
        ((TextView) findViewById(R.id.txtvDoctor)).setText(doctorModel.getDoctorName());
        ((TextView) findViewById(R.id.txtvDateTime)).setText(intent.getStringExtra("UIDate") + " " + intent.getStringExtra("UITime"));

        spnPatient = (Spinner) findViewById(R.id.spnPatient);
        etxtTelephone = (EditText) findViewById(R.id.etxtTelephone);
        etxtMobile = (EditText) findViewById(R.id.etxtMobile);
        etxtEmail = (EditText) findViewById(R.id.etxtEmail);
        // The contact fields start from the session's details, and book() copies the edited values
        // onto the chosen patient.
        etxtTelephone.setText(mainModel.getTelephoneNum());
        etxtMobile.setText(mainModel.getMobileNum());
        etxtEmail.setText(mainModel.getEmail());

        findViewById(R.id.btnBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnBook) + "@" + BookAppointmentActivity.this.getClass().getSimpleName());
                book();
            }
        });

        // Patient loading starts as soon as the screen opens; book() does nothing until it has
        // succeeded.
        progressDialog = ProgressDialog.show(this, "Please wait ...", "Loading ...", true);
        PatientsParser patientsParser = new PatientsParser(progressDialog, true, true);
        patientsParser.getPatients(mainModel);
        patientsParser.setListener(this);
    }

    private void book() {
        // Ignores the tap while patients are still loading, have failed, or the list is empty, so
        // the spinner position is never used against a missing list.
        if (patients == null || patients.isEmpty()) {
            return;
        }
        // The spinner was built from these patients in the same order, so its selected position
        // indexes this list.
        PatientModel patient = patients.get(spnPatient.getSelectedItemPosition());
        // Edits the patient object held in the list itself, so the entered values stay on it if
        // the booking is tried again.
        patient.setTelephoneNum(etxtTelephone.getText().toString());
        patient.setMobileNum(etxtMobile.getText().toString());
        patient.setEmail(etxtEmail.getText().toString());

        // The request carries the backend date and time, not the display forms, along with the
        // chosen speciality, doctor and patient.
        AppointmentModel appointmentModel = new AppointmentModel();
        appointmentModel.setSpecialityModel(specialityModel);
        appointmentModel.setDoctorModel(doctorModel);
        appointmentModel.setAppoBackendDate(backendDate);
        appointmentModel.setAppoBackendTime(backendTime);
        appointmentModel.setPatientModel(patient);

        // A new progress dialog replaces the field's earlier one for the booking request.
        progressDialog = ProgressDialog.show(this, "Please wait ...", "Booking ...", true);
        BookAppointmentParser bookParser = new BookAppointmentParser(progressDialog);
        bookParser.postBookAppointment(mainModel, appointmentModel);
        bookParser.setListener(this);
    }

    @Override
    public void didReceivedPatients(ArrayList<PatientModel> patients, String error) {
        if (patients == null) {
            displayAlert(error, null);
            return;
        }
        this.patients = patients;
        ArrayList<String> names = new ArrayList<>();
        for (PatientModel patient : patients) {
            names.add(patient.getPatientName());
        }
        spnPatient.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }

    @Override
    public void didReceivedPatients(String error) {
        displayAlert(error, null);
    }

    @Override
    public void didPostBookAppointment(String errorMessage) {
        displayAlert(errorMessage, null);
    }

    @Override
    public void didPostBookAppointment(String appoCode, String enError) {
        if (appoCode == null) {
            displayAlert(enError, null);
            return;
        }
        // The success alert's OK closes it and also navigates back to the appointments list.
        displayAlert("Your appointment is booked", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(BookAppointmentActivity.this, AppointmentsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("MainModel", mainModel);
                intent.putExtras(bundle);
                // CLEAR_TASK together with NEW_TASK empties the task, so back from the new list
                // does not return to the booking steps.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                startActivity(intent);
            }
        });
    }

    /**
     * onOK runs when the alert is closed; without one the alert just closes.
     */
    private void displayAlert(String message, DialogInterface.OnClickListener onOK) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        // A supplied listener replaces the default one and so must dismiss the dialog itself, as
        // the success listener does.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", onOK != null ? onOK : new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
