package com.melvetor.saudiamedical.Model;

import java.util.ArrayList;

/**
 * What a new appointment is chosen from: the specialities and the days that can be booked, the
 * days list starting with the "Please Select Date" placeholder.
 */
public class NewAppointmentModel {

    /**
     * Null until set; the specialities screen iterates over this list without a check.
     */
    private ArrayList<SpecialityModel> specialities;
    /**
     * The whole list is handed to the date spinner. Its order therefore fixes the index passed on
     * as SelectedDate, which is the position less one.
     */
    private ArrayList<String> date;

    public ArrayList<SpecialityModel> getSpecialities() {
        return specialities;
    }

    public void setSpecialities(ArrayList<SpecialityModel> specialities) {
        this.specialities = specialities;
    }

    public ArrayList<String> getDate() {
        return date;
    }

    public void setDate(ArrayList<String> date) {
        this.date = date;
    }
}
