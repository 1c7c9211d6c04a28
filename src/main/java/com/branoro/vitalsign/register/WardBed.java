/*
 * WardBed holds UID strings for a nurse station, ward and bed plus the readable ward name and bed
 * label. Instances can be copied or passed through an Android Parcel. The Parcel constructor reads
 * the five strings in the same order writeToParcel writes them, so the two must change together.
 */
package com.branoro.vitalsign.register;

import android.os.Parcel;
import android.os.Parcelable;

public class WardBed implements Parcelable {
    public String NStationUID;
    public String WardUID;
    public String BedUID;
    public String WardName;
    public String BedLabel;

    //constructor
    public WardBed(){}

    /**
     * A null argument is allowed and yields an object whose fields are all null.
     */
    public WardBed(WardBed wardBed){
        if(wardBed!=null){
            this.NStationUID = wardBed.NStationUID;
            this.WardUID = wardBed.WardUID;
            this.BedUID = wardBed.BedUID;

            this.WardName = wardBed.WardName;
            this.BedLabel = wardBed.BedLabel;
        }
    }

    /**
     * The read order must match writeToParcel exactly, or every later string lands in the wrong
     * field.
     */
    protected WardBed(Parcel in) {
        this.NStationUID = in.readString();
        this.WardUID = in.readString();
        this.BedUID = in.readString();

        this.WardName = in.readString();
        this.BedLabel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.NStationUID);
        dest.writeString(this.WardUID);
        dest.writeString(this.BedUID);

        dest.writeString(this.WardName);
        dest.writeString(this.BedLabel);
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
         * nulls.
         */
        public static final Creator<WardBed> CREATOR = new Creator<WardBed>() {
        @Override
        public WardBed createFromParcel(Parcel in) {
            return new WardBed(in);
        }

        @Override
        public WardBed[] newArray(int size) {
            return new WardBed[size];
        }
    };

}
