/*
 * Exercises the appointment screens end to end against the clinic stub set up by ClinicTestBase.
 * Helpers fetch user 1001's appointments straight from the server, open a screen with that user
 * and an appointment in its intent, and wait for background replies before asserting. Tests that
 * delete or update re-read the server afterwards, so they check what was stored and not only what
 * was shown. Expected dates are computed from today, because the stub data puts appointment 5001
 * tomorrow at 09:30.
 */
package com.melvetor.saudiamedical.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvetor.saudiamedical.ClinicTestBase;
import com.melvetor.saudiamedical.Model.AppointmentModel;
import com.melvetor.saudiamedical.Model.MainModel;
import com.melvetor.saudiamedical.Parser.AppointmentsParser;
import com.melvetor.saudiamedical.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class AppointmentsTest extends ClinicTestBase {

    /** The user's appointments as the list screen gets them: 5001 (ITUSER), then 5002 (MEDICALUSER). */
    private ArrayList<AppointmentModel> appointments() {
        // Runs the list screen's own parser on a direct GetApps request, so tests get the same
        // AppointmentModel objects the list would build, without opening the list.
        return new AppointmentsParser(null, true).parseJSONResponse(ask("1001", "Action", "GetApps"));
    }

    private <T extends Activity> T open(Class<T> screen, AppointmentModel appointment) {
        // Every screen gets user 1001 as its MainModel. openList passes null, so the
        // AppointmentModel extra is present but empty.
        Intent intent = new Intent().putExtra("MainModel", user1001()).putExtra("AppointmentModel", appointment);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private AppointmentsActivity openList() {
        AppointmentsActivity list = open(AppointmentsActivity.class, null);
        // The list is filled from a server reply, so reading rows before an adapter exists would
        // fail.
        waitFor(() -> list.lstAppointments.getAdapter() != null);
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String nextStarted(Activity activity) {
        // peek leaves the intent queued, so the get that follows returns and consumes that same
        // intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Checks the text of DeleteManager's confirm dialog, then presses Yes, which starts the delete
     * request.
     */
    private static void confirm() {
        assertEquals("Are you sure you want to delete this appointment?", alertMessage());
        pressAlertButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void listShowsServerAppointmentsAndOpensThem() {
        AppointmentsActivity list = openList();
        ListView listView = list.lstAppointments;
        assertEquals(2, listView.getAdapter().getCount());

        View row = listView.getAdapter().getView(0, null, listView);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // "EEE\nd" puts the weekday above the day of the month, for example Tue, then 3 on the
        // next line. Locale.ENGLISH keeps the weekday name the same on any machine.
        assertEquals(tomorrow.format(DateTimeFormatter.ofPattern("EEE\nd", Locale.ENGLISH)), text(row, R.id.txtvCalendarDate));
        assertEquals("Dr. Khalid Salem", text(row, R.id.txtvDoctor));
        assertEquals("Cardiology", text(row, R.id.txtvSpeciality));
        assertEquals("Ahmed Ali Hassan", text(row, R.id.txtvPatient));
        assertEquals("09:30 AM", text(row, R.id.txtvTime));

        // The tap on row 0 opens the details screen with 5001. The long press passes row 0's view
        // but position 1 and opens the quick view with 5002, so each listener picks the
        // appointment by position and not by view.
        listView.performItemClick(row, 0, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(AppointmentsDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("5001", ((AppointmentModel) details.getParcelableExtra("AppointmentModel")).getAppoCode());
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, 1, 1);
        Intent quickView = shadowOf(list).getNextStartedActivity();
        assertEquals(AppointmentListSubActivity.class.getName(), quickView.getComponent().getClassName());
        assertEquals("5002", ((AppointmentModel) quickView.getParcelableExtra("AppointmentModel")).getAppoCode());
    }

    @Test
    public void listFailureShowsServerMessage() {
        // An empty MainModel sends no PRN or password, so the stub refuses the request, the
        // server's message is shown and no adapter is ever set.
        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class,
                new Intent().putExtra("MainModel", new MainModel())).setup().get();
        assertEquals("Invalid PRN or Password", alertMessage());
        assertNull(list.lstAppointments.getAdapter());
    }

    @Test
    public void newerVersionOffersItsAddress() throws Exception {
        // Restarts the stub with its data's app|1| entry changed to app|2|; the list then offers
        // the newer version and opens its download address on Yes.
        startServer(dataWith("app|1|", "app|2|"));
        AppointmentsActivity list = openList();
        assertEquals("A new version of the app is available", alertMessage());
        pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://clinic.example/app/latest.apk", download.getDataString());
    }

    @Test
    public void detailsShowAppointmentAndShareText() {
        AppointmentModel appointment = appointments().get(0);
        AppointmentsDetailsActivity details = open(AppointmentsDetailsActivity.class, appointment);
        View screen = details.getWindow().getDecorView();
        // The details screen shows the date as two-digit day/month, then the year, followed by the
        // 12-hour time.
        String date = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("Ahmed Ali Hassan", text(screen, R.id.txtvPatientName));
        assertEquals(date + " 09:30 AM", text(screen, R.id.txtvDateTime));
        assertEquals("0501234567", text(screen, R.id.txtvMob));
        // appDetails holds the text that is later shared; the exact layout, including the \r\n
        // breaks and the leading space on the Patient line, is pinned here.
        assertEquals("Medical Appointment \r\n Patient: Ahmed Ali Hassan\r\nDoctor: Dr. Khalid Salem\r\nSpeciality: Cardiology\r\n"
                + "Date: " + date + " 09:30 AM\r\nTime: 09:30 AM", details.appDetails);
    }

    @Test
    public void addToCalendarAsksPermissionThenInsertsEventAndReminder() {
        AppointmentsDetailsActivity details = open(AppointmentsDetailsActivity.class, appointments().get(0));
        ShadowContentResolver resolver = shadowOf(details.getContentResolver());
        // The calendar gives the new event an id of its own, 42, in place of the appointment code.
        resolver.setNextDatabaseIdForInserts(41);

        // The first click only requests WRITE_CALENDAR, so nothing is inserted until a permission
        // result arrives.
        details.findViewById(R.id.btnAddToCalendar).performClick();
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and then delivers the result by hand with request code 1.
        details.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});

        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(2, inserts.size());
        ContentValues event = inserts.get(0).getContentValues();
        LocalDate day = LocalDate.now().plusDays(1);
        // The expected start is tomorrow at 09:30 in the default time zone. GregorianCalendar
        // counts months from 0, hence the minus one.
        long start = new GregorianCalendar(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth(), 9, 30).getTimeInMillis();
        assertEquals("content://com.android.calendar/events", inserts.get(0).getUri().toString());
        assertEquals(5001L, (long) event.getAsLong(CalendarContract.Events._ID));
        assertEquals(start, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        // The event lasts 15 minutes: 15 × 60 × 1000 = 900000 ms after the start.
        assertEquals(start + 15 * 60 * 1000, (long) event.getAsLong(CalendarContract.Events.DTEND));
        ContentValues reminder = inserts.get(1).getContentValues();
        assertEquals(42L, (long) reminder.getAsLong(CalendarContract.Reminders.EVENT_ID));
        // 1440 minutes is 24 hours, so the reminder fires one day before the appointment.
        assertEquals(1440, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));
        // After both inserts the screen opens the new event's URI, which is built from the
        // inserted id.
        assertEquals("content://com.android.calendar/events/42", shadowOf(details).getNextStartedActivity().getDataString());
        assertEquals("Appointment Added Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarDeniedOnceAsksAgainWithReason() {
        AppointmentsDetailsActivity details = open(AppointmentsDetailsActivity.class, appointments().get(0));
        // With the rationale flag set, the screen shows its reason toast and still requests the
        // permission.
        shadowOf(details.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true);
        details.findViewById(R.id.btnAddToCalendar).performClick();
        assertNotNull(shadowOf(details).getLastRequestedPermission());
        assertEquals("Calendar permission is needed to add the appointment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calendarThatRefusesTheEventShowsNoSuccess() {
        // Every insert through this provider returns null, so the details screen's event insert
        // under the calendar authority yields no URI.
        ShadowContentResolver.registerProviderInternal("com.android.calendar", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The permission is granted before the screen opens, so the click inserts at once without
        // a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        AppointmentsDetailsActivity details = open(AppointmentsDetailsActivity.class, appointments().get(0));
        details.findViewById(R.id.btnAddToCalendar).performClick();
        assertEquals("Appointment Could Not Be Added", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());
        // Only the event insert is attempted; no reminder follows an event that returned no URI.
        assertEquals(1, shadowOf(details.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void deleteFromDetailsRemovesItOnServerAndReopensList() {
        AppointmentsDetailsActivity details = open(AppointmentsDetailsActivity.class, appointments().get(0));
        details.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals(AppointmentsActivity.class.getName(), nextStarted(details));
        // Checks the raw reply as well as the parsed list, looking for the code as it is written
        // there, "5001.0".
        assertFalse(ask("1001", "Action", "GetApps").contains("\"5001.0\""));
        assertEquals(1, appointments().size());
    }

    @Test
    public void updateChangesContactDetailsOnServer() {
        AppointmentsDetailsActivity details = open(AppointmentsDetailsActivity.class, appointments().get(0));
        // Update is allowed for 5001, so the click starts the update screen, and the test then
        // builds that screen from the captured intent.
        details.findViewById(R.id.btnUpdate).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(UpdateAppointmentActivity.class.getName(), intent.getComponent().getClassName());

        UpdateAppointmentActivity update = Robolectric.buildActivity(UpdateAppointmentActivity.class, intent).setup().get();
        // The form is filled in advance with the patient's current mobile number.
        assertEquals("0501234567", ((EditText) update.findViewById(R.id.etxtMobile)).getText().toString());
        ((EditText) update.findViewById(R.id.etxtMobile)).setText("0509999999");
        ((EditText) update.findViewById(R.id.etxtEmail)).setText("ahmed+clinic@mail.example");
        update.findViewById(R.id.btnUpdate).performClick();

        assertEquals(AppointmentsActivity.class.getName(), nextStarted(update));
        // Re-reading from the server shows that the new contact details were saved.
        assertEquals("0509999999", appointments().get(0).getPatientModel().getMobileNum());
        assertEquals("ahmed+clinic@mail.example", appointments().get(0).getPatientModel().getEmail());
    }

    @Test
    public void appointmentNotMadeInAppAsksToContactMedicalServices() {
        // Appointment 5002 is the MEDICALUSER one in appointments()'s order; the screen refuses to
        // update it with an alert and starts no screen.
        AppointmentsDetailsActivity details = open(AppointmentsDetailsActivity.class, appointments().get(1));
        details.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Please Contact Medical Services to Update the Appointment", alertMessage());
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void quickViewSharesThroughChooser() {
        AppointmentListSubActivity quickView = open(AppointmentListSubActivity.class, appointments().get(0));
        quickView.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(quickView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The share goes through a chooser that wraps a text/plain send intent, and the quick view
        // finishes itself once the chooser is started.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Doctor: Dr. Khalid Salem\r\nSpeciality: Cardiology"));
        assertTrue(quickView.isFinishing());
    }

    @Test
    public void quickViewDeleteOfGoneAppointmentShowsServerMessage() {
        AppointmentListSubActivity quickView = open(AppointmentListSubActivity.class, appointments().get(0));
        // Deletes 5001 on the server first, so the screen's own delete then reaches an appointment
        // that no longer exists.
        ask("1001", "Action", "DelApp", "AppCode", "5001");
        quickView.findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals("Appointment not found", alertMessage());
        // After the failed delete the quick view stays open.
        assertFalse(quickView.isFinishing());
    }

    @Test
    public void aboutDialsSupportNumber() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.txtvPhoneNumber).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only fills in the dialler and does not place the call.
        assertEquals("tel:0100000000", dial.getDataString());
    }
}
