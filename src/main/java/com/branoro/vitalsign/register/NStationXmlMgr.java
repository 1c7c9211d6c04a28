/*
 * Reads the same nurse-station XML file as a read-only list, using the W3C DOM parser. The
 * constructor parses the file, keeps stations whose use attribute is non-zero, and selects the
 * last one with use 1. One instance is cached by the static GetInstance methods. GetList and
 * GetMap read what was loaded. Any read or parse failure is only logged, which leaves an empty
 * list and a null selection.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.NStation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NStationXmlMgr {

    private final static String TAG = "NStationXmlMgr";
    /**
     * Holds stations with non-zero use, in document order. GetList returns this list itself.
     */
    private List<NStation> _lstNSConfig = new ArrayList<>();
    private Node _nodeNStation=null;
    /**
     * Set to the last loaded station whose use is 1. Stays null when none has it.
     */
    private NStation _curSelNstation=null;
    /**
     * Static so the parameterless GetInstance can find the path again. Each constructor call
     * overwrites it.
     */
    private static String _path;

    public NStationXmlMgr(String path) {
        _path=path;

        DocumentBuilderFactory dbFactory;
        DocumentBuilder dBuilder;
        Document doc;

        dbFactory = DocumentBuilderFactory.newInstance();
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            File fXmlFile = new File(path);
            InputStream is = new FileInputStream(fXmlFile);

            try {
                doc = dBuilder.parse(is);
            } finally {
                // Closes the stream whether parse succeeds or throws.
                is.close();
            }

            Element element = doc.getDocumentElement();
            // Merges adjacent text nodes under the root. Attribute reads below do not depend on
            // it.
            element.normalize();

            // Searches the whole document, not only the root's children. Only the first match is
            // used.
            NodeList NurseStations = doc.getElementsByTagName("NurseStations");

            NodeList NurseStation = null;
            if (NurseStations != null
                    && NurseStations.getLength() > 0) {
                Log.v(TAG,"NurseStations!=null && NurseStations.getLength()>0");

                // Collects NurseStation elements at any depth under the first NurseStations
                // element, not only direct children.
                NurseStation = ((Element) NurseStations.item(0))
                        .getElementsByTagName("NurseStation");
            }

            else
            {
                Log.v(TAG,"NurseStations==null || NurseStations.getLength()==0");

            }
            // The null test in the loop condition makes the loop run zero times when no
            // NurseStations element was found.
            for (int i = 0; NurseStation != null && i < NurseStation.getLength(); i++) {
                if (NurseStation.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element eNS = (Element)NurseStation.item(i);

                    NStation ns = new NStation();
                    // A missing or non-numeric use attribute becomes 0 through toInt, so that
                    // station is skipped.
                    ns.inUse=NumberUtils.toInt(eNS.getAttribute("use"));

                    if (ns.inUse!=0)
                    {
                        ns.NID = NumberUtils.toInt(eNS.getAttribute("id"));
                        ns.Name=eNS.getAttribute("name");
                        ns.Display=eNS.getAttribute("disp");
                        ns.Foreign=NumberUtils.toInt(eNS.getAttribute("foreign"));
                        ns.ip=eNS.getAttribute("ip");
                        ns.port=NumberUtils.toInt(eNS.getAttribute("port"));

                        ns.Install=eNS.getAttribute("install");
                        _lstNSConfig.add(ns);
                        // When several stations have use 1, the later one overwrites the earlier.
                        if (ns.inUse==1)
                            _curSelNstation=ns;
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.v(TAG,"ParserConfigurationException e"+e.getMessage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.v(TAG," FileNotFoundException e"+e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            Log.v(TAG,"SAXExcepton"+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG,"IOException"+e.getMessage());
        }

    }


    private static NStationXmlMgr _instance=null;

    /**
     * Same path rule as NSXmlMgr: "/data/app" becomes "/data/app/NStation.xml". Only the first
     * call's path is used to build the instance.
     */
    public static NStationXmlMgr GetInstance(String root)
    {
        if(!root.endsWith("NStation.xml"))
        {
            if(!root.endsWith("/"))

                root=root+"/";
            root=root+"NStation.xml";
        }
        if(_instance==null) {
            Log.v("RegTest", "new NStationXmlMgr" + " path = " + root);
            _instance = new NStationXmlMgr(root);
        }
        return _instance;
    }

    /**
     * Returns null until a constructor has stored a non-blank path. Otherwise it returns the
     * cached instance.
     */
    public static NStationXmlMgr GetInstance() {
        String path = StringUtils.trimToNull(_path);
        if (path == null) {
            return null;
        }
        return GetInstance(_path);
    }

    public NStation getCurSelNStation(){
        return _curSelNstation;
    }


    public List<NStation> GetList()
    {
        return _lstNSConfig;
    }
    /**
     * Builds a new id-to-station map on each call. On duplicate ids the first station in list
     * order stays.
     */
    public Map<Integer,NStation> GetMap()
    {
        Map<Integer,NStation> map = new HashMap<Integer,NStation>();
        for(NStation ns:_lstNSConfig)
        {
            int nid=ns.NID;
            if(!map.containsKey(nid))
                map.put(nid,ns);
        }
        return map;
    }
}
