package com.melvetor.saudiamedical.Parser;

import static org.junit.Assert.assertEquals;

import com.melvetor.saudiamedical.ClinicTestBase;
import com.melvetor.saudiamedical.Model.AvailableAppointmentsModel;
import com.melvetor.saudiamedical.Model.NextDays;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;

public class ChooseAppointmentParserTest extends ClinicTestBase {

    @Test
    public void readsFiveDaysAndLeavesEmptySlotsOut() {
        ArrayList<NextDays> days = new ChooseAppointmentParser(null)
                .parseJSONResponse(ask("1001", "Action", "GetSlots", "DeptCode", "10"));

        assertEquals(5, days.size());
        NextDays fifth = days.get(4);
        // The server's bookable days start tomorrow, so the fifth entry is today plus five.
        LocalDate day = LocalDate.now().plusDays(5);
        assertEquals(day.toString(), fifth.getBackendDate());
        // For example, the 5th of March gives "5 Mar": no leading zero and a short English month.
        assertEquals(day.getDayOfMonth() + " " + day.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                fifth.getBookUIDate());
        // Dr. Mona Fahad has three daily times: TimeSlot4 and TimeSlot5 come empty and are left out.
        AvailableAppointmentsModel mona = fifth.getAvailableAppointments().get(1);
        assertEquals("D12", mona.getDoctor().getDoctorCode());
        assertEquals(3, mona.appoDateTimeCount());
        // Index 2 is the third and last kept time, and 14:00 is shown as 02:00 PM.
        assertEquals("14:00", mona.getAppoBackendTimeAt(2));
        assertEquals("02:00 PM", mona.getAppoUITimeAt(2));
    }
}
