/*
 * Loads one station's Bed.xml with dom4j into Bed records and keeps one reader per station name.
 * GetInstance resolves the path and caches the reader. The constructor parses at once, taking the
 * station id from the root's NurseStation child and building one Bed from each direct Bed child.
 * GetMap indexes the result by ward and label.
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

public class BedXmlMgr {
    private static final String TAG = "BedXmlMgr";
    private static Map<String, BedXmlMgr> _mapInstance = null;
    private static BedXmlMgr _instance = null;

    private List<Bed> _lstBedConfig = new ArrayList<Bed>();
    private String _path;
    private String _nsName;
    private int _NID = -1;

    /**
     * A path not ending in Bed.xml gets a slash if needed plus the file name, so /data/ns1 becomes
     * /data/ns1/Bed.xml. Later paths for a cached name are ignored.
     */
    public static BedXmlMgr GetInstance(String nsName, String path) {
        if (_mapInstance == null) _mapInstance = new HashMap<String, BedXmlMgr>();
        if (!_mapInstance.containsKey(nsName)) {
            if (!path.endsWith("Bed.xml")) {
                if (!path.endsWith("/")) path += "/";
                path += "Bed.xml";
            }
            BedXmlMgr instance = new BedXmlMgr(path);
            _mapInstance.put(nsName, instance);
        }
        return _mapInstance.get(nsName);
    }


    /**
     * A DocumentException is only printed, leaving the list empty.
     */
    public BedXmlMgr(String path) {
        _path = path;
        try {
            File inputFile = new File(path);
            SAXReader reader = new SAXReader();
            Document document = null;

            document = reader.read(inputFile);
            Element eRoot0 = document.getRootElement();
            Log.v("RegTest", "Root element1 :" + eRoot0.getName());
            Element eRoot = null;
            if (eRoot0 != null) {
                Node nRoot = eRoot0.selectSingleNode("NurseStation");
                eRoot = (Element) nRoot;
                if (eRoot != null) {
                    _nsName = eRoot.attributeValue("name");
                    _NID = NumberUtils.toInt(eRoot.attributeValue("id"));
                }
            }
            if (eRoot != null) {
                List<Node> nBeds = eRoot.selectNodes("Bed");
                for (int i = 0; i < nBeds.size(); i++) {
                    Element eAnt = (Element) nBeds.get(i);
                    Bed bed = new Bed();
                    bed.NID = _NID;
                    // NumberUtils turns a missing or non-numeric id or ant attribute into 0; label
                    // and ward stay null when absent.
                    bed.id = NumberUtils.toInt(eAnt.attributeValue("id"));
                    bed.AntID = NumberUtils.toInt(eAnt.attributeValue("ant"));
                    bed.Label = eAnt.attributeValue("label");
                    bed.WardName = eAnt.attributeValue("ward");

                    _lstBedConfig.add(bed);
                }

            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns the internal list itself, shared with BedClusterMgr.
     */
    public List<Bed> ListBeds(){
        return _lstBedConfig;
    }
    /**
     * Keys join ward and label with no separator, so ward A with label 12 gives A12, as do ward A1
     * with label 2. The first bed for each key is kept, and a null part prints as null.
     */
    public Map<String,Bed> GetMap(){
        Map<String,Bed> map=new HashMap<>();
        for(Bed bed:_lstBedConfig){
            String key=String.format("%s%s",bed.WardName,bed.Label);
            if(!map.containsKey(key)){
                map.put(key,bed);
            }
        }
        return map;
    }
}
