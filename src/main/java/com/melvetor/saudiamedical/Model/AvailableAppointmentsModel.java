/*
 * Pairs one doctor with that doctor's open appointment times, stored as backend "HH:mm" strings.
 * The index-based accessors return either the raw string or a display form converted on each call.
 * The constructor starts with an empty doctor and an empty list, so the getters do not return null
 * unless a setter is given null.
 */
package com.melvetor.saudiamedical.Model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AvailableAppointmentsModel { //A doctor together with the available appointment times

    private DoctorModel doctor;
    private ArrayList<String> appoDateTime;

    public AvailableAppointmentsModel(){
        doctor = new DoctorModel();
        appoDateTime = new ArrayList<String>();
    }

    public DoctorModel getDoctor() {
        return doctor;
    }

    public void setDoctor(DoctorModel doctor) {
        this.doctor = doctor;
    }

    public ArrayList<String> getAppoDateTime() {
        return appoDateTime;
    }

    public void setAppoDateTime(ArrayList<String> appoDateTime) {
        this.appoDateTime = appoDateTime;
    }

    public int appoDateTimeCount(){ return appoDateTime.size(); }

    /**
     * Converts on every call, with nothing cached; "09:00" gives "09:00 AM", and an index outside
     * the list throws IndexOutOfBoundsException.
     */
    public String getAppoUITimeAt(int pos){ return convertToUITimeFormat(appoDateTime.get(pos)); }

    public String getAppoBackendTimeAt(int pos){ return appoDateTime.get(pos); }

    /**
     * Same conversion as in AppointmentModel: a string that cannot be parsed is returned as it
     * came in.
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
}
