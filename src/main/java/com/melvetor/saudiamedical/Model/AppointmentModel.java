/*
 * Holds one appointment, linking a patient, a doctor and a speciality, and keeps its date and time
 * in both backend and display forms. Two values are derived rather than set directly:
 * setAppoBackendDate fills calendarDate and setAppoBackendTime fills appoUITime, so they stay in
 * step only when those setters are used. Parcelling writes fields in a fixed order that CREATOR
 * reads back in the same order. calendarDate is not written to the parcel, so an instance rebuilt
 * from a parcel has it null.
 */
package com.melvetor.saudiamedical.Model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppointmentModel implements Parcelable {

    private String appoCode;
    private PatientModel patientModel;
    private DoctorModel doctorModel;
    private SpecialityModel specialityModel;
    /**
     * appoUIDate is set on its own, while appoUITime and calendarDate are only ever computed from
     * the backend time and date.
     */
    private String appoUIDate, appoBackendDate, appoUITime, appoBackendTime, calendarDate, createdBy;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCalendarDate() {
        return calendarDate;
    }

    public String getAppoUIDate() {
        return appoUIDate;
    }

    public void setAppoUIDate(String appoUIDate) {
        this.appoUIDate = appoUIDate;
    }

    public String getAppoBackendDate() {
        return appoBackendDate;
    }

    public void setAppoBackendDate(String appoBackendDate) { //Parse appoBackendDate into calendarDate
        this.appoBackendDate = appoBackendDate;
        // Input is "yyyy-MM-dd"; the result is the weekday abbreviation and the day number on two
        // lines, e.g. "Tue\n5", or the input unchanged if it cannot be parsed.
        this.calendarDate = convertToCalendarDateFormat(appoBackendDate);
    }

    public String getAppoUITime() {
        return appoUITime;
    }

    public String getAppoBackendTime() {
        return appoBackendTime;
    }

    public void setAppoBackendTime(String appoBackendTime) { //parse appoBackendTime into appoUITime
        this.appoBackendTime = appoBackendTime;
        // A 24-hour "HH:mm" value such as "14:30" becomes "02:30 PM"; an unparsable value is
        // copied through unchanged.
        this.appoUITime = convertToUITimeFormat(appoBackendTime);
    }

    public AppointmentModel(){} //Default constructor

    public String getAppoCode() {
        return appoCode;
    }

    public void setAppoCode(String appoCode) {
        this.appoCode = appoCode;
    }

    public PatientModel getPatientModel() {
        return patientModel;
    }

    public void setPatientModel(PatientModel patientModel) {
        this.patientModel = patientModel;
    }

    public DoctorModel getDoctorModel() {
        return doctorModel;
    }

    public void setDoctorModel(DoctorModel doctorModel) {
        this.doctorModel = doctorModel;
    }

    public SpecialityModel getSpecialityModel() {
        return specialityModel;
    }

    public void setSpecialityModel(SpecialityModel specialityModel) {
        this.specialityModel = specialityModel;
    }

    /**
     * Parses with the default locale and formats with English AM/PM markers; the two replace calls
     * force upper-case markers. On ParseException the original string is returned; a null input
     * makes parse throw NullPointerException, which is not caught.
     */
    private String convertToUITimeFormat(String backendTime) { //converts a time in the format stored in backend into a time readable in UI
        DateFormat inputFormat = new SimpleDateFormat("HH:mm");
        DateFormat outputFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
        try {
            Date date = inputFormat.parse(backendTime);
            String outputDateStr = outputFormat.format(date);
            outputDateStr = outputDateStr.replace("am", "AM");
            outputDateStr = outputDateStr.replace("pm", "PM");
            backendTime = outputDateStr;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return backendTime;
    }

    private String convertToCalendarDateFormat(String backendDate) { //converts a date in the format stored in backend into a "day-name\nday-of-month" calendar date
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Built without a locale, so weekday names follow the device's default locale.
        DateFormat outputFormat = new SimpleDateFormat("EEE d");
        try {
            Date date = inputFormat.parse(backendDate);
            String outputDateStr = outputFormat.format(date);
            Log.e("output", ""+outputDateStr);
            // "EEE d" yields exactly one space, which is turned into a line break to stack the day
            // name above the day number.
            outputDateStr = outputDateStr.replace(" ", "\n");
            backendDate = outputDateStr;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return backendDate;
    }


    /* Parcelable implementation */
    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in createFromParcel field for field; adding a
        // field means adding it at the same position in both places.
        parcel.writeString(this.appoCode);
        parcel.writeParcelable(this.getPatientModel(), 0);
        parcel.writeParcelable(this.getDoctorModel(), 0);
        parcel.writeParcelable(this.getSpecialityModel(), 0);
        parcel.writeString(this.appoUIDate);
        parcel.writeString(this.appoBackendDate);
        parcel.writeString(this.appoUITime);
        parcel.writeString(this.appoBackendTime);
        parcel.writeString(this.createdBy);
    }

    public static final Parcelable.Creator<AppointmentModel> CREATOR = new Parcelable.Creator<AppointmentModel>() {

        @Override
        public AppointmentModel createFromParcel(Parcel parcel) {
            AppointmentModel appointmentModel = new AppointmentModel();
            appointmentModel.appoCode = parcel.readString();
            // Each nested model is read with its own class loader so its CREATOR can be found.
            appointmentModel.patientModel = parcel.readParcelable(PatientModel.class.getClassLoader());
            appointmentModel.doctorModel = parcel.readParcelable(DoctorModel.class.getClassLoader());
            appointmentModel.specialityModel = parcel.readParcelable(SpecialityModel.class.getClassLoader());
            // Fields are assigned directly, bypassing the setters, so no time or date conversion
            // runs again and calendarDate stays null.
            appointmentModel.appoUIDate = parcel.readString();
            appointmentModel.appoBackendDate = parcel.readString();
            appointmentModel.appoUITime = parcel.readString();
            appointmentModel.appoBackendTime = parcel.readString();
            appointmentModel.createdBy = parcel.readString();
            return appointmentModel;
        }

        @Override
        public AppointmentModel[] newArray(int i) {
            return new AppointmentModel[i];
        }
    };

}
