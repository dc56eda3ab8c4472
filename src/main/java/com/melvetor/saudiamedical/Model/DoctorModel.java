/*
 * Holds a doctor's code and name and lets them travel between screens in intents and bundles as a
 * Parcelable. writeToParcel and CREATOR must keep the same field order, code then name, or the two
 * values come back swapped.
 */
package com.melvetor.saudiamedical.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable doctor, carried inside AppointmentModel and passed on to the booking screen.
 */
public class DoctorModel implements Parcelable {

    private String doctorCode, doctorName;

    public String getDoctorCode() {
        return doctorCode;
    }

    public void setDoctorCode(String doctorCode) {
        this.doctorCode = doctorCode;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    /* Parcelable implementation */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order must match the reads in createFromParcel.
        parcel.writeString(this.doctorCode);
        parcel.writeString(this.doctorName);
    }

    /**
     * Android finds this field by name to rebuild DoctorModel objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<DoctorModel> CREATOR = new Parcelable.Creator<DoctorModel>() {
        @Override
        public DoctorModel createFromParcel(Parcel parcel) {
            DoctorModel doctorModel = new DoctorModel();
            doctorModel.doctorCode = parcel.readString();
            doctorModel.doctorName = parcel.readString();
            return doctorModel;
        }

        @Override
        public DoctorModel[] newArray(int i) {
            return new DoctorModel[i];
        }
    };
}
