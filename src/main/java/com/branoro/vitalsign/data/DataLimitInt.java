/*
 * Holds one integer limit set, a type code with lower, upper and extreme lower and upper bounds,
 * and moves it through an Android Parcel. The Parcel constructor and writeToParcel read and write
 * the five fields in one fixed order. The copy constructor duplicates all five values into a
 * separate object.
 */
package com.branoro.vitalsign.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DataLimitInt implements Parcelable {
    public int type;
    public int lower;
    public int upper;
    public int extremeLower;
    public int extremeUpper;

    /**
     * Construction function.
     */
    public DataLimitInt()
    {

    }

    /**
     * Construction function.
     * @param l Lower limit.
     * @param u        Upper limit.
     * @param exL Extreme lower limit.
     * @param exU Extreme upper limit.
     */
    public DataLimitInt(int l, int u, int exL, int exU)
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
    public DataLimitInt(DataLimitInt other)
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
    protected DataLimitInt(Parcel in) {
        type = in.readInt();
        lower = in.readInt();
        upper = in.readInt();
        extremeLower = in.readInt();
        extremeUpper = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(lower);
        dest.writeInt(upper);
        dest.writeInt(extremeLower);
        dest.writeInt(extremeUpper);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<DataLimitInt> CREATOR = new Creator<DataLimitInt>() {
        @Override
        public DataLimitInt createFromParcel(Parcel in) {
            return new DataLimitInt(in);
        }

        @Override
        public DataLimitInt[] newArray(int size) {
            return new DataLimitInt[size];
        }
    };
}
