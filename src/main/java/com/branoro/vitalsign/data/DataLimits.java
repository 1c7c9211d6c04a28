/*
 * Bundles one limit set per measurement: integer limits for most, float limits for the surface and
 * ear temperatures. It can be deep-copied, passed through an Android Parcel as nested Parcelables,
 * and turned from a float set into an int set by truncation.
 */
package com.branoro.vitalsign.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DataLimits implements Parcelable {
    /**
     * Each field starts as an all-zero limit set, so a new instance can be read without null
     * checks.
     */
    public DataLimitInt hr              = new DataLimitInt();
    public DataLimitInt rr              = new DataLimitInt();
    public DataLimitFloat surfTp        = new DataLimitFloat();
    public DataLimitFloat earTp         = new DataLimitFloat();
    public DataLimitInt spo             = new DataLimitInt();
    public DataLimitInt bpSys           = new DataLimitInt();
    public DataLimitInt bpDia           = new DataLimitInt();
    public DataLimitInt bpMean          = new DataLimitInt();
    public DataLimitInt glc             = new DataLimitInt();
    public DataLimitInt chol            = new DataLimitInt();

    public DataLimits() {

    }

    protected DataLimits(Parcel in) {
        // Reads must follow the exact order writeToParcel writes: hr, rr, surfTp, earTp, spo,
        // bpSys, bpDia, bpMean, glc, chol; a mismatch hands one field's bytes to another.
        hr = in.readParcelable(DataLimitInt.class.getClassLoader());
        rr = in.readParcelable(DataLimitInt.class.getClassLoader());
        surfTp = in.readParcelable(DataLimitFloat.class.getClassLoader());
        earTp = in.readParcelable(DataLimitFloat.class.getClassLoader());
        spo = in.readParcelable(DataLimitInt.class.getClassLoader());
        bpSys = in.readParcelable(DataLimitInt.class.getClassLoader());
        bpDia = in.readParcelable(DataLimitInt.class.getClassLoader());
        bpMean = in.readParcelable(DataLimitInt.class.getClassLoader());
        glc = in.readParcelable(DataLimitInt.class.getClassLoader());
        chol = in.readParcelable(DataLimitInt.class.getClassLoader());
    }

    public static final Creator<DataLimits> CREATOR = new Creator<DataLimits>() {
        @Override
        public DataLimits createFromParcel(Parcel in) {
            return new DataLimits(in);
        }

        @Override
        public DataLimits[] newArray(int size) {
            return new DataLimits[size];
        }
    };

    /**
     * Builds new limit objects from each of other's, so later edits to either side do not affect
     * the other; other and every field of it must be non-null.
     */
    public DataLimits(DataLimits other) {
        this.hr = new DataLimitInt(other.hr);
        this.rr = new DataLimitInt(other.rr);
        this.surfTp = new DataLimitFloat(other.surfTp);
        this.earTp = new DataLimitFloat(other.earTp);
        this.spo = new DataLimitInt(other.spo);
        this.bpSys = new DataLimitInt(other.bpSys);
        this.bpDia = new DataLimitInt(other.bpDia);
        this.bpMean = new DataLimitInt(other.bpMean);
        this.glc = new DataLimitInt(other.glc);
        this.chol = new DataLimitInt(other.chol);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each child is written as a nested Parcelable with the same flags; keep this order in
        // step with the Parcel constructor.
        dest.writeParcelable(hr, flags);
        dest.writeParcelable(rr, flags);
        dest.writeParcelable(surfTp, flags);
        dest.writeParcelable(earTp, flags);
        dest.writeParcelable(spo, flags);
        dest.writeParcelable(bpSys, flags);
        dest.writeParcelable(bpDia, flags);
        dest.writeParcelable(bpMean, flags);
        dest.writeParcelable(glc, flags);
        dest.writeParcelable(chol, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The casts truncate toward zero, so 37.9 becomes 37 and -0.5 becomes 0; type is copied
     * unchanged.
     */
    public static DataLimitInt toLimitInt(DataLimitFloat src) {
        DataLimitInt output = new DataLimitInt();
        output.type = src.type;
        output.lower = (int) src.lower;
        output.upper = (int) src.upper;
        output.extremeLower = (int) src.extremeLower;
        output.extremeUpper = (int) src.extremeUpper;
        return output;
    }
}
