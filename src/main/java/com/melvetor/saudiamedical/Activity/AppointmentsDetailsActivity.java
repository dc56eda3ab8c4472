package com.melvetor.saudiamedical.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.R;
import com.melvetor.saudiamedical.Util.Analytics.MedicalApp;
import com.melvetor.saudiamedical.Util.AppConfig;
import com.melvetor.saudiamedical.Util.DeleteManager;
import com.melvetor.saudiamedical.Util.ShareMenu.ContentItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AppointmentsDetailsActivity extends AppCompatActivity implements DeleteManager.OnDeleted {

    public static final String INTERNET_CONNECTION_ERROR = "No Internet Connection";
    private static final int PERMISSIONS_REQUEST_CALENDAR = 1;
    private static String[] PERMISSIONS_CALENDAR = {Manifest.permission.WRITE_CALENDAR};
    private final ArrayList<ContentItem> mItems = getSampleContent();
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    DeleteManager deleteManager;
    MainModel mainModel;
    AppointmentModel appointmentModel;
    String[] appDateArray, appTimeArray;
    String appDetails = "", calDesc = "", appoUIDate = "", appUITime = "";
    private ShareActionProvider mShareActionProvider;

    static ArrayList<ContentItem> getSampleContent() {
        ArrayList<ContentItem> result = new ArrayList<ContentItem>();
        result.add(new ContentItem(1, "TEST !!"));
        return result;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set locale as Eng
        AppConfig.setDefaultLanguage(getBaseContext(), "en");

        //Initialize content view
        setContentView(R.layout.activity_appointments_details);
        //Set Title
        setTitle(R.string.ttl_appo_details);

        //Get Data Sent By Previous Page
        mainModel = getIntent().getParcelableExtra("MainModel");
        appointmentModel = getIntent().getParcelableExtra("AppointmentModel");

        //Check Online Connection
        if (!isOnline()) {
            try {
                // No Internet Connection
                displayConnectionDialog(INTERNET_CONNECTION_ERROR);
            } catch (Exception e) {
                exception(e);//Handle Uncaught Exception
            }
        } else {
            //Initialize Elements
            TextView txtPatientName, txtDoctorName, txtSpeciality, txtDate, txtTelephone, txtMobile;
            txtPatientName = (TextView) findViewById(R.id.txtvPatientName);
            txtDoctorName = (TextView) findViewById(R.id.txtvDoctorName);
            txtSpeciality = (TextView) findViewById(R.id.txtvSpeciality);
            txtDate = (TextView) findViewById(R.id.txtvDateTime);
            txtTelephone = (TextView) findViewById(R.id.txtvTel);
            txtMobile = (TextView) findViewById(R.id.txtvMob);
            Button btnDelete = (Button) findViewById(R.id.btnDelete);

            //Variable for appointment date in calendar
            appoUIDate = appointmentModel.getAppoUIDate();
            appUITime = appointmentModel.getAppoUITime();

            //Retrieve Data from the model to set it in fields
            txtPatientName.setText(appointmentModel.getPatientModel().getPatientName());
            txtDoctorName.setText(appointmentModel.getDoctorModel().getDoctorName());
            txtSpeciality.setText(appointmentModel.getSpecialityModel().getSpecialityName());
            // Date & Time in UI format
            txtDate.setText(appoUIDate + " " + appUITime);
            txtTelephone.setText(appointmentModel.getPatientModel().getTelephoneNum());
            txtMobile.setText(appointmentModel.getPatientModel().getMobileNum());

            //Give the Appointment details to the String For Sharing
            appDetails = "Medical Appointment " + "\r\n" + " Patient: " + txtPatientName.getText().toString() + "\r\n" +
                    "Doctor: " + txtDoctorName.getText().toString() + "\r\n" + "Speciality: " + txtSpeciality.getText().toString() + "\r\n" +
                    "Date: " + txtDate.getText().toString() + "\r\n" + "Time: " + appUITime;

            //Give the Appointment description to the String for Calendar
            calDesc = "Patient: " + txtPatientName.getText().toString() + "\r\n" +
                    "Doctor: " + txtDoctorName.getText().toString() + "\r\n" + "Speciality: " + txtSpeciality.getText().toString();
            //Get date for calendar
            appDateArray = appoUIDate.split("/");
            // The backend time must be "HH:mm" separated by a colon; index 0 is the hour and 1 the
            // minute, as used when building the calendar date.
            appTimeArray = appointmentModel.getAppoBackendTime().split(":");

            /*
             *  DELETE APPOINTMENT BUTTON CLICK
            */
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isOnline()) {
                        try {
                            // No Internet Connection
                            displayConnectionDialog(INTERNET_CONNECTION_ERROR);
                        } catch (Exception e) {
                            exception(e);//Handle Uncaught Exception
                        }
                    } else {
                        //Open Delete Manager
                        deleteManager = new DeleteManager(AppointmentsDetailsActivity.this, mainModel, appointmentModel);
                        deleteManager.setListener(AppointmentsDetailsActivity.this);
                        deleteManager.onClickDelete();
                    }
                }
            });
        }
    }

    public void onClickUpdate(View view) {

        //Set Tracking
        MedicalApp.getInstance()
                .trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnUpdate)
                        + "@" + getClass().getSimpleName());

        //Check if the Appointment created by ITUSER, MEDICALUSER Send Record to Update UI For Mobile
        if (appointmentModel.getCreatedBy().equals("ITUSER")) {

            Intent intent = new Intent(AppointmentsDetailsActivity.this, UpdateAppointmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("MainModel", mainModel);
            bundle.putParcelable("AppointmentModel", appointmentModel);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        //Else, Ask User to ask the medical service to update the record
        else {
            AlertDialog alertDialog = new AlertDialog.Builder(AppointmentsDetailsActivity.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please Contact Medical Services to Update the Appointment");
            alertDialog.setIcon(R.drawable.alert_purple_48dp);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void isDeleted(boolean isDeleted) {
        if (isDeleted) {
            Intent intent = new Intent(AppointmentsDetailsActivity.this, AppointmentsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("MainModel", mainModel);
            intent.putExtras(bundle);
            // The flags clear the task so the list screen becomes the only one and the detail page
            // cannot be returned to with Back.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // finish is called before startActivity, so this page is closed as the list is
            // reopened with the same MainModel.
            finish();
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Get the menu item.
        MenuItem menuItem = menu.findItem(R.id.menu_share);

        // This event is sent each time the menu is created, not when the share item is actually
        // clicked.
        MedicalApp.getInstance()
                .trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.menu_share)
                        + "@" + getClass().getSimpleName());

        // Get the provider and hold onto it to set/change the share intent.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);

        // Sending Appointment Details for sharing
        Intent myShareIntent = new Intent(Intent.ACTION_SEND);
        myShareIntent.setType("text/plain");
        // appDetails is still empty if the menu is built while offline, so the shared text would
        // be blank.
        myShareIntent.putExtra(Intent.EXTRA_TEXT, appDetails);
        mShareActionProvider.setShareIntent(myShareIntent);

        return super.onCreateOptionsMenu(menu);
    }

    private void setShareIntent(int intentId) {
        if (mShareActionProvider != null) {
            // intentId indexes mItems, which holds a single item, so only 0 is in range.
            ContentItem item = mItems.get(intentId);
            Intent shareIntent = item.getShareIntent(this);
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    public void onClickCalendar(View view) {
        //Check Permission
        if (ContextCompat.checkSelfPermission(this,
                PERMISSIONS_CALENDAR[0]) != PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSIONS_CALENDAR", "PERMISSION_DENIED Initially");

            // After an earlier denial, say why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    PERMISSIONS_CALENDAR[0])) {
                Toast.makeText(getApplicationContext(), "Calendar permission is needed to add the appointment", Toast.LENGTH_LONG).show();
            }
            //Request Permission
            Log.d("PERMISSIONS_CALENDAR", "Request Permission");
            ActivityCompat.requestPermissions(this,
                    PERMISSIONS_CALENDAR,
                    PERMISSIONS_REQUEST_CALENDAR);
        } else {
            //Add Appointment to Calendar
            addToCalendar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PermissionsResult", "permission granted");
                    //Add Appointment to Calendar
                    addToCalendar();

                } else {
                    Log.d("PermissionsResult", "permission denied");
                }
                break;
            }
        }
    }

    //Add Appointment Event to Calendar
    private void addToCalendar() {

        //Set Tracking
        MedicalApp.getInstance()
                .trackEvent("UX", "Click", getResources().getResourceEntryName(R.id.btnAddToCalendar)
                        + "@" + getClass().getSimpleName());
        //Check API
        Uri EVENTS_URI = Uri.parse(getCalendarUriBase(true) + "events");
        ContentResolver contentResolver = getContentResolver();
        // The device's current zone is stored as the event zone, so the parsed wall-clock time is
        // read in that zone.
        TimeZone timeZone = TimeZone.getDefault();

        ContentValues appoCValues = new ContentValues();
        // The event always goes into calendar 1, whatever calendars the device has.
        appoCValues.put(CalendarContract.Events.CALENDAR_ID, 1);
        // The appointment code is parsed as a long and written as the event's own _ID. The event is
        // later opened and given its reminder by the id that the provider returns. A code that is
        // not numeric throws NumberFormatException before anything is inserted.
        appoCValues.put(CalendarContract.Events._ID, Long.parseLong(appointmentModel.getAppoCode()));
        appoCValues.put(CalendarContract.Events.TITLE, "Medical Appointment");
        appoCValues.put(CalendarContract.Events.DESCRIPTION, calDesc);
        appoCValues.put(CalendarContract.Events.ALL_DAY, 0);

        // appDateArray is split from the UI date as day/month/year, so index 2 is the year, 1 the
        // month and 0 the day. The month is reduced by one because GregorianCalendar months are
        // zero-based: "05/03/2024" becomes March 5th. The hour and minute come from the backend
        // time, not the UI time. Any part that is not a number throws NumberFormatException, and a
        // date with fewer than three parts throws ArrayIndexOutOfBoundsException.
        GregorianCalendar calDate = new GregorianCalendar(Integer.parseInt(appDateArray[2]), Integer.parseInt(appDateArray[1]) - 1, Integer.parseInt(appDateArray[0]), Integer.parseInt(appTimeArray[0]), Integer.parseInt(appTimeArray[1]));
        appoCValues.put(CalendarContract.Events.DTSTART, calDate.getTimeInMillis());
        // Every event lasts fifteen minutes: 1000 * 60 * 15 = 900000 ms after the start.
        appoCValues.put(CalendarContract.Events.DTEND, calDate.getTimeInMillis() + (1000 * 60 * 15));
        appoCValues.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        appoCValues.put(CalendarContract.Events.HAS_ALARM, 1);

        Uri eventUri = contentResolver.insert(EVENTS_URI, appoCValues);
        // The provider gives null when it did not add the event
        if (eventUri == null) {
            Toast.makeText(getApplicationContext(), "Appointment Could Not Be Added", Toast.LENGTH_SHORT).show();
            return;
        }
        // The id the provider gave the event, which may differ from the _ID above
        long eventId = ContentUris.parseId(eventUri);

        // The view Uri is built from that id.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent intentCal = new Intent(Intent.ACTION_VIEW).setData(uri);
        startActivity(intentCal);

        Toast.makeText(getApplicationContext(), "Appointment Added Successfully", Toast.LENGTH_SHORT).show();

        // The reminder is inserted after the calendar view is launched and the toast is shown, so
        // the toast appears even if this insert does not succeed.
        Uri REMINDERS_URI = Uri.parse(getCalendarUriBase(true) + "reminders");
        ContentValues reminderCValues = new ContentValues();

        // The reminder is tied to the event through the id that the provider returned.
        reminderCValues.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminderCValues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // The reminder fires 1440 minutes before the start, which is 24 hours.
        reminderCValues.put(CalendarContract.Reminders.MINUTES, 1440);//Remind User 1440 Min. (24H) before the event
        contentResolver.insert(REMINDERS_URI, reminderCValues);


        Log.e("Event_id", appoCValues.get(CalendarContract.Events._ID).toString());

    }

    /**
     * Before API 8 the provider authority was "calendar"; later it is "com.android.calendar". With
     * eventUri true only the base ending in "/" is returned, and callers append "events" or
     * "reminders".
     */
    public static String getCalendarUriBase(boolean eventUri) {
        Uri calendarURI = null;
        try {
            // SDK_INT 7 and below use the old calendar authority.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                if (eventUri) {
                    calendarURI = Uri.parse("content://calendar/");
                } else {
                    calendarURI = Uri.parse("content://calendar/events");
                }
            } else {
                if (eventUri) {
                    calendarURI = Uri.parse("content://com.android.calendar/");
                } else {
                    calendarURI = Uri.parse("content://com.android.calendar/events");
                }
            }
        } catch (Exception e) {
            //Track the exception
            MedicalApp.getInstance().trackException(e);
            e.printStackTrace();
        }
        // If parsing failed above, calendarURI stays null and this line throws.
        return calendarURI.toString();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this page; the list activity is then started fresh
        // with MainModel so it can rebuild.
        super.onBackPressed();
        Intent intent = new Intent(AppointmentsDetailsActivity.this, AppointmentsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MainModel", mainModel);
        intent.putExtras(bundle);
        finish();
        startActivity(intent);
    }

    /*
    * CHECK DEVICE INTERNET CONNECTION
   */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is only connecting also counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public void displayConnectionDialog(String ConnectionError) {
        //Create Alert
        alertDialog = new AlertDialog.Builder(AppointmentsDetailsActivity.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(ConnectionError);
        alertDialog.setIcon(R.drawable.wifi_off_purple_48dp);
        // Retry rebuilds the whole activity, which repeats the connection check in onCreate.
        alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recreate();//Reload the page again
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void exception(Exception e) {

        //Track the exception
        MedicalApp.getInstance().trackException(e);
        // This replaces the process-wide default handler, so later uncaught exceptions on any
        // thread are logged first.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Index 2 of the stack trace is used to show the calling frame in the log tag.
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], throwable.getLocalizedMessage());
                // Hands the crash on to the handler it replaced, so the app still ends and reports it
                if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
            }
        });

        //Basic Handler
        e.printStackTrace();
        // getMessage may be null, which leaves the dialog with no message.
        displayExceptionDialog(e.getMessage());
    }

    private void displayExceptionDialog(String exception) {
        //Create Alert
        AlertDialog alertDialog = new AlertDialog.Builder(AppointmentsDetailsActivity.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(exception);
        alertDialog.setIcon(R.drawable.alert_purple_48dp);
        alertDialog.setButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recreate();//Reload the page again
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to a click on the action bar's Home/Up button
            case android.R.id.home:
                // Up follows the same route as Back, so it also reopens the list with a cleared
                // task.
                onBackPressed();//Go back page by page
                return true;

        }
        return super.onOptionsItemSelected(item);

    }

    public void finish() {
        super.finish();

    }
}
