/*
 * Groups all parameter sections into one object; the constructor creates every section, so a fresh
 * instance has no null section.
 */
package com.branoro.vitalsign.sys;

public class SysParameter {
	public final String LATEST_VERSION = "1.2.3.0";
	public VarParam Variable;
	public SysControlParam Control;
	public PrintParam Print;
	public DataSourceParam DataSource;
	public SignalDisplayParam Display;
	public DataFileParam DataFile;
	public DatabaseSetting DataBase;
	public SignalProcessParam SignalProcess;
	public InstallationParam Install;
		
	/**
	 * Managers fill these section objects in place after construction.
	 */
	public SysParameter() {
		this.Variable = new VarParam();
		this.Control = new SysControlParam();
		this.Print = new PrintParam();
		this.DataSource = new DataSourceParam();
		this.Display = new SignalDisplayParam();
		this.DataFile = new DataFileParam();
		this.DataBase = new DatabaseSetting();
		this.SignalProcess = new SignalProcessParam();
		this.Install = new InstallationParam();
	}
}
