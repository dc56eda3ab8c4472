/*
 * Shows the signed-in user's appointments as a list fetched from the server. onCreate checks the
 * connection, then either shows a retry dialog or starts an AppointmentsParser request behind a
 * progress dialog. The result comes back through one of the two didReceivedAppointment callbacks.
 * The success callback fills the list, sends a tap to the details screen and a long press to the
 * quick view, and compares the server's app version with the installed one to offer an update. The
 * MainModel read from the intent is passed on to every screen opened from here, including those
 * opened from the options menu.
 */
package com.melvetor.saudiamedical.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Parser.AppointmentsParser;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;
import com.melvetor.saudiamedical.Util.UserSessionManager;

import java.util.ArrayList;

/**
 * The user's upcoming appointments: a tap opens the details, a long press the quick view.
 */
public class AppointmentsActivity extends AppCompatActivity implements AppointmentsParser.GetAppointmentListener {

    /**
     * Text of the retry dialog shown when isOnline reports no network.
     */
    public static final String INTERNET_CONNECTION_ERROR = "No Internet Connection";
    /**
     * Session data read from the "MainModel" extra; it is forwarded unchanged to each screen
     * started from here.
     */
    MainModel mainModel;
    ProgressDialog progressDialog;
    /**
     * Held in a field so the retry dialog stays reachable after displayConnectionDialog returns;
     * the other alerts use local variables.
     */
    AlertDialog alertDialog;
    ListView lstAppointments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets English before setContentView so the layout and title resources resolve in that
        // language.
        AppConfig.setDefaultLanguage(getBaseContext(), "en");
        setContentView(R.layout.activity_appointments);
        setTitle(R.string.ttl_appointments);

        mainModel = getIntent().getParcelableExtra("MainModel");
        lstAppointments = (ListView) findViewById(R.id.lstAppointments);

        // Without a network no request is made; the Retry button recreates the activity, which
        // runs this check again.
        if (!isOnline()) {
            displayConnectionDialog(INTERNET_CONNECTION_ERROR);
        } else {
            progressDialog = ProgressDialog.show(this, "Please wait ...", "Loading ...", true);
            // The progress dialog is handed to the parser for the length of the request.
            AppointmentsParser appointmentsParser = new AppointmentsParser(progressDialog, false);
            appointmentsParser.getAppointment(mainModel);
            appointmentsParser.setListener(this);
        }
    }

    @Override
    public void didReceivedAppointment(String errorMessage) {
        displayAlert(errorMessage);
        progressDialog = null;
    }

    @Override
    public void didReceivedAppointment(String enError, String appVersion, final String appURL, final ArrayList<AppointmentModel> appointments) {
        progressDialog = null;
        if (appointments == null) {
            displayAlert(enError);
            return;
        }
        // The empty view is shown in place of the list when the adapter has no items, so an empty
        // but non-null list shows the no-appointments text.
        lstAppointments.setEmptyView(findViewById(R.id.txtvNoAppointments));
        lstAppointments.setAdapter(new ArrayAdapter<AppointmentModel>(this, R.layout.cell_appointment, appointments) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list passes one, and inflates a new cell only
                // when it does not.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.cell_appointment, parent, false);
                }
                // Each row reads the nested doctor, speciality and patient models, so every
                // appointment in the list needs all three set.
                AppointmentModel appointment = getItem(position);
                ((TextView) convertView.findViewById(R.id.txtvCalendarDate)).setText(appointment.getCalendarDate());
                ((TextView) convertView.findViewById(R.id.txtvDoctor)).setText(appointment.getDoctorModel().getDoctorName());
                ((TextView) convertView.findViewById(R.id.txtvSpeciality)).setText(appointment.getSpecialityModel().getSpecialityName());
                ((TextView) convertView.findViewById(R.id.txtvPatient)).setText(appointment.getPatientModel().getPatientName());
                ((TextView) convertView.findViewById(R.id.txtvTime)).setText(appointment.getAppoUITime());
                return convertView;
            }
        });
        // Both listeners index the same list the adapter shows, so a row position maps straight to
        // its appointment.
        lstAppointments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAppointment(AppointmentsDetailsActivity.class, appointments.get(position));
            }
        });
        // Returning true consumes the long press, so the tap listener is not also fired for it.
        lstAppointments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                openAppointment(AppointmentListSubActivity.class, appointments.get(position));
                return true;
            }
        });

        // Stays -1 if the package lookup fails, so then any server version of 0 or more prompts an
        // update.
        int versionCode = -1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MedicalApp.getInstance().trackException(e);
        }
        // Example: a server version of "12" against installed version 11 prompts; "11" or "10"
        // does not; a null version skips the check.
        if (appVersion != null && Integer.parseInt(appVersion) > versionCode) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("A new version of the app is available");
            alertDialog.setIcon(R.drawable.alert_purple_48dp);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens the server-supplied URL with whichever app handles ACTION_VIEW for it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appURL)));
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Starts the given screen with the session and the chosen appointment as parcelable extras
     * under "MainModel" and "AppointmentModel", the keys the target screens read back.
     */
    private void openAppointment(Class<?> activity, AppointmentModel appointmentModel) {
        Intent intent = new Intent(this, activity);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MainModel", mainModel);
        bundle.putParcelable("AppointmentModel", appointmentModel);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_appointments, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the item's resource name joined to this class name, for example
        // "menu_about@AppointmentsActivity".
        MedicalApp.getInstance().trackEvent("UX", "Click", getResources().getResourceEntryName(item.getItemId()) + "@" + getClass().getSimpleName());
        switch (item.getItemId()) {
            case R.id.menu_new_appointment:
                Intent intent = new Intent(this, NewAppointmentActivity.class);
                intent.putExtra("MainModel", mainModel);
                startActivity(intent);
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_logout:
                // Ends the stored session, then closes this screen.
                new UserSessionManager(getApplicationContext()).logoutUser();
                finish();
                return true;
        }
        // Items not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * True while a network is connected or connecting; having no active network counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The dialog can't be closed by back or by tapping outside, so Retry is its only way out.
     */
    public void displayConnectionDialog(String connectionError) {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(connectionError);
        alertDialog.setIcon(R.drawable.wifi_off_purple_48dp);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // recreate() rebuilds the activity and runs onCreate again, which repeats the
                // connection check and the request.
                recreate();
                dialog.dismiss();
            }
        });
        alertDialog.show();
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
