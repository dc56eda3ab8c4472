/*
 * Groups what one bookable day needs: a display label, the date shown at booking, the backend
 * date, and the per-doctor open times for that day. Nothing is set up by default, so the list and
 * all strings stay null until their setters are called. It is not Parcelable.
 */
package com.melvetor.saudiamedical.Model;

import java.util.ArrayList;

public class NextDays {
    String nextDayDate, bookUIDate, backendDate;
    ArrayList<AvailableAppointmentsModel> availableAppointments;

    public String getNextDayDate() {
        return nextDayDate;
    }

    public void setNextDayDate(String nextDayDate) {
        this.nextDayDate = nextDayDate;
    }

    public String getBookUIDate() {
        return bookUIDate;
    }

    public void setBookUIDate(String bookUIDate) {
        this.bookUIDate = bookUIDate;
    }

    public String getBackendDate() {
        return backendDate;
    }

    public void setBackendDate(String backendDate) {
        this.backendDate = backendDate;
    }

    public ArrayList<AvailableAppointmentsModel> getAvailableAppointments() {
        return availableAppointments;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up here.
     */
    public void setAvailableAppointments(ArrayList<AvailableAppointmentsModel> availableAppointment) {
        this.availableAppointments = availableAppointment;
    }
}
