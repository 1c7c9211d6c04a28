/*
 * Integer status codes for registration panels. STATIC_REG_ADMIT and DYNAMIC_REG_ADMIT are both 1,
 * so a status value alone cannot tell them apart.
 */
package com.branoro.vitalsign.register;

public class RegPanelStatus {

    //静态挂号入院
    public static final int STATIC_REG_ADMIT = 1;

    // 动态挂号入院  包括：实时数据、趋势数据(green)ITEM_0
    public static final int DYNAMIC_REG_ADMIT = 1;
    //动态挂号退院
    public static final int DYNAMIC_REG_DISCHARGE = 2;

    // 动态挂号TMP  包括：实时数据、趋势数据(yellow)ITEM_1
    public static final int DYNAMIC_REG_TMP = 3;



    //static reg
    public static final int STATIC_REG_DISCHARGE = 4;


}
