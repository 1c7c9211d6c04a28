/*
 * Integer IDs for system commands. The values are sparse: 0 to 7, 11, 51, 86 to 91 and 97 to 99.
 * No two are equal, so they can serve as switch case labels, though the fields are not declared in
 * numeric order.
 */
package com.branoro.vitalsign.data;

public class SysCmdID {
	public final static int SYS_CMD_HOME = 0;
	public final static int SYS_CMD_PRINT = 1;
	public final static int SYS_CMD_HELP = 2;
	public final static int SYS_CMD_AUTH = 3;
	public final static int SYS_CMD_ADMIN = 4;
	public final static int SYS_CMD_DATA_EXPORT = 5;
	public final static int SYS_CMD_HRV = 6;
	public final static int SYS_CMD_RTV = 7;
	public final static int SYS_CMD_GET_REPORT = 11;
	public final static int SYS_CMD_WAVE_EXPORT = 51;
	public final static int SYS_CMD_WIN_RESTORE = 97;
	public final static int SYS_CMD_HIDE = 98;
	public final static int SYS_CMD_EXIT = 99;
	public final static int SYS_CMD_HIS_LINK = 86;
	public final static int SYS_CMD_ANT_LINK = 87;
	public final static int SYS_CMD_FLE_FRAG = 88;
	public final static int SYS_CMD_BEDSIDE_MODE = 89;
	public final static int SYS_CMD_WS_STATUS = 90;
	public final static int SYS_CMD_SHOW_STORAGE_PATH = 91;
}
