/*
 * First step of booking: it loads the bookable specialities and days with SpecialityParser and
 * shows them in two spinners. The result arrives in didReceivedSpeciality, which keeps the model
 * so that spinner positions can be mapped back to it. The button checks that a real day was
 * picked, then opens ChooseAppointmentActivity with the session, the chosen speciality and the
 * day's index.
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
import android.widget.Spinner;

import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Model.NewAppointmentModel;
import com.melvetor.saudiamedical.Model.SpecialityModel;
import com.melvetor.saudiamedical.Parser.SpecialityParser;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;

import java.util.ArrayList;

/**
 * First step of a new appointment: choose the speciality and the day.
 */
public class NewAppointmentActivity extends AppCompatActivity implements SpecialityParser.GetSpecialityListener {

    MainModel mainModel;
    /**
     * Null until the speciality request succeeds; both spinners are built from it in the same
     * order as its lists.
     */
    NewAppointmentModel newAppointmentModel;
    ProgressDialog progressDialog;
    Spinner spnSpeciality, spnDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.setDefaultLanguage(getBaseContext(), "en");
        setContentView(R.layout.activity_new_appointment);
        setTitle(R.string.ttl_new_appo);

        mainModel = getIntent().getParcelableExtra("MainModel");
        spnSpeciality = (Spinner) findViewById(R.id.spnSpeciality);
        spnDate = (Spinner) findViewById(R.id.spnDate);

        findViewById(R.id.btnShowAppointments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnShowAppointments) + "@" + NewAppointmentActivity.this.getClass().getSimpleName());
                showAvailableAppointments();
            }
        });

        // The request starts as the screen opens, behind a progress dialog that is handed to the
        // parser.
        progressDialog = ProgressDialog.show(this, "Please wait ...", "Loading ...", true);
        SpecialityParser specialityParser = new SpecialityParser(progressDialog);
        specialityParser.getSpeciality(mainModel);
        specialityParser.setListener(this);
    }

    private void showAvailableAppointments() {
        // Taps do nothing until the lists have loaded.
        if (newAppointmentModel == null) {
            return;
        }
        // Position 0 is the "Please Select Date" placeholder, so the day's index among the five
        // days is the position less one.
        int datePosition = spnDate.getSelectedItemPosition();
        if (datePosition < 1) {
            displayAlert("Please Select Date");
            return;
        }
        Intent intent = new Intent(this, ChooseAppointmentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MainModel", mainModel);
        // The speciality spinner was filled from getSpecialities() in order, so its selected
        // position indexes that list directly.
        bundle.putParcelable("SpecialityModel", newAppointmentModel.getSpecialities().get(spnSpeciality.getSelectedItemPosition()));
        // Example: the third entry, at position 2, is sent as day index 1.
        bundle.putInt("SelectedDate", datePosition - 1);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void didReceivedSpeciality(NewAppointmentModel appointmentModel, String error) {
        progressDialog = null;
        if (appointmentModel == null) {
            displayAlert(error);
            return;
        }
        newAppointmentModel = appointmentModel;
        ArrayList<String> names = new ArrayList<>();
        for (SpecialityModel speciality : appointmentModel.getSpecialities()) {
            names.add(speciality.getSpecialityName());
        }
        spnSpeciality.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        // The day spinner shows the server's list as it is, including the leading placeholder.
        spnDate.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, appointmentModel.getDate()));
    }

    @Override
    public void didReceivedSpeciality(String exception) {
        progressDialog = null;
        displayAlert(exception);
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
