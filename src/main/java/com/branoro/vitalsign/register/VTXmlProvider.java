/*
 * Sits between the app and the XML managers for nurse stations, antennas, beds, wards and
 * registrations. It reshapes their records into Ant lists, WardGroups of bed panels and a fixed
 * set of ten RegPanels carrying patient data and alarm limits. Registration edits go to the Reg
 * file of the nurse station NSXmlMgr reports as currently selected. The default DataLimits is set
 * from outside and copied into panels by getRegPanels, so it should be set before panels are
 * built. getInstance caches the first root it is given.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.DataLimitFloat;
import com.branoro.vitalsign.data.DataLimitInt;
import com.branoro.vitalsign.data.DataLimits;
import com.branoro.vitalsign.data.NStation;
import com.branoro.vitalsign.data.VitalType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class VTXmlProvider {
    private static VTXmlProvider _instance = null;
    private String _root;
    private DataLimits _defaultDataLimits;

    /**
     * Only the first root is kept. Later calls return the cached provider even with a different
     * root.
     */
    public static VTXmlProvider getInstance(String root) {
        if (_instance == null) {
            Log.v("RegTest","new VTXmlProvider");
            _instance = new VTXmlProvider(root);
        }
        return _instance;
    }

    /**
     * NSXmlMgr.GetInstance is called with the root here and its result is discarded. addReg,
     * removeReg and getRegPanelsBySelectedNS later call NSXmlMgr.GetInstance with no argument.
     */
    public VTXmlProvider(String root) {
        _root = root;
        NSXmlMgr.GetInstance(root);
    }

    public List<Ant> getAnts(){
        String pathAnt = _root+"/Ant.xml";
        return getAnts(pathAnt);
    }

    /**
     * Builds new Ant objects instead of returning the manager's own. Every call draws fresh UIDs:
     * one nsUID shared by all ants in the call, and one antUID per ant that also serves as its
     * location UID. Repeated calls therefore give different UIDs for the same antenna.
     */
    public List<Ant> getAnts(String pathAnt){
        AntXmlMgr mAnt = AntXmlMgr.GetInstance(pathAnt, pathAnt);
        List<Ant> list =  mAnt.ListAnts();
        List<Ant> listOut =  new ArrayList<Ant>();
        String nsUID = newId();
        for(Ant src:list){
            Ant ant = new Ant();
            ant.net.port = src.net.port;
            ant.rf.channel = src.rf.channel;
            ant.RID = src.RID;
            ant.NStationUID = nsUID;
            ant.NID = src.NID;
            ant.antUID = newId();
            ant.name = src.name;
            ant.net.ip = src.net.ip;
            ant.location.LocationUID = ant.antUID;
            ant.location.LocationName = ant.name;
            ant.location.Display = src.location.Display;
            listOut.add(ant);
        }
        return listOut;
    }

    /**
     * The Bed.xml path is passed as both the name and the path argument of BedXmlMgr.GetInstance.
     */
    public List<Bed> getBeds(){
        String path = _root+"/Bed.xml";
        return BedXmlMgr.GetInstance(path, path).ListBeds();
    }

    public List<Bed> getBeds(String name, String pathBed){
        return BedXmlMgr.GetInstance(name, pathBed).ListBeds();
    }

    public List<WardGroup> getWardGroups(String nsName){
        return getWardGroups(nsName, _root);
    }

    /**
     * Makes one WardGroup per distinct ward name in Ward.xml. It then adds a RegPanel for each bed
     * whose ward is listed there; beds of unknown wards are skipped. A panel counts as in use when
     * Reg.xml has an entry under ward name plus bed label, for example ward "A" and bed "12" give
     * "A12".
     */
    public List<WardGroup> getWardGroups(String nsName, String rootNS){
        String pathBed = rootNS+"/Bed.xml";
        String pathWard = rootNS+"/Ward.xml";
        String pathReg = rootNS+"/Reg.xml";

        List<Bed> listBed = BedXmlMgr.GetInstance(nsName, pathBed).ListBeds();
        Map<String,Reg> mapReg= RegXmlMgr.GetInstance(nsName,pathReg).GetMapByWardBed();
        WardXmlMgr mWard= WardXmlMgr.GetInstance(nsName, pathWard);
        Map<String, Ward> mapWard = mWard.GetMap();
        Map<String, WardGroup> mapTemp = new HashMap<>();
        for(Map.Entry<String, Ward> ward : mapWard.entrySet()){
            Ward value =  ward.getValue();
            WardGroup g = new WardGroup();
            g.ward.Name = ward.getValue().Name;
            if(!mapTemp.containsKey(g.ward.Name)){
                mapTemp.put(g.ward.Name, g);
            }
        }
        for(Bed bed:listBed){
            if(!mapTemp.containsKey(bed.WardName)){
                continue;
            }
            WardGroup g=mapTemp.get(bed.WardName);
            RegPanel rp = new RegPanel();
            rp.regUID = newId();
            rp.inUse=false;
            String key = String.format("%s%s",bed.WardName,bed.Label);
            if(mapReg.containsKey(key)){
                rp.inUse=true;
                Reg reg = mapReg.get(key);
                rp.panelID = reg.panel;
            }
            // The station id comes from the ward manager, the antenna from the bed's AntID and the
            // bed id from the bed itself.
            rp.sensor.NID = mWard.getNID();
            rp.sensor.RID = bed.AntID;
            rp.sensor.BID = bed.id;
            rp.wardBed.WardName = bed.WardName;
            rp.wardBed.BedLabel = bed.Label;
            g.beds.add(rp);
        }
        // Groups come out in HashMap order, which does not follow the order in Ward.xml.
        return mapTemp.values().stream().collect(Collectors.toList());
    }

    /**
     * Returns a random UUID as 32 lowercase hex characters with the hyphens removed.
     */
    private static String newId(){
        return UUID.randomUUID().toString().toLowerCase().replace("-","");
    }

    /**
     * Does nothing when no nurse station is selected. The Reg file path is _root joined directly
     * to the station's Install value, and an IOException is only printed, so the caller cannot
     * tell whether the write happened.
     */
    public void addReg(int panel, String wardName, String bedLabel,String ts,
                       String patient, String patientName,             //patient name
                       int panelMode,int leadData, int spike)
    {
        NStation curNS = NSXmlMgr.GetInstance().getCurSelNStation();
        if(curNS == null){
            return ;
        }
        try{
            //add new reg
            RegXmlMgr.GetInstance(curNS.Name,_root+curNS.Install).addReg(panel,
                    wardName,bedLabel, ts,
                    patient, patientName, panelMode, leadData, spike);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like addReg, it returns silently when no station is selected and only prints an IOException.
     */
    public void removeReg(int panel){
        NStation curNS = NSXmlMgr.GetInstance().getCurSelNStation();
        if(curNS == null){
            return;
        }
        //remove reg (panel)
        try{
            RegXmlMgr.GetInstance(curNS.Name,_root+curNS.Install).removeReg(panel);
        }
        catch(IOException e) {
            e.printStackTrace();
        }

    }

    public void setDefaultDataLimits(DataLimits lms){
        _defaultDataLimits = lms;
    }

    public DataLimits getDefDataLimits(){
        return _defaultDataLimits;
    }

    /**
     * Each cast truncates toward zero, so 37.9 becomes 37 and -0.5 becomes 0. The input must not
     * be null.
     */
    public static DataLimitInt toLimitInt(DataLimitFloat input){
       DataLimitInt output = new DataLimitInt();
       output.type = input.type;
       output.lower = (int)input.lower;
       output.upper = (int)input.upper;
       output.extremeLower = (int)input.extremeLower;
       output.extremeUpper = (int)input.extremeUpper;
        return output;
    }

    /**
     * A nurse station must be selected, because curNS is dereferenced without a check.
     */
    public List<RegPanel> getRegPanelsBySelectedNS(){
        NStation curNS = NSXmlMgr.GetInstance().getCurSelNStation();
        return getRegPanels(curNS.Name,_root+curNS.Install);
    }

    public void updateSelectedNS(String nsName){
        NSXmlMgr nsMgr= NSXmlMgr.GetInstance(_root);
        nsMgr.UpdateCurNStation(nsName);
    }

    public NStation getCurrentNStation(String rootInstall){
        NSXmlMgr ns = NSXmlMgr.GetInstance(rootInstall);
        return ns.getCurSelNStation();
    }

    /**
     * Always returns exactly ten panels with ids 1 to 10. A panel is in use only if Reg.xml has
     * that panel id and the reg's ward name plus bed label is found in the Bed map. Otherwise it
     * stays unused with status 0 and the default limits.
     */
    public List<RegPanel> getRegPanels(String nsName, String root){
        List<RegPanel> list =  new ArrayList<>();
        BedXmlMgr mBed = BedXmlMgr.GetInstance(nsName, root+"/Bed.xml");
        Map<String, Bed> mapBed = mBed.GetMap();

        RegXmlMgr mReg = RegXmlMgr.GetInstance(nsName,root+"/Reg.xml");
        Map<Integer, Reg> mapReg = mReg.GetMapByPanel();

        String nsUID = newId();
        int maxPanelCount = 10;

        for(int i=0; i<maxPanelCount; i++){
            int panelId = i+1;
            RegPanel regPanel = new RegPanel();
            regPanel.panelID = panelId;
            // Every panel starts with the same DataLimits instance returned by getDefDataLimits;
            // a panel whose reg has its own limits gets a copy instead.
            regPanel.dataLimits = getDefDataLimits();
            if(mapReg.containsKey(panelId)){
                Reg reg = mapReg.get(panelId);
                String bedKey = String.format("%s%s",reg.wardName,reg.bedLabel);

                if(mapBed.containsKey(bedKey)){
                    Bed bed = mapBed.get(bedKey);
                    regPanel.regUID = newId();
                    regPanel.inUse = true;
                    regPanel.status = reg.status;
                    regPanel.sensor.NID = bed.NID;
                    regPanel.sensor.RID = bed.AntID;
                    regPanel.sensor.BID = bed.id;
                    regPanel.sensor.BstSN = reg.devSn;
                    // A reg time slot of 0 means none was set, so the bed id is used instead. For
                    // example timeSlot 0 with bed id 5 gives 5.
                    regPanel.sensor.timeSlot = reg.timeSlot==0?bed.id:reg.timeSlot;

                    regPanel.patient.ID=reg.patient.ID;
                    regPanel.patient.Name=reg.patient.Name;
                    regPanel.patient.BirthDate = reg.patient.BirthDate;
                    regPanel.patient.Gender=reg.patient.Gender;
                    regPanel.patient.UID = newId();

                    regPanel.regTime = reg.ts;
                    regPanel.wardBed.WardName = reg.wardName;
                    regPanel.wardBed.BedLabel = reg.bedLabel;
                    regPanel.wardBed.NStationUID = nsUID;
                    regPanel.audioState = 0;

                    regPanel.regType = reg.type;

                    regPanel.panelMode = reg.mode;
                    regPanel.sensor.leadCount = (short) reg.leadCount;
                    regPanel.sensor.leadSelect = (short) reg.leadSelect;
                    // The spike value is OR-ed in rather than assigned, so any bits already
                    // present in option are kept.
                    regPanel.sensor.option |= (reg.spike);

                    // The defaults are copied first, then each limit in the reg replaces one field
                    // by vital type. A later entry of the same type overwrites an earlier one, and
                    // unknown types are ignored.
                    if(reg.regLimits != null) {
                        regPanel.dataLimits = new DataLimits(getDefDataLimits());
                        for (DataLimitFloat lm : reg.regLimits) {
                            switch(lm.type){
                                case VitalType.HR:
                                    regPanel.dataLimits.hr = toLimitInt(lm);
                                    break;
                                case VitalType.SurfTp:
                                    // Both temperature limits stay float and are assigned as the
                                    // reg's own objects. Every other type goes through toLimitInt.
                                    regPanel.dataLimits.surfTp = lm;
                                    break;
                                case VitalType.EarTp:
                                    regPanel.dataLimits.earTp = lm;
                                    break;
                                case VitalType.BPSys:
                                    regPanel.dataLimits.bpSys = toLimitInt(lm);
                                    break;
                                case VitalType.BPDia:
                                    regPanel.dataLimits.bpDia = toLimitInt(lm);
                                    break;
                                case VitalType.BPMean:
                                    regPanel.dataLimits.bpMean = toLimitInt(lm);
                                    break;
                                case VitalType.SpO2:
                                    regPanel.dataLimits.spo = toLimitInt(lm);
                                    break;
                                case VitalType.Glucose:
                                    regPanel.dataLimits.glc = toLimitInt(lm);
                                    break;
                                case VitalType.RR:
                                    regPanel.dataLimits.rr = toLimitInt(lm);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                else {
                    regPanel.inUse = false;
                    regPanel.status = 0;
                }
            }
            else {
                regPanel.inUse = false;
                regPanel.status = 0;
            }

            list.add(regPanel);
        }
        return list;
    }

}
