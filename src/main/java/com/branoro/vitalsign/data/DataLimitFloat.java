/*
 * Holds one float limit set, a type code with lower, upper and extreme lower and upper bounds, and
 * moves it through an Android Parcel. The Parcel constructor and writeToParcel read and write the
 * five fields in the same fixed order. The copy constructor duplicates all five values, so the
 * copy can be changed without touching the source.
 */
package com.branoro.vitalsign.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DataLimitFloat implements Parcelable {
    public int type;
    public float lower;
    public float upper;
    public float extremeLower;
    public float extremeUpper;

    /**
     * Construction function.
     */
    public DataLimitFloat()
    {

    }

    /**
     * Construction function.
     * @param l Lower limit.
     * @param u        Upper limit.
     * @param exL Extreme lower limit.
     * @param exU Extreme upper limit.
     */
    public DataLimitFloat(float l, float u, float exL, float exU)
    {
        // type keeps its default 0 here; only the copy and Parcel constructors set it.
        lower        = l;
        upper        = u;
        extremeLower = exL;
        extremeUpper = exU;
    }

    /**
     * Construction function.
     * @param other For deep copy.
     */
    public DataLimitFloat(DataLimitFloat other)
    {
        type         = other.type;
        lower        = other.lower;
        upper        = other.upper;
        extremeLower = other.extremeLower;
        extremeUpper = other.extremeUpper;
    }

    /**
     * Reads type, lower, upper, extremeLower, extremeUpper, the exact order writeToParcel writes
     * them; changing one side alone shifts every later field.
     */
    protected DataLimitFloat(Parcel in) {
        type = in.readInt();
        lower = in.readFloat();
        upper = in.readFloat();
        extremeLower = in.readFloat();
        extremeUpper = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeFloat(lower);
        dest.writeFloat(upper);
        dest.writeFloat(extremeLower);
        dest.writeFloat(extremeUpper);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<DataLimitFloat> CREATOR = new Creator<DataLimitFloat>() {
        @Override
        public DataLimitFloat createFromParcel(Parcel in) {
            return new DataLimitFloat(in);
        }

        @Override
        public DataLimitFloat[] newArray(int size) {
            return new DataLimitFloat[size];
        }
    };
}
