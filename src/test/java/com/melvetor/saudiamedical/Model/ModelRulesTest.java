/*
 * Checks the model classes' conversion rules under Robolectric, which supplies android.os.Parcel:
 * backend times and dates are turned into display text, names are title-cased as they are set, and
 * an appointment is written to a Parcel with its nested patient, doctor and speciality models and
 * read back. Each test builds its own models, so no state is shared between tests.
 */
package com.melvetor.saudiamedical.Model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void backendTimeBecomesTwelveHourTime() {
        AppointmentModel appointment = new AppointmentModel();
        appointment.setAppoBackendTime("14:05");
        // 14:05 becomes 02:05 PM: 14 minus 12 gives a zero-padded hour of 02, and the backend
        // value stays as it was set.
        assertEquals("02:05 PM", appointment.getAppoUITime());
        assertEquals("14:05", appointment.getAppoBackendTime());
        // A time that can't be read is passed through unchanged as the display time, not rejected.
        appointment.setAppoBackendTime("soon");
        assertEquals("soon", appointment.getAppoUITime());
    }

    @Test
    public void backendDateBecomesDayNameOverDayOfMonth() {
        // The screens make English the default language before any date is shown.
        Locale.setDefault(Locale.ENGLISH);
        AppointmentModel appointment = new AppointmentModel();
        appointment.setAppoBackendDate("2020-03-05");
        // 2020-03-05 is a Thursday, so the day name comes first and the day of the month follows
        // without a leading zero, after a line break.
        assertEquals("Thu\n5", appointment.getCalendarDate());
        appointment.setAppoBackendDate("05/03/2020");
        // A date in another format is not recognised and is shown as given.
        assertEquals("05/03/2020", appointment.getCalendarDate());
    }

    @Test
    public void namesAreTitleCased() {
        MainModel user = new MainModel();
        user.setEmpName("AHMED  ali\tHASSAN");
        // Doubled spaces and the tab collapse into one space, and each word keeps only its first
        // letter in upper case.
        assertEquals("Ahmed Ali Hassan", user.getEmpName());
        user.setEmpName(" AHMED");
        // A leading space is dropped rather than kept as an empty first word.
        assertEquals("Ahmed", user.getEmpName());
        user.setEmpName("");
        assertEquals("", user.getEmpName());
        PatientModel patient = new PatientModel();
        patient.setPatientName("mary ANN");
        // Patient names follow the same title-case rule as user names.
        assertEquals("Mary Ann", patient.getPatientName());
        patient.setPatientName(" mary");
        assertEquals("Mary", patient.getPatientName());
    }

    @Test
    public void appointmentSurvivesParcel() {
        AppointmentModel appointment = new AppointmentModel();
        appointment.setAppoCode("5001");
        appointment.setAppoUIDate("05/03/2020");
        appointment.setAppoBackendDate("2020-03-05");
        appointment.setAppoBackendTime("09:30");
        appointment.setCreatedBy("ITUSER");
        appointment.setPatientModel(new PatientModel());
        appointment.getPatientModel().setPatientName("LAILA AHMED");
        appointment.getPatientModel().setFileNum("2002");
        appointment.getPatientModel().setMobileNum("0507654321");
        appointment.setDoctorModel(new DoctorModel());
        appointment.getDoctorModel().setDoctorCode("D21");
        appointment.getDoctorModel().setDoctorName("Dr. Yusuf Nasser");
        appointment.setSpecialityModel(new SpecialityModel());
        appointment.getSpecialityModel().setSpecialityCode("20");
        appointment.getSpecialityModel().setSpecialityName("Dermatology");

        Parcel parcel = Parcel.obtain();
        appointment.writeToParcel(parcel, 0);
        // The parcel has to be rewound after writing; otherwise reading would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        AppointmentModel copy = AppointmentModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("5001", copy.getAppoCode());
        assertEquals("05/03/2020", copy.getAppoUIDate());
        assertEquals("2020-03-05", copy.getAppoBackendDate());
        // The display time is never set directly; it is derived again from the unparceled backend
        // time, so 09:30 gives 09:30 AM.
        assertEquals("09:30 AM", copy.getAppoUITime());
        assertEquals("09:30", copy.getAppoBackendTime());
        assertEquals("ITUSER", copy.getCreatedBy());
        // The name was title-cased when it was set, and that form survives the round trip.
        assertEquals("Laila Ahmed", copy.getPatientModel().getPatientName());
        assertEquals("2002", copy.getPatientModel().getFileNum());
        assertEquals("0507654321", copy.getPatientModel().getMobileNum());
        assertEquals("D21", copy.getDoctorModel().getDoctorCode());
        assertEquals("Dr. Yusuf Nasser", copy.getDoctorModel().getDoctorName());
        assertEquals("20", copy.getSpecialityModel().getSpecialityCode());
        assertEquals("Dermatology", copy.getSpecialityModel().getSpecialityName());
    }
}
