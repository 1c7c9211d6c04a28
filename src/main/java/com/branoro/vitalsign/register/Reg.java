package com.branoro.vitalsign.register;

import com.branoro.vitalsign.data.DataLimitFloat;

import java.util.HashSet;
import java.util.Set;

//动态挂号/床旁挂号临时对象
public class  Reg {

    public String  nsName;
    public int NID;
    public int type;//0:挂号 1：取消挂号
    public int status;
    public String wardName;
    public String bedLabel;

    public String devSn;
    //0:单导，非0：多导，例如3, 5, or 12，同时这个值也是“AW + leadCount”通道的值（64,65,66...）
    public int leadCount;

    public int timeSlot;
    //低频,3次/20
    public int spike;

    //0：实时波，1：趋势数据
    public int mode;
    // 0-none,
    //1- 1second/frame
    //2- 2second/frame
    //3- 3second/frame
    //4- 4second/frame
    public int panel;
    public int leadSelect;
    /**
     * Nested objects start as fresh instances for each Reg, so they are non-null until reassigned.
     */
    public Patient patient = new Patient();

    public Set<DataLimitFloat> regLimits= new HashSet<>();

    /**
     * A lead value packs two fields: the last two decimal digits are the lead count and the rest
     * is the lead selection, so 312 gives leadCount 12 and leadSelect 3. Zero or a negative value
     * gives leadCount 1 and leadSelect 0.
     */
    public void setLead(int lead) {
        leadCount = lead > 0 ? lead % 100 : 1;
        leadSelect = lead > 0 ? lead / 100 : 0;
    }
    public DataLimitsParam limitsParam=new DataLimitsParam();
    public String ts;
}
