/*
 * Holds a speciality's code and name and lets them travel between screens in intents and bundles
 * as a Parcelable. writeToParcel and CREATOR must keep the same field order, code then name;
 * otherwise the values are read back into the wrong fields.
 */
package com.melvetor.saudiamedical.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable speciality (department), carried inside AppointmentModel and passed on to the
 * available appointments and booking screens.
 */
public class SpecialityModel implements Parcelable {

    private String specialityCode, specialityName;

    public String getSpecialityCode() {
        return specialityCode;
    }

    public void setSpecialityCode(String specialityCode) {
        this.specialityCode = specialityCode;
    }

    public String getSpecialityName() {
        return specialityName;
    }

    public void setSpecialityName(String specialityName) {
        this.specialityName = specialityName;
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
        parcel.writeString(this.specialityCode);
        parcel.writeString(this.specialityName);
    }

    /**
     * Android finds this field by name to rebuild SpecialityModel objects and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<SpecialityModel> CREATOR = new Parcelable.Creator<SpecialityModel>() {
        @Override
        public SpecialityModel createFromParcel(Parcel parcel) {
            // The fields are set directly here, in the order they were written, without going
            // through the setters.
            SpecialityModel specialityModel = new SpecialityModel();
            specialityModel.specialityCode = parcel.readString();
            specialityModel.specialityName = parcel.readString();
            return specialityModel;
        }

        @Override
        public SpecialityModel[] newArray(int i) {
            return new SpecialityModel[i];
        }
    };
}
