/*
 * A panel registration record that can travel between Android components as a Parcelable and can
 * be deep-copied. The parcel constructor and writeToParcel must list the fields in exactly the
 * same order, because the parcel has no field names. The nested patient, limits, sensor and
 * ward-bed objects travel as nested parcelables.
 */
package com.branoro.vitalsign.register;

import android.os.Parcel;
import android.os.Parcelable;

import com.branoro.vitalsign.data.DataLimits;

public class RegPanel implements Parcelable {

    public int panelID;
    public String panelUID;
    public String regUID;
    public String visitNo;
    public Patient patient= new Patient();
    public DataLimits dataLimits= new DataLimits();
    public Sensor sensor= new Sensor();
    public WardBed wardBed= new WardBed();
    public boolean inUse;
    public int status;
    public int slotType;
    public int siteID;
    public String regTime;
    /**
     * Stored as an int even though the field comment speaks of true or false.
     */
    public int audioState;   // true,false "1","0"
    public int regType;
    public int waveNo;
    public int prePanelID;
    public int panelMode;

    public RegPanel(){

    }

    /**
     * Reads fields in the exact order writeToParcel writes them. A new field must go at the same
     * position in both methods, or every later field reads the wrong bytes.
     */
    protected RegPanel(Parcel in) {
        panelID = in.readInt();
        panelUID = in.readString();
        regUID = in.readString();
        visitNo = in.readString();
        patient = in.readParcelable(Patient.class.getClassLoader());
        dataLimits = in.readParcelable(DataLimits.class.getClassLoader());
        sensor = in.readParcelable(Sensor.class.getClassLoader());
        wardBed = in.readParcelable(WardBed.class.getClassLoader());
        // The boolean travels as one byte, and any non-zero byte reads back as true.
        inUse = in.readByte() != 0;
        status = in.readInt();
        slotType = in.readInt();
        siteID = in.readInt();
        regTime = in.readString();
        audioState = in.readInt();
        regType = in.readInt();
        waveNo = in.readInt();
        prePanelID = in.readInt();
        panelMode = in.readInt();
    }

    /**
     * Primitives and immutable strings are copied directly. The nested objects are rebuilt through
     * their own copy constructors, so edits to the copy's patient, limits, sensor or ward bed do
     * not reach c.
     */
    public RegPanel(RegPanel c){
        this.panelID=c.panelID;
        this.inUse=c.inUse;
        this.status=c.status;
        this.slotType=c.slotType;
        this.siteID=c.siteID;
        this.audioState=c.audioState;
        this.regType=c.regType;
        this.waveNo=c.waveNo;
        this.prePanelID=c.prePanelID;
        this.panelMode=c.panelMode;

        this.panelUID=c.panelUID;
        this.regUID=c.regUID;
        this.visitNo=c.visitNo;
        this.regTime=c.regTime;

        this.patient=new Patient(c.patient);
        this.dataLimits=new DataLimits(c.dataLimits);
        this.sensor=new Sensor(c.sensor);
        this.wardBed=new WardBed(c.wardBed);
    }

    /**
     * The Android parcel framework uses this to rebuild single objects and arrays.
     */
    public static final Creator<RegPanel> CREATOR = new Creator<RegPanel>() {
        @Override
        public RegPanel createFromParcel(Parcel in) {
            return new RegPanel(in);
        }

        @Override
        public RegPanel[] newArray(int size) {
            return new RegPanel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(panelID);
        dest.writeString(panelUID);
        dest.writeString(regUID);
        dest.writeString(visitNo);
        dest.writeParcelable(patient, flags);
        dest.writeParcelable(dataLimits, flags);
        dest.writeParcelable(sensor, flags);
        dest.writeParcelable(wardBed, flags);
        // Written as 1 or 0 to match the byte read in the parcel constructor.
        dest.writeByte((byte) (inUse ? 1 : 0));
        dest.writeInt(status);
        dest.writeInt(slotType);
        dest.writeInt(siteID);
        dest.writeString(regTime);
        dest.writeInt(audioState);
        dest.writeInt(regType);
        dest.writeInt(waveNo);
        dest.writeInt(prePanelID);
        dest.writeInt(panelMode);
    }
}
