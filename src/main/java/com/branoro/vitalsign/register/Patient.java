/*
 * Holds one patient's identity as public fields and lets Android pass it between components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the five fields in the same
 * order and with the same types, and the platform rebuilds the object through CREATOR.
 */
package com.branoro.vitalsign.register;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable patient record: hospital ID, name, database uid, birth date and gender.
 */
public class Patient implements Parcelable {
    public String ID;
    public String Name;
    public String UID;
    public String BirthDate;
    /**
     * Gender is 1 unless it is set, for a new patient and for a copy of null.
     */
    public int Gender = 1;

    public Patient(){}

    /**
     * A null argument leaves the defaults.
     */
    public Patient(Patient patient){
        // The copied strings are shared with the source, which is harmless because Java strings
        // are immutable.
        if(patient!=null){
            this.ID = patient.ID;
            this.Name = patient.Name;
            this.UID = patient.UID;
            this.BirthDate = patient.BirthDate;
            this.Gender = patient.Gender;
        }
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    protected Patient(Parcel in) {
        this.ID = in.readString();
        this.Name = in.readString();
        this.UID = in.readString();
        this.BirthDate = in.readString();
        this.Gender = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel writes a null string and reads it back as null, so unset fields survive the round
        // trip.
        dest.writeString(this.ID);
        dest.writeString(this.Name);
        dest.writeString(this.UID);
        dest.writeString(this.BirthDate);
        dest.writeInt(this.Gender);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<Patient> CREATOR = new Creator<Patient>() {
        @Override
        public Patient createFromParcel(Parcel in) {
            return new Patient(in);
        }

        @Override
        public Patient[] newArray(int size) {
            return new Patient[size];
        }
    };
}
