/*
 * Immutable snapshot of one patient's bedside readings, built once through the constructor and
 * read back through getters. No setter exists, so a changed reading needs a new object.
 * PatientVitalsParser creates these from JSON, and toString joins ward with bed, and the three
 * location IDs with each other, using underscores.
 */
package com.branoro.vitalsign.data;

public class PatientVitals {
    //vitals data
    private String ward;
    private String bed;
    //RID:register location ID(Room), NID:Nurse station ID, BID:bed ID, register unique ID：wardbed
    private int NID;
    private int RID;
    private int BID;

    private int op;
    private int hr;
    private int rr;
    private int severe;
    private double surfTp;
    private double earTp;
    private int bpSys;
    private int bpDia;
    private int spo2;
    private int warning;

    /**
     * Arguments are positional and many are int, so hr must come before op here even though the
     * fields declare op first; swapping two ints still compiles and silently mislabels readings.
     */
    public PatientVitals(String ward, String bed,int NID, int RID, int BID, int hr, int op, int rr, int severe, double surfTp, double earTp, int bpSys, int bpDia, int spo2, int warning) {
        this.bed = bed;
        this.hr = hr;
        this.op = op;
        this.rr = rr;
        this.severe = severe;
        this.surfTp = surfTp;
        this.earTp = earTp;
        this.bpSys = bpSys;
        this.bpDia = bpDia;
        this.spo2 = spo2;
        this.ward = ward;
        this.warning = warning;
        this.NID = NID;
        this.RID = RID;
        this.BID = BID;
    }

    public String getWard() {
        return ward;
    }

    public String getBed() { return bed; }

    public int getNID() { return NID; }

    public int getRID() { return RID; }

    public int getBID() { return BID; }

    public int getOp() {
        return op;
    }

    public int getWarning() {
        return warning;
    }

    public int getSevere() {
        return severe;
    }

    public int getHr() {
        return hr;
    }

    public int getRr() {
        return rr;
    }

    public double getSurfTp() {
        return surfTp;
    }

    public double getEarTp() {
        return earTp;
    }

    public int getBpSys() {
        return bpSys;
    }

    public int getBpDia() {
        return bpDia;
    }

    public int getSpo2() {
        return spo2;
    }

    @Override
    public String toString() {
        // With ward "5A", bed "07" and IDs 1, 2, 3 the text begins
        // PatientData{wardBed='5A_07',NRB=1_2_3, op=... with no space before NRB.
        return "PatientData{" + "wardBed=\'" + ward + "_" + bed + "\'," +
                "NRB=" + NID + "_" + RID + "_" + BID + ", " +
                "op=" + op + ", warning=" + warning + ", severe=" + severe + ", hr=" + hr + ", " +
                "rr=" + rr + ", surfTp=" + surfTp + ", earTp=" + earTp + ", " +
                "bpSys=" + bpSys + ", bpDia=" + bpDia + ", spo2=" + spo2 + '}';
    }
}
