/*
 * Loads a nurse-station registration XML file with dom4j into a list of Reg entries, and keeps the
 * parsed document so entries can be added or removed and the whole file written back. GetInstance
 * caches one manager per station name and builds it through the constructor. The constructor reads
 * the first NurseStation child of the root and every Reg element under it, including their Limit
 * children. addReg and removeReg edit the in-memory list and the DOM together, then rewrite the
 * file at the stored path. The map builders return fresh lookups over the current list, keeping
 * the first entry for each key.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.DataLimitFloat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class RegXmlMgr {

    /**
     * Created on the first GetInstance call and keyed by the station name passed in; an entry is
     * replaced only when the cached manager holds no document.
     */
    private static Map<String,RegXmlMgr> _mapInstance = null;
    private static final String TAG = "RegXmlMgrQ";

    private String _path;
    private String _nsName;
    /**
     * Stays -1 when the root has no NurseStation child; a NurseStation whose id is missing or not
     * a number gives 0 instead.
     */
    private int _NID=-1;
    private List<Reg> _lstRegConfig=new ArrayList<Reg>();
    /**
     * Set as soon as the file parses, even if no NurseStation is found, so GetInstance then keeps
     * this manager rather than reading the file again.
     */
    private Document _xmlDoc;
    /**
     * The element that addReg and removeReg edit; it stays null when the root has no NurseStation
     * child, and both methods then return at once.
     */
    private Element _nodeNStation;

    public RegXmlMgr(String path) {
        _path=path;
        try {
            // Parse the XML file.
            File inputFile = new File(path);
            SAXReader reader = new SAXReader();
            Document doc = reader.read(inputFile);
            _xmlDoc = doc;

            // gets root element in the XML.
            Element root = _xmlDoc.getRootElement();
            Log.v("RegTest","Root element1 :"+root.getName());
            Element eRoot =null; Node nRoot=null;
            if (root == null) {
            } else {
                // Fulfill the information of NurseStation element.
                nRoot = root.selectSingleNode("NurseStation");
                eRoot = (Element) nRoot;
                if (eRoot != null) {
                    _nsName = eRoot.attributeValue("name");
                    _NID = NumberUtils.toInt(eRoot.attributeValue("id"));
                    _nodeNStation = eRoot;
                }
            }
            if(eRoot!=null) {
                // Fulfill all the Reg elements in the XML file.
                List<Node> nRegs = nRoot.selectNodes("Reg");
                // Each Reg child of that station becomes one list entry in document order; a file
                // with repeated panel numbers gives repeated entries, and the map builders below
                // keep the earliest.
                for (int j = 0; j < nRegs.size(); j++) {
                    // To avoid the non-element nodes such as Comment.
                    if (nRegs.get(j).getNodeType() == Node.ELEMENT_NODE) {
                        Element eReg = (Element) nRegs.get(j);
                        Reg reg = new Reg();
                        reg.panel = NumberUtils.toInt(eReg.attributeValue("panel"));
                        reg.nsName = _nsName;
                        reg.NID = _NID;
                        // The status attribute read below overwrites this, so a missing or
                        // non-numeric status ends as 0.
                        reg.status = 1; // temporary

                        reg.bedLabel = eReg.attributeValue("bedLabel");
                        reg.wardName = eReg.attributeValue("wardName");
                        // NumberUtils.toInt returns 0 for a missing or non-numeric attribute, so
                        // timeSlot, status, type and mode all default to 0.
                        reg.timeSlot = NumberUtils.toInt(eReg.attributeValue("timeSlot"));
                        reg.devSn = eReg.attributeValue("devSn");
                        reg.ts = eReg.attributeValue("ts");
                        reg.status = NumberUtils.toInt(eReg.attributeValue("status"));
                        reg.type = NumberUtils.toInt(eReg.attributeValue("type"));
                        reg.mode = NumberUtils.toInt(eReg.attributeValue("mode"));
                        int lead = 0;
                        String s = StringUtils.trimToNull(eReg.attributeValue("lead"));
                        if (s != null) lead = NumberUtils.toInt(eReg.attributeValue("lead"));
                        // An absent, blank or non-numeric value gives leadCount 1 and leadSelect 0.
                        reg.setLead(lead);
                        reg.spike = 0;
                        s = StringUtils.trimToNull(eReg.attributeValue("spike"));
                        // Spike is 0 when the attribute is absent or blank; a present but
                        // non-numeric value also gives 0 through toInt.
                        if (s != null) reg.spike = NumberUtils.toInt(eReg.attributeValue("spike"));

                        // Patient strings are trimmed and an absent attribute becomes an empty
                        // string, so these fields are never null, unlike bedLabel, wardName, devSn
                        // and ts above, which stay null when the attribute is absent.
                        reg.patient.ID = StringUtils.trimToEmpty(eReg.attributeValue("patient"));
                        reg.patient.Name = StringUtils.trimToEmpty(eReg.attributeValue("patientName"));
                        reg.patient.BirthDate = StringUtils.trimToEmpty(eReg.attributeValue("BirthDate"));
                        String gender = StringUtils.trimToNull(eReg.attributeValue("gender"));
                        reg.patient.Gender = 1;
                        // Gender defaults to 1 when the attribute is absent or blank; a present
                        // but non-numeric value gives 0.
                        if (gender != null) reg.patient.Gender = NumberUtils.toInt(gender);

                        // Fulfill all Limit elements of Reg element.
                        List<Node> nLimits = eReg.selectNodes("Limit");
                        if (nLimits != null && nLimits.size() > 0) {
                            for (int i = 0; i < nLimits.size(); i++) {
                                DataLimitFloat limit = new DataLimitFloat();
                                limit.type = 0;
                                Element eLimit = (Element) nLimits.get(i);
                                s = StringUtils.trimToNull(eLimit.attributeValue("type"));
                                // A Limit without a usable type keeps type 0 and leaves upper and
                                // lower as DataLimitFloat sets them, but it is still added to the
                                // entry. For example type="2" upper="38.5" lower="" gives type 2,
                                // upper 38.5 and lower 0.
                                if (s != null) {
                                    limit.type = NumberUtils.toInt(s);
                                    limit.upper = (float) NumberUtils.toDouble(eLimit.attributeValue("upper"));
                                    limit.lower = (float) NumberUtils.toDouble(eLimit.attributeValue("lower"));
                                }
                                reg.regLimits.add(limit);
                            }
                        }
                        // Add the Reg object into the list.
                        _lstRegConfig.add(reg);
                    }
                }
            }
        }catch (DocumentException e) {
            // A parse failure is only printed. The manager is still built with an empty list and
            // no document, and addReg and removeReg then return without doing anything, until
            // GetInstance reads the file again.
            e.printStackTrace();
        }
    }

    public static RegXmlMgr GetInstance(String _nsName, String _path)
    {
        if(_mapInstance==null) _mapInstance = new HashMap<String, RegXmlMgr>();
        // Managers are cached by station name, not by path. Once a name is cached with a loaded
        // file, a later call with another path gets the manager already built, and the name is
        // never compared with the name attribute read from the file.
        if(!_mapInstance.containsKey(_nsName) || _mapInstance.get(_nsName)._xmlDoc == null)
        {
            // The path is treated as a directory unless it already ends in Reg.xml: "/data/ns" and
            // "/data/ns/" both become "/data/ns/Reg.xml", while "/data/ns/Reg.xml" is kept as is.
            if(!_path.endsWith("Reg.xml")) {
                if(!_path.endsWith("/")) _path=_path+"/";
                _path = _path + "Reg.xml";
            }

            RegXmlMgr m = new RegXmlMgr(_path);
            _mapInstance.put(_nsName,m);
        }
        return _mapInstance.get(_nsName);
    }

    public int getNID(){return _NID;}
    public String getNsName(){return _nsName;}

    /**
     * Reads every NurseStation child of the root rather than only the first, giving each Reg that
     * station's own name and id, and appends them to the current list. It replaces the path and
     * document but leaves _nsName, _NID and _nodeNStation as they were.
     */
    private void Test(String path)
    {
        _path=path;
        try
        {
            // Parse the XML file.
            File inputFile = new File(path);
            SAXReader reader = new SAXReader();
            Document doc = reader.read(inputFile);
            _xmlDoc = doc;

            // gets root element in the XML.
            Element root = _xmlDoc.getRootElement();
            Log.v("RegTest","Root element1 :"+root.getName());
            if (root == null) {
            } else {

                // Fullfill all the information of NurseStation element.
                List<Node> nRoots=root.selectNodes("NurseStation");
                for(Node nNS:nRoots)
                {
                    Element eNS=(Element)nNS;
                    String nid = eNS.attributeValue("id");
                    int NID = NumberUtils.toInt(nid);
                    String nsName = eNS.attributeValue("name");

                    // Fulfill all the Reg elements in the XML file.
                    List<Node> nRegs=nNS.selectNodes("Reg");
                    for(int j=0;j<nRegs.size();j++)
                    {
                        // To avoid the non-element nodes such as Comment.
                        if(nRegs.get(j).getNodeType()==Node.ELEMENT_NODE) {
                            Element eReg = (Element) nRegs.get(j);
                            Reg reg = new Reg();
                            reg.panel = NumberUtils.toInt(eReg.attributeValue("panel"));
                            reg.nsName = nsName;
                            reg.NID = NID;
                            reg.status = 1; // temporary

                            reg.bedLabel = eReg.attributeValue("bedLabel");
                            reg.wardName = eReg.attributeValue("wardName");
                            reg.timeSlot = NumberUtils.toInt(eReg.attributeValue("timeSlot"));
                            reg.devSn = eReg.attributeValue("devSn");
                            reg.ts = eReg.attributeValue("ts");
                            reg.status = NumberUtils.toInt(eReg.attributeValue("status"));
                            reg.type = NumberUtils.toInt(eReg.attributeValue("type"));
                            reg.mode = NumberUtils.toInt(eReg.attributeValue("mode"));
                            int lead = 0;
                            String s = StringUtils.trimToNull(eReg.attributeValue("lead"));
                            if (s != null) lead = NumberUtils.toInt(eReg.attributeValue("lead"));
                            reg.setLead(lead);
                            reg.spike = 0;
                            s = StringUtils.trimToNull(eReg.attributeValue("spike"));
                            if (s != null) reg.spike = NumberUtils.toInt(eReg.attributeValue("spike"));

                            reg.patient.ID = StringUtils.trimToEmpty(eReg.attributeValue("patient"));
                            reg.patient.Name = StringUtils.trimToEmpty(eReg.attributeValue("patientName"));
                            reg.patient.BirthDate = StringUtils.trimToEmpty(eReg.attributeValue("BirthDate"));
                            String gender = StringUtils.trimToNull(eReg.attributeValue("gender"));
                            reg.patient.Gender = 1;
                            if (gender != null) reg.patient.Gender = NumberUtils.toInt(gender);

                            // Fulfill all Limit elements of Reg element.
                            List<Node> nLimits = eReg.selectNodes("Limit");
                            if (nLimits != null && nLimits.size() > 0) {
                                for (int i = 0; i < nLimits.size(); i++) {
                                    DataLimitFloat limit = new DataLimitFloat();
                                    limit.type = 0;
                                    Element eLimit = (Element) nLimits.get(i);
                                    s = StringUtils.trimToNull(eLimit.attributeValue("type"));
                                    if (s != null) {
                                        limit.type = NumberUtils.toInt(s);
                                        limit.upper = (float) NumberUtils.toDouble(eLimit.attributeValue("upper"));
                                        limit.lower = (float) NumberUtils.toDouble(eLimit.attributeValue("lower"));
                                    }
                                    reg.regLimits.add(limit);
                                }
                            }
                            // Add the Reg object into the list.
                            _lstRegConfig.add(reg);
                        }
                    }
                }
            }
        }catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a panel, replacing an existing entry with the same panel number, then rewrites the
     * whole file. Only the attributes passed in are written; status, type, timeSlot, gender and
     * BirthDate are left out of the new element, so reading the file again gives status 0 and
     * gender 1.
     */
    public void addReg(int panel, String wardName , String bedLabel , String ts , String patient, String patientName,int panelMode,int leadData,int spike) throws IOException {
        Log.v("RegTest","AddReg RegXmlMgr,step1");
        if(_xmlDoc==null || _nodeNStation==null || _lstRegConfig==null) return;

        // Detect if the inputting Panel already existed :
        Reg a = _lstRegConfig.stream().filter((Reg p) -> panel == p.panel).findAny().orElse(null);
        Log.v("RegTest","a="+a);
        // A match with panel 0 or below is not removed, so calling with such a panel appends a
        // second entry and element with the same number.
        if(a!=null && a.panel>0)
        {
            // Drop the existing entry so it is replaced below.
            _lstRegConfig.remove(a);
            // The XPath match removes every Reg element under the station with this panel
            // attribute, while only one list entry was removed above; for panel 5 the expression
            // is Reg[@panel="5"].
            List<Node> lstNr0=_nodeNStation.selectNodes("Reg[@panel=\""+panel+"\"]");
            Log.v("RegTest","AddReg RegXmlMgr,step2,lstNr0.size="+lstNr0.size());
            if(lstNr0!=null && lstNr0.size()>0) {
                    for (Node n : lstNr0) {
                        if (n == null) {
                            Log.v("RegTest", "remove could not find node to delete (" + n.getPath() + ")");
                            continue;
                        }
                        Element p = n.getParent();
                        if (p == null) {
                            Log.v("RegTest", "remove could not find parent of node to delete (" + n.getPath() + ")");
                            continue;
                        }
                        if (!p.remove(n)) {
                            Log.v("RegTest", "failed to remove node at " + n.getPath());
                            continue;
                        }
                        Log.v("RegTest", "removed " + n.getPath());
                    }
                }
            }
        {
            // Fulfill the input information.
            Element nodeReg = DocumentHelper.createElement("Reg");
            nodeReg.addAttribute("panel", String.valueOf(panel));
            nodeReg.addAttribute("wardName",wardName);
            nodeReg.addAttribute("bedLabel",bedLabel);
            nodeReg.addAttribute("ts",ts);
            nodeReg.addAttribute("patient",patient);
            nodeReg.addAttribute("patientName",patientName);
            nodeReg.addAttribute("devSn","");
            nodeReg.addAttribute("mode",String.valueOf(panelMode));
            nodeReg.addAttribute("lead",String.valueOf(leadData));
            nodeReg.addAttribute("spike",String.valueOf(spike));
            // The new element is appended after the station's other children, so a replaced panel
            // moves to the end of the file, and its list entry likewise goes to the end of the
            // list.
            _nodeNStation.add(nodeReg);
            // Change the memory data by inputted parameters.
            Reg reg = new Reg();
            // The in-memory entry carries the same fields that parsing the new element would give.
            reg.panel = panel;
            reg.nsName = _nsName;
            reg.NID = _NID;
            reg.status = 0;
            reg.devSn = "";
            reg.mode = panelMode;
            reg.setLead(leadData);
            reg.spike = spike;
            reg.wardName = wardName;
            reg.bedLabel = bedLabel;
            reg.ts = ts;
            reg.patient.ID = patient;
            reg.patient.Name = patientName;

            _lstRegConfig.add(reg);

            // The Reg.xml file need to be saved again.
            Log.v("RegTest", "to save file");
            try {
                OutputFormat of = OutputFormat.createPrettyPrint();
                of.setEncoding("utf-8");
                // FileOutputStream truncates the file before the whole document is written back. A
                // write failure is printed and rethrown, and the list and DOM keep the change.
                XMLWriter writer = new XMLWriter(new FileOutputStream(_path), of);
                try {
                    writer.write(_xmlDoc);
                } finally {
                    writer.close();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw e;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Removes a panel from the list and every Reg element with that panel attribute from the
     * station, then rewrites the file. A panel not in the list, or one of 0 or below, changes
     * nothing and leaves the file untouched; I/O errors propagate to the caller with the list and
     * DOM already changed.
     */
    public void removeReg(int panel) throws IOException {
        Log.v("RegTest","RemoveReg@RegXmlMgr,step1");
        if(_xmlDoc==null || _nodeNStation==null || _lstRegConfig==null) return;
        Log.v("RegTest","RemoveReg@RegXmlMgr,step2");
        Reg a = _lstRegConfig.stream().filter((Reg p) -> panel == p.panel).findAny().orElse(null);
        if(a!=null && a.panel>0)
        {
            _lstRegConfig.remove(a);
            List<Node> lstNr0=_nodeNStation.selectNodes("Reg[@panel=\""+panel+"\"]");
            if(lstNr0!=null && lstNr0.size()>0) {
                for(Node n:lstNr0) {
                    if (n == null) {
                        Log.v("RegTest", "remove could not find node to delete (" + n.getPath() + ")");
                        continue;
                    }
                    Element p = n.getParent();
                    if (p == null) {
                        Log.v("RegTest", "remove could not find parent of node to delete (" + n.getPath() + ")");
                        continue;
                    }
                    if (!p.remove(n)) {
                        Log.v("RegTest", "failed to remove node at " + n.getPath());
                        continue;
                    }
                    Log.v("RegTest", "removed " + n.getPath());
                }
            }

            OutputFormat of = OutputFormat.createPrettyPrint();
            // FileWriter truncates the file when opened, and the writer is closed in the finally
            // block even when writing fails.
            XMLWriter writer = new XMLWriter(new FileWriter(_path), of);

            try {
                writer.write(_xmlDoc);
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Returns the manager's own list, not a copy, so changes made by the caller alter what addReg,
     * removeReg and the map builders see.
     */
    public List<Reg> ListRegs(){return _lstRegConfig;}
    /**
     * Builds a new map on every call; when several entries share a panel, the one earlier in the
     * list wins.
     */
    public Map<Integer,Reg> GetMapByPanel(){
        Map<Integer,Reg> m=new HashMap<Integer,Reg>();
        for(Reg r:_lstRegConfig)
        {
            if(!m.containsKey(r.panel)) m.put(r.panel,r);
        }
        return m;
    }
    public Map<String,Reg> GetMapByWardBed(){
        Map<String,Reg> m=new HashMap<String,Reg>();
        for(Reg r:_lstRegConfig)
        {
            // The key joins ward and bed with no separator, so ward "A1" with bed "2" and ward "A"
            // with bed "12" both give "A12" and only the first is kept; a null part is formatted
            // as "null".
            String s=String.format("%s%s",r.wardName,r.bedLabel);
            if(!m.containsKey(s))
                m.put(s,r);
        }
        return m;
    }
}
