/*
 * Carries the signed-in person's identity and contact details between activities as a Parcelable;
 * SplashActivity receives it and passes it on to AppointmentsActivity. The name is normalised only
 * by setEmpName. CREATOR assigns fields directly, so a name read from a parcel is kept exactly as
 * it was written and is not reformatted. The write and read orders must stay aligned.
 */
package com.melvetor.saudiamedical.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class MainModel implements Parcelable {

    private String PRN;
    private String empName;
    private String telephoneNum;
    private String mobileNum;
    private String email;



    public String getPRN() {
        return PRN;
    }

    public void setPRN(String PRN) {
        this.PRN = PRN;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        // Stored in normalised form, so getEmpName returns the reformatted name, not the raw
        // input.
        this.empName = capsFirstLetter(empName);
    }

    /**
     * Lowercases, then uppercases each word's first letter: "JOHN  smith" gives "John Smith", with
     * runs of whitespace collapsed to one space and leading whitespace dropped. A null input
     * throws.
     */
    private String capsFirstLetter(String text){
        String[] words = text.toLowerCase().split("\\s+");
        StringBuilder t = new StringBuilder();
        // split drops trailing empty strings, so only index 0 can be empty; for example " ann lee"
        // splits into "", "ann", "lee" and gives "Ann Lee", and an empty name gives "".
        for(int k=0; k < words.length;k++){
            // Leading whitespace or an empty name gives an empty word, which has no first letter
            if(words[k].isEmpty()) continue;
            t.append(Character.toUpperCase(words[k].charAt(0))).append(words[k].substring(1));
            // A space follows each word except the last; because a skipped empty word can only be
            // first, no stray separator is produced.
            if(k<words.length-1){
                t.append(' ');
            }
        }
        return t.toString();
    }

    public String getTelephoneNum() {
        return telephoneNum;
    }

    public void setTelephoneNum(String telephoneNum) {
        this.telephoneNum = telephoneNum;
    }

    public String getMobileNum() {
        return mobileNum;
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written in the same order that createFromParcel reads, one string per field.
        parcel.writeString(this.PRN);
        parcel.writeString(this.empName);
        parcel.writeString(this.telephoneNum);
        parcel.writeString(this.mobileNum);
        parcel.writeString(this.email);
    }

    public static final Parcelable.Creator<MainModel> CREATOR = new Parcelable.Creator<MainModel>() {
        @Override
        public MainModel createFromParcel(Parcel parcel) {
            MainModel  mainModel = new MainModel();
            // Direct assignment skips capsFirstLetter; the stored name was already normalised when
            // it was written.
            mainModel.PRN = parcel.readString();
            mainModel.empName = parcel.readString();
            mainModel.telephoneNum = parcel.readString();
            mainModel.mobileNum = parcel.readString();
            mainModel.email = parcel.readString();

            return mainModel;
        }

        @Override
        public MainModel[] newArray(int i) {
            return new MainModel[i];
        }
    };

}
