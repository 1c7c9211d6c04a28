/*
 * Integer codes for registration events and actions, plus two wave associate and dissociate
 * message IDs. All are compile-time constants, so their values are compiled into callers.
 */
package com.branoro.vitalsign.data;

/**
 * @summary: 操作回應
 */
public final class RegisterConst {
	// REGISTRATION EVENT
	public final static	int					REGISTER_TYPE_LOAD						= 0x0000;
	public final static	int					REGISTER_TYPE_CANCEL					= 0x0001;
	public final static	int					REGISTER_TYPE_CONFIRM					= 0x0002;
	public final static	int					REGISTER_TYPE_COMPLETE					= 0x0003;
	public final static	int					REGISTER_TYPE_FAILED					= 0x0004;
	public final static	int					REGISTER_TYPE_RETRY						= 0x0005;
	public final static	int					REGISTER_TYPE_ABORT						= 0x0006;
	/**
	 * Event codes skip from 6 to 10, so 7 through 9 match no event here.
	 */
	public final static	int					REGISTER_TYPE_TRANSIENT					= 0x000a;
	public final static	int					REGISTER_TYPE_NO_CONFIRM				= 0x000b;

	// REGISTRATION ACTION
	public final static	int					REGISTER_ACT_ADMIT						= 0x0000;
	/**
	 * Action codes run 0 through 11 and overlap every event code, so a value only has meaning
	 * together with the group it came from.
	 */
	public final static	int					REGISTER_ACT_DISCHARGE					= 0x0001;
	public final static	int					REGISTER_ACT_SHIFT						= 0x0002;
	public final static	int					REGISTER_ACT_REPLACE_DEV				= 0x0003;
	public final static	int					REGISTER_ACT_RETRIEVE					= 0x0004;
	public final static	int					REGISTER_ACT_UPDATE_PATIENT				= 0x0005;
	public final static	int					REGISTER_ACT_NSCALL_RELEASE				= 0x0006;
	public final static	int					REGISTER_ACT_TREND						= 0x0007;
	public final static	int					REGISTER_ACT_SWAP_PANEL					= 0x0008;
	public final static	int					REGISTER_ACT_ACQUIRE_RT_WAVE			= 0x0009;
	public final static	int					REGISTER_ACT_WAVE_LINK					= 0x000a;
	public final static	int					REGISTER_ACT_WAVE_DUMP					= 0x000b;
	
	/**
	 * These two IDs, 20 and 21, lie outside both code ranges above.
	 */
	public final static	int					WM_REGIST_WAVE_ASSOCIATE_EVENT			= 20;
	public final static	int					WM_REGIST_WAVE_DISSOCIATE_EVENT			= 21;
}
