package com.branoro.vitalguarddroid.setting;

/**
 * Preference key strings shared by the settings pages. Stored data is tied to these strings, not
 * to the field names.
 */
public class PrefKey {
    // Central Monitor Settings
    public static String CENT_ENABLE = "central_monitor_enabled";
    public static String CENT_IP = "central_monitor_ip_address";
    public static String CENT_SIG_PORT = "central_monitor_signal_port";
    public static String CENT_CMD_PORT = "central_monitor_command_port";
    // Registration Settings
    public static String REG_AUTO_SYNC = "registration_auto_sync";  // boolean of switch
    // File Storage Settings
    public static String FILE_STORE_ENABLE = "file_storage_enabled"; // boolean of switch
    public static String FILE_STORE_ROOT = "file_storage_root_path";
    // Cloud Settings
    public static String CLOUD_ENABLE = "cloud_enabled"; // boolean of switch
    /**
     * Read and written by CloudFrag, where CLOUD_ENABLE backs standAloneSwitch.
     */
    public static String CLOUD_UPLOAD_IP = "cloud_upload_ip";
    public static String CLOUD_SIG_PORT = "cloud_signal_port";
    public static String CLOUD_CMD_PORT = "cloud_command_port";
    // Bed overview (IndexActivity): the patient list feed
    public static String INDEX_URL = "index_server_url";
    // ECG Lead Settings
    public static String ECG_LEAD_MODE = "ecg_lead_mode"; // single or multiple
    // Signal Processing Settings
    public static String SIGNAL_PROC_FILTER = "signal_proc_filter";

    public static final String SIGNAL_PROC_HIGHPASS   = "highpass";
    public static final String SIGNAL_PROC_BASELINE   = "baseline";
    public static final String SIGNAL_PROC_POWERLINE  = "powerline";
    public static final String SIGNAL_PROC_LOWPASS    = "lowpass";
    public static final String SIGNAL_PROC_NOTCH      = "notch";
}
