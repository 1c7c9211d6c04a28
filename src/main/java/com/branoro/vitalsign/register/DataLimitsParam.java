/*
 * Groups ten DataLimitParam settings, one for each field name such as hr, rr or bpSys.
 */
package com.branoro.vitalsign.register;

public class DataLimitsParam {
    /**
     * Gives every field its own instance, so no two fields share settings and all can be set
     * without null checks.
     */
    public DataLimitsParam() {
        hr = new DataLimitParam();
        rr = new DataLimitParam();
        surfTp = new DataLimitParam();
        earTp = new DataLimitParam();
        spo = new DataLimitParam();
        bpSys = new DataLimitParam();
        bpDia = new DataLimitParam();
        bpMean= new DataLimitParam();
        glc = new DataLimitParam();
        chol = new DataLimitParam();
    }

    public DataLimitParam hr;
    public DataLimitParam rr;
    public DataLimitParam surfTp;
    public DataLimitParam earTp;
    public DataLimitParam spo;
    public DataLimitParam bpSys;
    public DataLimitParam bpDia;
    public DataLimitParam bpMean;
    public DataLimitParam glc;
    public DataLimitParam chol;
}
