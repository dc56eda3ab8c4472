/*
 * Walks the booking flow against the clinic stub: choosing a speciality and day, viewing each
 * doctor's free times per day, and booking for a patient, then reading the list to see the new
 * appointment. Helpers open each screen with user 1001 and wait for its spinner or pager adapter,
 * which appears only once the server reply has been handled. TOMORROW is day tab 0 and is computed
 * once, when the class loads.
 */
package com.melvetor.saudiamedical.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvetor.saudiamedical.ClinicTestBase;
import com.melvetor.saudiamedical.Model.DoctorModel;
import com.melvetor.saudiamedical.Model.SpecialityModel;
import com.melvetor.saudiamedical.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class NewAppointmentTest extends ClinicTestBase {

    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    private NewAppointmentActivity openNewAppointment() {
        NewAppointmentActivity screen = Robolectric.buildActivity(NewAppointmentActivity.class,
                new Intent().putExtra("MainModel", user1001())).setup().get();
        waitFor(() -> ((Spinner) screen.findViewById(R.id.spnDate)).getAdapter() != null);
        return screen;
    }

    /**
     * Builds the slots intent directly with Cardiology, code 10, skipping the picker screen.
     * selectedDate is the 0-based day tab to select.
     */
    private ChooseAppointmentActivity openSlots(int selectedDate) {
        SpecialityModel cardiology = new SpecialityModel();
        cardiology.setSpecialityCode("10");
        cardiology.setSpecialityName("Cardiology");
        Intent intent = new Intent().putExtra("MainModel", user1001()).putExtra("SpecialityModel", cardiology)
                .putExtra("SelectedDate", selectedDate);
        return Robolectric.buildActivity(ChooseAppointmentActivity.class, intent).setup().get();
    }

    /** Opens tomorrow's free slots and taps the slot at that place of the expanded list. */
    private Intent chooseSlot(int flatPosition) {
        ChooseAppointmentActivity slots = openSlots(0);
        waitFor(() -> slots.pagerAdapter != null);
        // flatPosition counts doctor headers and times together in the expanded list: 0 is the
        // first doctor, 1 is his first free time (09:00) and 2 is his second (10:00).
        dayPage(slots, 0).performItemClick(null, flatPosition, 0);
        return shadowOf(slots).getNextStartedActivity();
    }

    private static ExpandableListView dayPage(ChooseAppointmentActivity slots, int day) {
        // instantiateItem builds that day's page view, with the ViewPager as its container.
        return (ExpandableListView) slots.pagerAdapter.instantiateItem(slots.viewPager, day);
    }

    private BookAppointmentActivity openBooking(Intent slot) {
        BookAppointmentActivity booking = Robolectric.buildActivity(BookAppointmentActivity.class, slot).setup().get();
        waitFor(() -> ((Spinner) booking.findViewById(R.id.spnPatient)).getAdapter() != null);
        return booking;
    }

    @Test
    public void chosenSpecialityAndDayOpenFreeSlots() {
        NewAppointmentActivity screen = openNewAppointment();
        Spinner specialities = (Spinner) screen.findViewById(R.id.spnSpeciality);
        Spinner days = (Spinner) screen.findViewById(R.id.spnDate);
        // Item 1 of the speciality spinner is Dermatology, whose code 20 is what gets passed on
        // after it is selected.
        assertEquals("Dermatology", specialities.getAdapter().getItem(1));
        assertEquals("Please Select Date", days.getAdapter().getItem(0));
        // Item 0 of the date spinner is a placeholder, so the first real day, tomorrow, is item 1.
        assertEquals(TOMORROW.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)), days.getAdapter().getItem(1));

        specialities.setSelection(1);
        // Date item 3 is the third real day. The placeholder shifts it by one, so SelectedDate is
        // 3 - 1 = 2.
        days.setSelection(3);
        screen.findViewById(R.id.btnShowAppointments).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChooseAppointmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20", ((SpecialityModel) next.getParcelableExtra("SpecialityModel")).getSpecialityCode());
        assertEquals(2, next.getIntExtra("SelectedDate", -1));
    }

    @Test
    public void placeholderDateAsksToSelectDate() {
        NewAppointmentActivity screen = openNewAppointment();
        screen.findViewById(R.id.btnShowAppointments).performClick();
        // With the placeholder still selected, its own text is shown as the alert.
        assertEquals("Please Select Date", alertMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void slotsShowFiveDaysAndEachDoctorsFreeTimes() {
        ChooseAppointmentActivity slots = openSlots(2);
        waitFor(() -> slots.tabLayout.getTabCount() == 5);
        // SelectedDate 2 selects the third of the five tabs.
        assertEquals(2, slots.tabLayout.getSelectedTabPosition());
        assertEquals(TOMORROW.format(DateTimeFormatter.ofPattern("EEE dd/MM", Locale.ENGLISH)),
                ((TextView) slots.tabLayout.getTabAt(0).getCustomView()).getText().toString());

        ExpandableListAdapter day = dayPage(slots, 0).getExpandableListAdapter();
        // Tomorrow Dr. Khalid Salem's 09:30 is booked (appointment 5001), so four of his five times are free.
        assertEquals("Dr. Khalid Salem", day.getGroup(0));
        assertEquals("09:00 AM", day.getChild(0, 0));
        assertEquals("10:00 AM", day.getChild(0, 1));
        assertEquals("Dr. Mona Fahad", day.getGroup(1));
        // Dr. Mona Fahad has three free times tomorrow, the first at 01:00 PM.
        assertEquals(3, day.getChildrenCount(1));
        assertEquals("01:00 PM", day.getChild(1, 0));
    }

    @Test
    public void selectedDayPastTheReceivedDaysKeepsTheLastTab() {
        ChooseAppointmentActivity slots = openSlots(5);
        waitFor(() -> slots.pagerAdapter != null);
        // SelectedDate 5 is past the last tab, index 4, so the last tab is selected.
        assertEquals(4, slots.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void bookingLandsInList() {
        Intent slot = chooseSlot(2);
        assertEquals(BookAppointmentActivity.class.getName(), slot.getComponent().getClassName());
        // Flat position 2 is doctor D11 at 10:00. BackendDate is ISO year-month-day, the LocalDate
        // toString form, and BackendTime is 24-hour.
        assertEquals("D11", ((DoctorModel) slot.getParcelableExtra("DoctorModel")).getDoctorCode());
        assertEquals(TOMORROW.toString(), slot.getStringExtra("BackendDate"));
        assertEquals("10:00", slot.getStringExtra("BackendTime"));

        BookAppointmentActivity booking = openBooking(slot);
        // Item 1 of the patient spinner is the dependent Laila Ahmed Ali.
        assertEquals("Laila Ahmed Ali", ((Spinner) booking.findViewById(R.id.spnPatient)).getAdapter().getItem(1));
        ((Spinner) booking.findViewById(R.id.spnPatient)).setSelection(1);
        booking.findViewById(R.id.btnBook).performClick();

        assertEquals("Your appointment is booked", alertMessage());
        pressAlertButton(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(booking).getNextStartedActivity();
        assertEquals(AppointmentsActivity.class.getName(), next.getComponent().getClassName());

        AppointmentsActivity list = Robolectric.buildActivity(AppointmentsActivity.class, next).setup().get();
        waitFor(() -> list.lstAppointments.getAdapter() != null);
        ListView listView = list.lstAppointments;
        // The list now has three rows, and the new booking is at position 1.
        assertEquals(3, listView.getAdapter().getCount());
        TextView patient = (TextView) listView.getAdapter().getView(1, null, listView).findViewById(R.id.txtvPatient);
        TextView time = (TextView) listView.getAdapter().getView(1, null, listView).findViewById(R.id.txtvTime);
        assertEquals("Laila Ahmed Ali", patient.getText().toString());
        assertEquals("10:00 AM", time.getText().toString());
    }

    @Test
    public void dependentWithShortFileNumberAndSpacedNameIsListed() throws Exception {
        Intent slot = chooseSlot(1);
        // The fixed reply answers the dependents request with a lower-case name that has a leading
        // space and a one-digit file number; the spinner must still list it as "Laila Ahmed".
        serveFixedReply("{\"message\":[{\"Status\":\"s\"}],\"Dependents\":[{\"PatientName\":\" laila ahmed\",\"FileNumber\":\"7\"}]}");
        BookAppointmentActivity booking = openBooking(slot);
        assertEquals("Laila Ahmed", ((Spinner) booking.findViewById(R.id.spnPatient)).getAdapter().getItem(0));
    }

    @Test
    public void slotTakenMeanwhileShowsServerMessage() {
        BookAppointmentActivity booking = openBooking(chooseSlot(1));
        // User 1002 books D11 at 09:00 first, so the slot chosen at flat position 1 is taken by
        // the time 1001 books it.
        ask("1002", "Action", "AddApp", "DeptCode", "10", "DoctCode", "D11", "AppDate", TOMORROW.toString(),
                "AppTime", "09:00", "FileNumber", "2003");
        booking.findViewById(R.id.btnBook).performClick();
        assertEquals("The selected time is no longer available", alertMessage());
        // After the refusal, the booking screen stays open.
        assertFalse(booking.isFinishing());
    }

    @Test
    public void brokenDayTableShowsConnectionMessage() throws Exception {
        // Starts from a real GetSlots reply and removes one day's table, TblFinalSlot3, so the
        // reply fails partway through parsing.
        JSONObject reply = new JSONObject(ask("1001", "Action", "GetSlots", "DeptCode", "10"));
        reply.remove("TblFinalSlot3");
        recordCrashes();
        serveFixedReply(reply.toString());
        openSlots(0);
        assertEquals("Error while Connecting to the Server", alertMessage());
        assertLaterCrashReachesSystemHandler();
    }
}
