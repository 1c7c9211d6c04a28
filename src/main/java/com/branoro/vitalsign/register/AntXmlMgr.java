/*
 * Loads one station's Ant.xml with dom4j into Ant records and keeps one reader per station name.
 * GetInstance resolves the path and caches the reader. The constructor parses the file at once,
 * taking the station name and id from the root's NurseStation child and building one Ant from each
 * Antenna beneath it.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class AntXmlMgr {
    private static final String TAG = "AntXmlMgr";
    /**
     * Cache of readers keyed by station name, created on the first GetInstance call.
     */
    private static Map<String, AntXmlMgr> _mapInstance = null;
    private List<Ant> _lstAntConfig = new ArrayList<Ant>();
    private String _path;

    private String _nsName;
    private int _NID = -1;

    /**
     * A path not already ending in Ant.xml gets a slash if needed plus the file name, so /data/ns1
     * becomes /data/ns1/Ant.xml. Once a name is cached, later paths passed with it are ignored.
     */
    public static AntXmlMgr GetInstance(String nsName, String path) {
        if (_mapInstance == null) _mapInstance = new HashMap<String, AntXmlMgr>();
        if (!_mapInstance.containsKey(nsName)) {
            if (!path.endsWith("Ant.xml")) {
                if (!path.endsWith("/")) path += "/";
                path += "Ant.xml";
            }
            AntXmlMgr instance = new AntXmlMgr(path);
            _mapInstance.put(nsName, instance);
        }
        return _mapInstance.get(nsName);
    }


    /**
     * Parses eagerly; a DocumentException is only printed, so the reader is still created, with an
     * empty list.
     */
    public AntXmlMgr(String path) {
        _path = path;
        try {
            File inputFile = new File(path);
            SAXReader reader = new SAXReader();
            Document document = null;

            document = reader.read(inputFile);
            Element eRoot0 = document.getRootElement();
            Log.v("RegTest", "AntXmlMgr Root element1 :" + eRoot0.getName());
            Element eRoot = null;
            if (eRoot0 != null) {
                // Only a direct NurseStation child of the root is used; without one, _NID stays -1
                // and no antennas are read.
                Node nRoot = eRoot0.selectSingleNode("NurseStation");
                eRoot = (Element) nRoot;
                if (eRoot != null) {
                    _nsName = eRoot.attributeValue("name");
                    _NID = NumberUtils.toInt(eRoot.attributeValue("id"));
                }
            }
            if (eRoot != null) {
                // A relative name selects only direct Antenna children, in document order.
                List<Node> nAnts = eRoot.selectNodes("Antenna");
                for (int i = 0; i < nAnts.size(); i++) {
                    Element eAnt = (Element) nAnts.get(i);
                    Ant ant = new Ant();
                    ant.antUID = "";
                    ant.NStationUID = _nsName;
                    ant.NID = _NID;
                    ant.RID = NumberUtils.toInt(eAnt.attributeValue("id"));
                    ant.name = eAnt.attributeValue("name");
                    // A missing Location, RF or Net element leaves that part at Java defaults: 0
                    // for numbers and null for strings.
                    Node nodeLoc = eAnt.selectSingleNode("Location");
                    if (nodeLoc != null) {
                        Element eLoc = (Element) nodeLoc;
                        ant.location.LocationUID = "";
                        ant.location.LocationName = "";
                        ant.location.x = NumberUtils.toInt(eLoc.attributeValue("x"));
                        ant.location.y = NumberUtils.toInt(eLoc.attributeValue("y"));
                        ant.location.Display=eLoc.attributeValue("display");
                    }
                    Node nodeRF = eAnt.selectSingleNode("RF");
                    if (nodeRF != null) {
                        Element eRF = (Element) nodeRF;
                        String sCh= eRF.attributeValue("ch");
                        // channel may be given as two-digit hex ("0x1A") or as decimal
                        String rgx="^0x([0-9a-fA-F]{2})$";
                        // For example, 0x1A matches and parses as hex 26, while 26 parses as
                        // decimal 26. Forms such as 0X1A or 0x1A3 fall to the decimal branch and
                        // throw NumberFormatException, which is not caught here; a missing ch
                        // gives null and fails on matches.
                        if(sCh.matches(rgx)){
                            sCh=sCh.replaceAll(rgx,"$1");
                            ant.rf.channel = Integer.parseInt(sCh, 16);
                        }else {
                            ant.rf.channel=Integer.parseInt(sCh,10);
                        }
                        ant.rf.frequency = (float) NumberUtils.toDouble(eRF.attributeValue("freq"));
                    }
                    Node nodeNet = eAnt.selectSingleNode("Net");
                    if (nodeNet != null) {
                        Element eNet = (Element) nodeNet;
                        ant.net.port = NumberUtils.toInt(eNet.attributeValue("port"));
                        ant.net.serverRole=NumberUtils.toInt(eNet.attributeValue("role"));
                        ant.net.ip=eNet.attributeValue("ip");
                    }
                    _lstAntConfig.add(ant);
                }

            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns the internal list itself, so callers such as AntClusterMgr share it.
     */
    public List<Ant> ListAnts(){
        return _lstAntConfig;
    }
    /**
     * Keys are NID and RID as two-digit uppercase hex, so NID 3 and RID 26 give 03_1A. The first
     * antenna for each key wins, and an NID of -1 prints as FFFFFFFF.
     */
    public Map<String,Ant> GetMap(){
        Map<String,Ant> map=new HashMap<>();
        for(Ant ant:_lstAntConfig){
            String key=String.format("%02X_%02X",ant.NID,ant.RID);
            if(!map.containsKey(key)){
                map.put(key,ant);
            }
        }
        return map;
    }
}
