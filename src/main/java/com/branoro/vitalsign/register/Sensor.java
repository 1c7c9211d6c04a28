/*
 * Sensor holds one sensor's location as three station, antenna-and-bed style ids, plus a previous
 * and a temporary copy of that triple, two serial strings, two RSSI readings, a time slot and ECG
 * settings. Instances can be cloned field by field or passed through an Android Parcel.
 * Unmarshalling depends on reading the fields in exactly the order writeToParcel writes them.
 */
package com.branoro.vitalsign.register;

import android.os.Parcel;
import android.os.Parcelable;

public class Sensor implements Parcelable {
    //location like (nurseStationId,rId,bId)
    public int NID;
    public int RID;
    public int BID;

    public String BstSN;
    public String RegSN;

    //previous location like (nurseStationId,rId,bId)
    public int preNID;
    public int preRID;
    public int preBID;

    //temp
    public int locNID;
    public int locRID;
    public int locBID;

    public int RSSI0;
    public int RSSI1;

    public int timeSlot;

    //ecg config
    public short leadCount;
    public short leadSelect;
    public short leadOrder;
    public short gainOpt;
    public int option;


    public Sensor(){}

    /**
     * Copies every field one by one. The two strings share their references, which is harmless
     * because String is immutable. A null argument throws NullPointerException on the first field
     * access.
     */
    public Sensor( Sensor sensor)
    {
        this.NID = sensor.NID;
        this.RID = sensor.RID;
        this.BID = sensor.BID;

        this.BstSN = sensor.BstSN;
        this.RegSN = sensor.RegSN;

        this.preNID = sensor.preNID;
        this.preRID = sensor.preRID;
        this.preBID = sensor.preBID;

        this.locNID = sensor.locNID;
        this.locRID = sensor.locRID;
        this.locBID = sensor.locBID;

        this.RSSI0 = sensor.RSSI0;
        this.RSSI1 = sensor.RSSI1;

        this.timeSlot = sensor.timeSlot;

        //ecg config
        this.leadCount = sensor.leadCount;
        this.leadSelect = sensor.leadSelect;
        this.leadOrder = sensor.leadOrder;
        this.gainOpt = sensor.gainOpt;
        this.option = sensor.option;
    }

    /**
     * Reads fields in the same sequence writeToParcel uses. A field added or moved in only one of
     * the two methods would shift every later value into the wrong field.
     */
    protected Sensor(Parcel in) {
        this.NID = in.readInt();
        this.RID = in.readInt();
        this.BID = in.readInt();

        this.BstSN = in.readString();
        this.RegSN = in.readString();

        this.preNID = in.readInt();
        this.preRID = in.readInt();
        this.preBID = in.readInt();

        this.locNID = in.readInt();
        this.locRID = in.readInt();
        this.locBID = in.readInt();

        this.RSSI0 = in.readInt();
        this.RSSI1 = in.readInt();
        this.timeSlot = in.readInt();

        //ecg config
        this.leadCount = (short) in.readInt();
        this.leadSelect = (short) in.readInt();
        this.leadOrder = (short) in.readInt();
        this.gainOpt = (short) in.readInt();
        this.option = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.NID);
        dest.writeInt(this.RID);
        dest.writeInt(this.BID);

        dest.writeString(this.BstSN);
        dest.writeString(this.RegSN);

        dest.writeInt(this.preNID);
        dest.writeInt(this.preRID);
        dest.writeInt(this.preBID);

        dest.writeInt(this.locNID);
        dest.writeInt(this.locRID);
        dest.writeInt(this.locBID);

        dest.writeInt(this.RSSI0);
        dest.writeInt(this.RSSI1);
        dest.writeInt(this.timeSlot);

        // Each short is widened to int implicitly, matching the int reads and short casts in the
        // Parcel constructor.
        dest.writeInt(this.leadCount);
        dest.writeInt(this.leadSelect);
        dest.writeInt(this.leadOrder);
        dest.writeInt(this.gainOpt);
        dest.writeInt(this.option);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances. newArray returns an array of
     * nulls for the caller to fill.
     */
    public static final Creator<Sensor> CREATOR = new Creator<Sensor>() {
        @Override
        public Sensor createFromParcel(Parcel in) {
            return new Sensor(in);
        }

        @Override
        public Sensor[] newArray(int size) {
            return new Sensor[size];
        }
    };
}
