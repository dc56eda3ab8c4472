/*
 * Holds a patient's file number, name and contact details; as a Parcelable it is nested inside
 * AppointmentModel's parcel. The name is reformatted only by setPatientName, and CREATOR restores
 * all fields directly without reformatting. The write and read orders must stay aligned.
 */
package com.melvetor.saudiamedical.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class PatientModel implements Parcelable {

    private String fileNum, patientName, mobileNum, telephoneNum, email;


    public String getFileNum() {
        return fileNum;
    }

    public void setFileNum(String fileNum) {
        this.fileNum = fileNum;
    }

    public String getPatientName() {
        return patientName;
    }

    //Capitalize the first letter of every word in fullname
    public void setPatientName(String name) {
        // A null name throws NullPointerException from toLowerCase; any other name is lowercased
        // first, so "mary ANN" is stored as "Mary Ann".
        this.patientName = capsFirstLetter(name);
    }

    private String capsFirstLetter(String text){
        // Runs of whitespace collapse into single splits; trailing whitespace yields no empty
        // word, while leading whitespace yields one empty word at index 0.
        String[] words = text.toLowerCase().split("\\s+");
        StringBuilder t = new StringBuilder();
        for(int k=0; k < words.length;k++){
            // Leading whitespace or an empty name gives an empty word, which has no first letter
            if(words[k].isEmpty()) continue;
            t.append(Character.toUpperCase(words[k].charAt(0))).append(words[k].substring(1));
            if(k<words.length-1){
                // A separator follows each word except the last, so the output has single spaces
                // and no trailing space.
                t.append(' ');
            }
        }
        return t.toString();
    }

    public String getMobileNum() {
        return mobileNum;
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    public String getTelephoneNum() {
        return telephoneNum;
    }

    public void setTelephoneNum(String telephoneNum) {
        this.telephoneNum = telephoneNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /* Parcelable implementation */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match createFromParcel exactly, since a Parcel holds values by position,
        // not by name.
        parcel.writeString(this.fileNum);
        parcel.writeString(this.patientName);
        parcel.writeString(this.mobileNum);
        parcel.writeString(this.telephoneNum);
        parcel.writeString(this.email);
    }

    //Parcelable Creator
    public static final Parcelable.Creator<PatientModel> CREATOR = new Parcelable.Creator<PatientModel>() {
        @Override
        public PatientModel createFromParcel(Parcel parcel) {
            PatientModel patientModel = new PatientModel();
            // Direct assignment skips capsFirstLetter, so the name comes back exactly as it was
            // parcelled.
            patientModel.fileNum = parcel.readString();
            patientModel.patientName = parcel.readString();
            patientModel.mobileNum = parcel.readString();
            patientModel.telephoneNum = parcel.readString();
            patientModel.email = parcel.readString();
            return patientModel;
        }

        @Override
        public PatientModel[] newArray(int i) {
            return new PatientModel[i];
        }
    };

}
