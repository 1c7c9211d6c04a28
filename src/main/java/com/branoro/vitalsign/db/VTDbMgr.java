/*
 * Keeps the monitor's SQLite registry of network stations, antennas, wards, beds, panels,
 * patients, registrations and alarm limits, and turns its rows into the app's data objects. open()
 * must run before any other call, because every query goes through the database handle that open()
 * sets. Reads build joined SQL, walk the cursor once, copy columns into new objects and close the
 * cursor. Writes either bind values into raw SQL or use ContentValues. getRegPanels works with
 * getRegLimits and the static default limits to give each panel its alarm limits.
 */
package com.branoro.vitalsign.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.branoro.vitalsign.data.DataLimits;
import com.branoro.vitalsign.data.NStation;
import com.branoro.vitalsign.data.VitalType;
import com.branoro.vitalsign.register.Ant;
import com.branoro.vitalsign.register.AntLocation;
import com.branoro.vitalsign.register.AntNet;
import com.branoro.vitalsign.register.Bed;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class VTDbMgr {
    
    private static final String TAG = "VTDbMgr";
    /**
     * Default limits shared by every instance. getRegPanels gives this same object to each panel
     * that has no limits of its own, so changing its fields changes them for all those panels.
     */
    private static DataLimits _xmlLimits = new DataLimits();

    /**
     * Stays null until open() runs, so calling any query method before open() throws a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context;

    public VTDbMgr(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * createDataBase runs before getWritableDatabase so the database file exists when the helper
     * opens it. An IOException is rethrown as an Error, so a failed setup stops the caller instead
     * of leaving the database handle null.
     */
    public void open() throws SQLException {
        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            throw new Error("Unable to create database", e);
        }
        this.database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes only the helper. The database field keeps its old reference, so open() must be called
     * again before the next query.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Registers a patient on a panel in three dependent steps: retire the panel's current
     * registration, make sure the patient row exists, then insert the new registration by looking
     * up the bed, panel and patient. Each step catches its own exception, and the method returns
     * early when it cannot read a row id.
     */
    public void addReg(int panelID, String wardName, String bedLabel, String regTime, String patnID,
            String patnName, String birthdate, int gender, String visitNo,
            int panelMode, int leadCount, int leadSelect, int leadOrder, int spike) {

        String sDate1 = birthdate;
        // Only an 8-digit birthdate is rewritten. For example "19800115" becomes "1980/01/15". Any
        // other text is stored as given.
        Pattern dtFormat = Pattern.compile("^(\\d{8})$");
        if (dtFormat.matcher(sDate1).matches()) {
            String _format = "yyyyMMdd";
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // into a later date instead of throwing.
            SimpleDateFormat formatter = new SimpleDateFormat(_format, Locale.getDefault());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            try {
                Date date = formatter.parse(sDate1);
                if (date != null) {
                    sDate1 = simpleDateFormat.format(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        dtFormat = Pattern.compile("^(\\d{14})$");

        StringBuilder sqlStrB = new StringBuilder();
        // Any registration with status 1 on this panel becomes status 2, so the new registration
        // inserted in step 3 is the only active one that getRegPanels and getWardGroups join on.
        sqlStrB.append("UPDATE reg SET status=2 WHERE status=1 AND panel=(SELECT uid FROM panel WHERE id=?)");
        // Step 1: Update reg table - set old records of this panel to status=2
        long insertUID = -1;
        try {
            database.execSQL(sqlStrB.toString(), new Object[]{panelID});
            Cursor cur = database.rawQuery("SELECT last_insert_rowid()", null);
            if (cur != null && cur.moveToFirst()) {
                insertUID = cur.getLong(0);
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // insertUID stays -1 when the statement threw or the cursor had no row, and the method
        // then skips the patient and registration inserts.
        if (insertUID < 0) return;

        // Step 2: Insert or ignore into patient table using INSERT OR IGNORE
        Log.v(TAG, "step4");
        sqlStrB.setLength(0); // Clear the StringBuilder
        sqlStrB.append("INSERT OR IGNORE INTO patient(uid,nstation,id,name,birthdate,gender,cr,status)");
        // Adds one patient row for each active network station. The uid is 32 lowercase hex
        // characters built from 16 random bytes. The patient's cr column holds regTime and status
        // is set to 1.
        sqlStrB.append("SELECT lower(hex(randomblob(16))),uid,?,?,?,?,?,1");
        sqlStrB.append(" FROM nstation WHERE status=1");
        insertUID = -1;
        try {
            // Bind order follows the placeholders: id, name, birthdate, gender, cr. OR IGNORE
            // skips a row that breaks a unique constraint instead of failing, so registering a
            // patient who is already stored does not stop the method.
            database.execSQL(sqlStrB.toString(), new Object[]{patnID, patnName, sDate1, gender, regTime});
            Cursor cur = database.rawQuery("SELECT last_insert_rowid()", null);
            if (cur != null && cur.moveToFirst()) {
                insertUID = cur.getLong(0);
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (insertUID < 0) return;

        // Step 3: Insert into reg table using SELECT strategy
        sqlStrB.setLength(0); // Clear the StringBuilder
        sqlStrB.append("INSERT INTO reg(uid,panel,nstation,ant,ward,bed,bed0,devSn,patient,visitNo,mode,lead,leadselect,leadorder,spike,site,cr,status,nid,rid,bid)");
        // Each new registration gets a random hex uid. bed and bed0 both take the matched bed's
        // uid, devSn is the literal text 'devSn', site is 0 and status is 1. nid, rid and bid copy
        // the station, antenna and bed numbers, which getWardGroups joins on.
        sqlStrB.append("SELECT lower(hex(randomblob(16))),p.uid,n.uid,a.uid,w.uid,b.uid,b.uid,'devSn',t.uid,?,?,?,?,?,?,0,?,1,n.id,a.id,b.id");
        sqlStrB.append(" FROM bed b");
        sqlStrB.append(" JOIN ant a ON a.uid=b.ant");
        sqlStrB.append(" JOIN ward w ON w.uid=b.ward");
        sqlStrB.append(" JOIN nstation n ON n.uid=w.nstation");
        sqlStrB.append(",panel p");
        sqlStrB.append(",patient t");
        // The bed is found by its name column. It must equal the trimmed ward name followed by the
        // trimmed bed label, so ward " 5A " and bed "12" look for "5A12". If no bed, panel or
        // patient matches, the SELECT returns no rows and nothing is inserted, with no error.
        sqlStrB.append(" WHERE b.Name=?");
        sqlStrB.append(" AND p.id=?");
        sqlStrB.append(" AND t.id=?");
        sqlStrB.append(" AND t.nstation=n.uid");

        if (insertUID < 0) return;

        try {
            // These arguments must match the placeholder order: the seven values in the SELECT
            // list come first, then the bed name, panel id and patient id from the WHERE clause.
            database.execSQL(sqlStrB.toString(), new Object[]{
                visitNo, panelMode, leadCount, leadSelect, leadOrder, spike, regTime, 
                wardName.trim() + bedLabel.trim(), panelID, patnID
            });
            
            Cursor cur = database.rawQuery("SELECT last_insert_rowid()", null);
            if (cur != null && cur.moveToFirst()) {
                long newRegUID = cur.getLong(0);
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists active antennas ordered by their numeric id, each joined to its network station. The
     * LEFT JOIN on loc lets an antenna without a location still appear, with null location fields.
     */
    public List<Ant> getAnts() {
        List<Ant> ants = new ArrayList<>();
        
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT a.uid,a.id`RID`,a.Name`name`,a.nstation,a.rf`channel`,a.ip,a.port");
        sb.append(",n.id`NID`");
        sb.append(",l.uid`locationUID`,l.Name`location`,l.display`display`");
        sb.append(" FROM ant a");
        sb.append(" JOIN nstation n ON n.uid=a.nstation");
        sb.append(" LEFT JOIN loc l ON l.uid=a.loc");
        sb.append(" WHERE a.status = 1");
        sb.append(" ORDER BY a.id");

        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Ant _ant = new Ant();

                _ant.NStationUID = cursor.getString(cursor.getColumnIndexOrThrow("nstation"));
                _ant.NID = cursor.getInt(cursor.getColumnIndexOrThrow("NID"));
                _ant.antUID = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
                _ant.RID = cursor.getInt(cursor.getColumnIndexOrThrow("RID"));
                _ant.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                
                // Set AntNet information
                _ant.net = new AntNet();
                // The stored ip is trimmed of surrounding whitespace before it is kept.
                _ant.net.ip = cursor.getString(cursor.getColumnIndexOrThrow("ip")).trim();
                _ant.net.port = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
                
                // Set AntRf information
                _ant.rf.channel = cursor.getInt(cursor.getColumnIndexOrThrow("channel"));
                
                // Set AntLocation information
                _ant.location = new AntLocation();
                _ant.location.LocationUID = cursor.getString(cursor.getColumnIndexOrThrow("locationUID"));
                _ant.location.LocationName = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                _ant.location.Display = cursor.getString(cursor.getColumnIndexOrThrow("display"));
                
                ants.add(_ant);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return ants;
    }

    /**
     * Builds one WardGroup per ward, each holding a RegPanel for every bed in that ward. A bed
     * counts as in use when an active registration matches its station, antenna and bed numbers.
     * panelId is 0 when no registration or panel matches.
     */
    public List<WardGroup> getWardGroups() {
        List<WardGroup> wardGroups = new ArrayList<>();
        WardGroup grp = null;

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT b.uid,n.id`NID`,a.id`RID`,b.id`BID`,w.Name`wardName`,b.label`bedLabel`,r.uid`reg`,IFNULL(p.id,0)`panelId`");
        sb.append(" FROM bed b");
        sb.append(" JOIN ward w on w.uid=b.ward");
        sb.append(" JOIN ant a on a.uid=b.ant");
        sb.append(" JOIN nstation n ON n.uid=w.nstation");
        sb.append(" LEFT JOIN reg r ON r.nid=n.id AND r.rid=a.id AND r.bid=b.id AND r.status=1");
        sb.append(" LEFT JOIN panel p ON p.uid = r.panel");
        // Rows arrive sorted by ward name. The loop depends on this, because it starts a new group
        // only when the name differs from the previous row's name.
        sb.append(" ORDER BY wardName,bedLabel");

        String _wardName = "";
        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String wardName = cursor.getString(cursor.getColumnIndexOrThrow("wardName"));
                // Compares with the previous row's ward name. Without the ORDER BY, rows of one
                // ward could be split across several groups.
                if (!_wardName.equals(wardName)) {
                    grp = new WardGroup();
                    grp.ward.Name = wardName;
                    wardGroups.add(grp);
                }
                _wardName = wardName;

                RegPanel panel = new RegPanel();
                panel.regUID = cursor.getString(cursor.getColumnIndexOrThrow("reg"));
                // A registration uid that is null or empty marks the bed as free.
                panel.inUse = (panel.regUID != null && !panel.regUID.isEmpty());
                panel.panelID = cursor.getInt(cursor.getColumnIndexOrThrow("panelId"));
                
                // Set sensor information
                panel.sensor.NID = cursor.getInt(cursor.getColumnIndexOrThrow("NID"));
                panel.sensor.RID = cursor.getInt(cursor.getColumnIndexOrThrow("RID"));
                panel.sensor.BID = cursor.getInt(cursor.getColumnIndexOrThrow("BID"));
                
                // Set wardBed information
                panel.wardBed.WardName = wardName;
                panel.wardBed.BedLabel = cursor.getString(cursor.getColumnIndexOrThrow("bedLabel"));

                grp.beds.add(panel);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return wardGroups;
    }

    /**
     * Returns every bed with its antenna id, label and ward name, in no set order. All beds get
     * the same station number, taken from the first active network station, or -1 when none is
     * active.
     */
    public List<Bed> getBeds() {
        List<Bed> beds = new ArrayList<>();

        // Get NStation ID
        int nstationID = -1;
        Cursor curNS = database.rawQuery(GET_NID_STRING, null);
        if (curNS != null && curNS.moveToFirst()) {
            nstationID = curNS.getInt(curNS.getColumnIndexOrThrow("id"));
        }
        if (curNS != null) {
            curNS.close();
        }

        // Get beds with their ward and antenna
        StringBuilder sqlStrB = new StringBuilder();
        sqlStrB.append("SELECT b.id,a.id`ant`,b.label`bedLabel`,w.Name`wardName`");
        sqlStrB.append(" FROM bed b");
        sqlStrB.append(" JOIN ward w ON w.uid=b.ward");
        sqlStrB.append(" JOIN ant a ON a.uid=b.ant");
        
        Cursor cursor = database.rawQuery(sqlStrB.toString(), null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bed bed = new Bed();
                bed.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                bed.AntID = cursor.getInt(cursor.getColumnIndexOrThrow("ant"));
                bed.Label = cursor.getString(cursor.getColumnIndexOrThrow("bedLabel"));
                bed.WardName = cursor.getString(cursor.getColumnIndexOrThrow("wardName"));
                bed.NID = nstationID;

                beds.add(bed);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return beds;
    }

    /**
     * Lists every panel with status 0 or 1. Each panel is LEFT JOINed to its active registration,
     * so panels without one still appear with default values. Each panel gets its registration's
     * own limits when getRegLimits has an entry for that registration uid, and the shared default
     * limits otherwise.
     */
    public List<RegPanel> getRegPanels() {
        // get User setting Limits (by reg key).
        Map<String, DataLimits> regLimits = getRegLimits();

        // default Data Limits
        DataLimits defaultLimit = _xmlLimits;
        
        List<RegPanel> panelList = new ArrayList<>();
        
        StringBuilder sqlStrB = new StringBuilder();
        sqlStrB.append("SELECT p.id`panelID`,p.status`statusP`,");
        // For a panel with no active registration, the IFNULL defaults give NID, RID and BID -1,
        // status 0, gender 1, mode 1, lead 1, leadselect -1 and spike 0, while the text columns
        // stay null.
        sqlStrB.append("IFNULL(x.NID,-1)`NID`,");
        sqlStrB.append("IFNULL(x.RID,-1)`RID`,");
        sqlStrB.append("IFNULL(x.BID,-1)`BID`,");
        sqlStrB.append("IFNULL(x.status,0)`status`,");
        sqlStrB.append(" x.reg,x.panel,x.visitNo,x.regTime,x.ward,x.NsUID,x.bed,x.patnUID,x.patnName,x.patn,x.devSn,x.birthdate,IFNULL(x.gender,1)`gender`,IFNULL(x.mode,1)`mode`,IFNULL(x.lead,1)`lead`,IFNULL(x.leadselect,-1)`leadselect`,IFNULL(x.spike,0)`spike`");
        sqlStrB.append(" FROM panel p");
        sqlStrB.append(" LEFT JOIN");
        sqlStrB.append("(SELECT r.uid`reg`,r.visitNo`visitNo`,r.panel,r.cr`regTime`,r.status`status`,r.devSn,w.Name`ward`,n.id`NID`,n.uid`NsUID`,a.id`RID`");
        sqlStrB.append(",b.id`BID`,b.label`bed`,t.uid`patnUID`,t.Name`patnName`,t.id`patn`,t.birthdate,t.gender,r.mode`mode`,r.lead`lead`,r.leadselect`leadselect`, r.spike`spike`");
        sqlStrB.append(" FROM reg r");
        sqlStrB.append(" JOIN bed b ON b.uid=r.bed");
        sqlStrB.append(" JOIN ward w ON w.uid=b.ward");
        sqlStrB.append(" JOIN ant a ON a.uid=r.ant");
        sqlStrB.append(" JOIN nstation n ON n.uid=r.nstation");
        sqlStrB.append(" LEFT JOIN patient t ON t.uid=r.patient");
        sqlStrB.append(" WHERE r.status=1");
        // The inner query keeps only registrations with status 1, so a registration retired by
        // addReg step 1 no longer attaches to its panel.
        sqlStrB.append(")x ON x.panel=p.uid WHERE p.status IN(0,1)");
        
        Cursor cursor = database.rawQuery(sqlStrB.toString(), null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                RegPanel _panel = new RegPanel();
                
                _panel.regUID = cursor.getString(cursor.getColumnIndexOrThrow("reg"));
                _panel.panelID = cursor.getInt(cursor.getColumnIndexOrThrow("panelID"));
                _panel.panelMode = cursor.getInt(cursor.getColumnIndexOrThrow("mode"));
                
                // SensorData information
                _panel.sensor.NID = cursor.getInt(cursor.getColumnIndexOrThrow("NID"));
                _panel.sensor.RID = cursor.getInt(cursor.getColumnIndexOrThrow("RID"));
                _panel.sensor.BID = cursor.getInt(cursor.getColumnIndexOrThrow("BID"));
                _panel.sensor.BstSN = cursor.getString(cursor.getColumnIndexOrThrow("devSn"));
                
                // Lead processing (lead%100 and leadselect)
                short lead = cursor.getShort(cursor.getColumnIndexOrThrow("lead"));
                // Only the last two decimal digits of lead are kept. A stored lead of 312 gives a
                // lead count of 12, and the default of 1 gives 1.
                _panel.sensor.leadCount = (short) (lead % 100);
                _panel.sensor.leadSelect = cursor.getShort(cursor.getColumnIndexOrThrow("leadselect"));
                _panel.sensor.option = cursor.getShort(cursor.getColumnIndexOrThrow("spike"));
                
                _panel.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                // inUse uses the same rule as getWardGroups: a non-empty registration uid.
                _panel.inUse = (_panel.regUID != null && !_panel.regUID.isEmpty());
                
                // Patient information
                _panel.patient.ID = cursor.getString(cursor.getColumnIndexOrThrow("patn"));
                _panel.patient.Name = cursor.getString(cursor.getColumnIndexOrThrow("patnName"));
                _panel.patient.UID = cursor.getString(cursor.getColumnIndexOrThrow("patnUID"));
                
                // WardBed information
                _panel.wardBed.BedLabel = cursor.getString(cursor.getColumnIndexOrThrow("bed"));
                _panel.wardBed.WardName = cursor.getString(cursor.getColumnIndexOrThrow("ward"));
                _panel.wardBed.NStationUID = cursor.getString(cursor.getColumnIndexOrThrow("NsUID"));
                
                // Other information
                _panel.visitNo = cursor.getString(cursor.getColumnIndexOrThrow("visitNo"));
                _panel.audioState = 0;
                // Every panel starts with the shared default object. In-use panels switch to their
                // own limits below when getRegLimits has an entry for them.
                _panel.dataLimits = defaultLimit;

                if (_panel.inUse) {
                    _panel.regTime = "20250606123456";
                    // Use the registration's own limits if any
                    if (regLimits.containsKey(_panel.regUID)) {
                        _panel.dataLimits = regLimits.get(_panel.regUID);
                    }
                }

                panelList.add(_panel);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return panelList;
    }
    
    /**
     * Builds limits from the rows whose reg is null, meaning rows not tied to a registration,
     * starting from a new DataLimits. Rows whose type matches no case are ignored. When two rows
     * have the same type, the later one wins.
     */
    public DataLimits getDefaultLimits() {
        DataLimits limit = new DataLimits();
        
        StringBuilder sqlStrB = new StringBuilder();
        sqlStrB.append("SELECT uid,reg,type,level,hi,lo");
        sqlStrB.append(" FROM `limit`");
        sqlStrB.append(" WHERE reg IS NULL");

        Cursor cursor = database.rawQuery(sqlStrB.toString(), null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                switch (type) {
                    case VitalType.HR:
                        limit.hr.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        limit.hr.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.RR:
                        limit.rr.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        limit.rr.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.SurfTp:
                        // Temperature limits are read as floats. The other vital types are read as
                        // ints, so their fractional parts are dropped.
                        limit.surfTp.lower = cursor.getFloat(cursor.getColumnIndexOrThrow("lo"));
                        limit.surfTp.upper = cursor.getFloat(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.EarTp:
                        limit.earTp.lower = cursor.getFloat(cursor.getColumnIndexOrThrow("lo"));
                        limit.earTp.upper = cursor.getFloat(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.BPSys:
                        limit.bpSys.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        limit.bpSys.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.BPDia:
                        limit.bpDia.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        limit.bpDia.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.BPMean:
                        limit.bpMean.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        limit.bpMean.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.SpO2:
                        limit.spo.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        limit.spo.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.Glucose:
                        limit.glc.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        limit.glc.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return limit;
    }

    /**
     * Builds a map from registration uid to that registration's limits, using only active rows
     * that name a registration. Each registration starts from a new DataLimits made from the
     * shared defaults, and its rows then overwrite the matching vital types.
     */
    public Map<String, DataLimits> getRegLimits() {
        DataLimits defaultLimit = _xmlLimits;
        Map<String, DataLimits> rkLimits = new HashMap<>();

        StringBuilder sqlStrB = new StringBuilder();
        sqlStrB.append("SELECT uid,reg,type,level,hi,lo");
        sqlStrB.append(" FROM `limit`");
        sqlStrB.append(" WHERE reg IS NOT NULL and status=1");
        // Sorting by reg keeps all rows of one registration together. The loop relies on this: it
        // starts a new limits object only when the reg value changes, so reg A rows for HR and
        // SpO2 both update the same object.
        sqlStrB.append(" ORDER BY reg,type ASC");

        DataLimits _currRkLimits = defaultLimit;
        Cursor cursor = database.rawQuery(sqlStrB.toString(), null);
        if (cursor != null && cursor.moveToFirst()) {
            String preMacAddr = "";
            do {
                String currMacAddr = cursor.getString(cursor.getColumnIndexOrThrow("reg"));
                if (!preMacAddr.equals(currMacAddr)) {
                    // A new object is created for each registration, so each registration's
                    // overrides stay separate from the others and from the default object.
                    _currRkLimits = new DataLimits(defaultLimit);

                    // add an entry for a reg not yet in the map
                    if (!rkLimits.containsKey(currMacAddr)) {
                        rkLimits.put(currMacAddr, _currRkLimits);
                    }

                    preMacAddr = currMacAddr;
                }

                int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                switch (type) {
                    case VitalType.HR:
                        _currRkLimits.hr.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.hr.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.RR:
                        _currRkLimits.rr.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.rr.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.SurfTp:
                        _currRkLimits.surfTp.lower = cursor.getFloat(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.surfTp.upper = cursor.getFloat(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.EarTp:
                        _currRkLimits.earTp.lower = cursor.getFloat(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.earTp.upper = cursor.getFloat(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.BPSys:
                        _currRkLimits.bpSys.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.bpSys.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.BPDia:
                        _currRkLimits.bpDia.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.bpDia.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.BPMean:
                        _currRkLimits.bpMean.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.bpMean.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.SpO2:
                        _currRkLimits.spo.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.spo.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                    case VitalType.Glucose:
                        _currRkLimits.glc.lower = cursor.getInt(cursor.getColumnIndexOrThrow("lo"));
                        _currRkLimits.glc.upper = cursor.getInt(cursor.getColumnIndexOrThrow("hi"));
                        break;
                }

                // The entry already holds this same object, so the replace does not change which
                // object is stored under this uid.
                if (rkLimits.containsKey(currMacAddr)) {
                    rkLimits.replace(currMacAddr, _currRkLimits);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return rkLimits;
    }

    /**
     * Changes an antenna's status and stamps up with the local time. It returns the number of rows
     * updated, which is 0 for an unknown uid.
     */
    public int updateAntStatus(String uid, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("up", getCurrentTimestamp());
        
        return database.update("ant", values, "uid = ?", new String[]{uid});
    }

    public int updateAntIpPort(String uid, String ip, Integer port) {
        ContentValues values = new ContentValues();
        values.put("ip", ip);
        values.put("port", port);
        values.put("up", getCurrentTimestamp());
        
        return database.update("ant", values, "uid = ?", new String[]{uid});
    }

    /**
     * Changes the antenna's numeric id. Beds still point to it by uid, but getWardGroups matches
     * registrations on nid, rid and bid, so registrations made under the old id stop matching.
     */
    public int updateAntRID(String uid, int newRID) {
    	ContentValues values = new ContentValues();
    	values.put("id", newRID);
    	values.put("up", getCurrentTimestamp());
    	
    	return database.update("ant", values, "uid = ?", new String[]{uid});
    }

    public int updateAntRF(String uid, int channel) {
    	ContentValues values = new ContentValues();
    	values.put("rf", channel);
    	values.put("up", getCurrentTimestamp());
    	
    	return database.update("ant", values, "uid = ?", new String[]{uid});
    }

    /**
     * Adds an active antenna with no location. Its uid is a dashed random UUID string, and its
     * name is "ANT-" followed by the id, for example "ANT-7". It returns 1 when execSQL does not
     * throw and -1 when it does, so the result is not a row id.
     */
    public long insertAnt(int id, String ip, int port, int channel, String nstationUID) {
        try {
            // 生成UID
            String uid = java.util.UUID.randomUUID().toString();
            
            // 獲取當前時間
            String currentTime = getCurrentTimestamp();
            
            // 使用原始SQL插入
            String sql = "INSERT INTO ant (uid, id, nstation, name, descp, ip, port, " +
                "rf, cr, up, status, loc) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, NULL)";
            
            database.execSQL(sql, new Object[]{
                uid,                    // uid
                id,                    // id (RID)
                nstationUID,          // nstation UID
                "ANT-" + id,          // name (預設名稱)
                "",                   // descp (空描述)
                ip,                   // ip
                port,                 // port
                channel,              // rf (channel)
                currentTime,          // cr (創建時間)
                currentTime           // up (更新時間)
            });
            
            return 1; // 假設成功
        } catch (Exception e) {
            Log.e("VTDbMgr", "Error inserting ANT: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Adds an active bed linked to a ward and an antenna by their uids. addReg finds a bed by
     * comparing this name with the trimmed ward name followed by the trimmed bed label. It returns
     * 1 when no exception occurs and -1 on failure.
     */
    public long insertBed(String wardUID, String bedLabel, int bedID, String antUID, String name) {
        try {
            // 生成UID
            String uid = java.util.UUID.randomUUID().toString();
            
            // 使用原始SQL插入
            String sql = "INSERT INTO bed (uid, ward, label, id, ant, name, status) VALUES (?, ?, ?, ?, ?, ?, 1)";
            
            database.execSQL(sql, new Object[]{
                uid,        // uid
                wardUID,    // ward UID
                bedLabel,   // label
                bedID,      // id
                antUID,     // ant UID
                name        // name
            });
            
            return 1; // 假設成功
        } catch (Exception e) {
            Log.e("VTDbMgr", "Error inserting Bed: " + e.getMessage());
            return -1;
        }
    }

    public int deleteAnt(String uid) {
        return database.delete("ant", "uid = ?", new String[]{uid});
    }

    /**
     * The status is bound as text. SQLite compares it against the integer column using the
     * column's type affinity.
     */
    public int deleteAntsByStatus(int status) {
        return database.delete("ant", "status = ?", new String[]{String.valueOf(status)});
    }

    /**
     * A null where clause deletes every antenna row, whatever its status. It returns the number of
     * rows deleted.
     */
    public int deleteAllAnts() {
        return database.delete("ant", null, null);
    }

    /**
     * Finds the ward by name in a subquery. An unknown ward name gives NULL, which matches no bed,
     * so the method returns 0. An exception also returns 0.
     */
    public int deleteBed(String wardName, String bedLabel) {
        try {
            // 首先根據 wardName 獲取 wardUID，然後根據 label 刪除 bed
            String sql = "ward = (SELECT uid FROM ward WHERE Name = ?) AND label = ?";
            return database.delete("bed", sql, new String[]{wardName, bedLabel});
        } catch (Exception e) {
            Log.e("VTDbMgr", "Error deleting bed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Makes a new formatter on each call instead of sharing one, because SimpleDateFormat keeps
     * mutable state. The format is "yyyy-MM-dd HH:mm:ss" in local time.
     */
    private String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Counts antennas of every status. It returns 0 when the cursor has no row.
     */
    public int getAntCount() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM ant", null);
        int count = 0;
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Checks for a matching row of any status, unlike getAntUidByRid, which looks only at active
     * antennas.
     */
    public boolean isAntExists(String uid) {
        Cursor cursor = database.query("ant", new String[]{"uid"}, "uid = ?", new String[]{uid}, null, null, null);
        boolean exists = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Passes the cursor back to the caller without reading or closing it, so the caller must close
     * it.
     */
    public android.database.Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * Picks an active station with LIMIT 1 and no ORDER BY. When several stations are active,
     * SQLite decides which row comes first. getNStation and getFirstNStationUid use the same
     * filter.
     */
    String GET_NID_STRING = "SELECT id FROM nstation WHERE status=1 LIMIT 1";
    public String getFirstNStationUid() {
        String uid = null;
        android.database.Cursor cursor = database.rawQuery("SELECT uid FROM nstation WHERE status=1 LIMIT 1", null);
        if (cursor != null && cursor.moveToFirst()) {
            uid = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uid;
    }

    /**
     * Reads columns by position: 1 is id, 2 is ip and 3 is name, and the name is used for both
     * Name and Display. When no station is active, the NStation keeps the defaults it was created
     * with.
     */
    public NStation getNStation() {
        NStation _nstation = new NStation();
        android.database.Cursor cursor = database.rawQuery("SELECT uid,id,ip,name FROM nstation WHERE status=1 LIMIT 1", null);
        if (cursor != null && cursor.moveToFirst()) {
            _nstation.NID = cursor.getInt(1);
            _nstation.ip = cursor.getString(2);
            _nstation.Name = cursor.getString(3);
            _nstation.Display = cursor.getString(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        return _nstation;
    }

    /**
     * Returns null when no ward has this name. Ward status is not checked.
     */
    public String getWardUidByName(String wardName) {
        String uid = null;
        android.database.Cursor cursor = database.rawQuery("SELECT uid FROM ward WHERE Name=? LIMIT 1", new String[]{wardName});
        if (cursor != null && cursor.moveToFirst()) {
            uid = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uid;
    }

    public String getAntUidByRid(int rid) {
        String uid = null;
        android.database.Cursor cursor = database.rawQuery("SELECT uid FROM ant WHERE id=? AND status=1 LIMIT 1", new String[]{String.valueOf(rid)});
        if (cursor != null && cursor.moveToFirst()) {
            uid = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uid;
    }

    /**
     * Returns only active wards, sorted by name. The list is empty when there are none.
     */
    public java.util.List<String> getWardNames() {
        java.util.List<String> wardNames = new java.util.ArrayList<>();
        android.database.Cursor cursor = database.rawQuery("SELECT Name FROM ward WHERE status=1 ORDER BY Name", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                wardNames.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return wardNames;
    }

    /**
     * Passes the statement straight to the database without catching anything, so SQL errors reach
     * the caller.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    /**
     * Returns 1 whenever execSQL does not throw, even when no bed matched the ward name and old
     * label.
     */
    public int updateBedLabel(String wardName, String oldBedLabel, String newBedLabel) {
        // 首先根據 wardName 獲取 wardUID，然後更新 bed 的 label
        String sql = "UPDATE bed SET label = ? WHERE ward = (SELECT uid FROM ward WHERE Name = ?) AND label = ?";
        database.execSQL(sql, new String[]{newBedLabel, wardName, oldBedLabel});
        return 1; // 假設成功
    }

    /**
     * The new ward is also found by name in a subquery. An unknown new ward name sets the bed's
     * ward to NULL, and the bed then drops out of every query here that JOINs bed to ward.
     */
    public int updateBedWardName(String oldWardName, String bedLabel, String newWardName) {
        // 因為 ward 是關聯表，我們需要根據新的 wardName 找到對應的 wardUID
        String sql = "UPDATE bed SET ward = (SELECT uid FROM ward WHERE Name = ?) WHERE ward = (SELECT uid FROM ward WHERE Name = ?) AND label = ?";
        database.execSQL(sql, new String[]{newWardName, oldWardName, bedLabel});
        return 1; // 假設成功
    }

    /**
     * The antenna is found by numeric id without a status filter. If several antennas share that
     * id, the subquery takes the first row SQLite returns. If none matches, the bed's ant becomes
     * NULL.
     */
    public int updateBedRID(String wardName, String bedLabel, int newRID) {
        // 因為 ant 是關聯表，我們需要根據新的 RID 找到對應的 antUID
        String sql = "UPDATE bed SET ant = (SELECT uid FROM ant WHERE id = ?) WHERE ward = (SELECT uid FROM ward WHERE Name = ?) AND label = ?";
        database.execSQL(sql, new Object[]{newRID, wardName, bedLabel});
        return 1; // 假設成功
    }

    /**
     * Changes the bed's numeric id. Active registrations still hold the old bid, so getWardGroups
     * no longer links them to this bed.
     */
    public int updateBedBID(String wardName, String bedLabel, int newBID) {
        // 更新 ID 欄位
        String sql = "UPDATE bed SET id = ? WHERE ward = (SELECT uid FROM ward WHERE Name = ?) AND label = ?";
        database.execSQL(sql, new Object[]{newBID, wardName, bedLabel});
        return 1; // 假設成功
    }

    /**
     * Updates every active station row, not only the first one chosen by GET_NID_STRING. It
     * returns how many rows changed.
     */
    public int updateNStationID(int nstationID) {
        ContentValues values = new ContentValues();
        values.put("id", nstationID);
        return database.update("nstation", values, "status = 1", null);
    }

    /**
     * Changes the name column, which getNStation uses for both Name and Display. Every active
     * station is renamed.
     */
    public int updateNStationName(String nstationName) {
        ContentValues values = new ContentValues();
        values.put("name", nstationName);
        return database.update("nstation", values, "status = 1", null);
    }
}
