/*
 * Loads the nurse-station list from an XML file with dom4j when the object is built. Stations
 * whose use attribute is non-zero are kept in memory, and the one marked 1 becomes the current
 * selection. The static GetInstance methods share one cached manager: after the first call, every
 * root passed in is ignored. UpdateCurNStation changes the selection in memory and in the parsed
 * document, then rewrites the whole file at the path that was read. GetList and GetMap expose the
 * in-memory stations.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.NStation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class NSXmlMgr {

    private final static String TAG = "NSXmlMgr";
    /**
     * Holds only stations with non-zero use, in file order. GetList hands out this list itself, so
     * callers see later inUse changes.
     */
    private List<NStation> _lstNSConfig = new ArrayList<>();
    /**
     * The NurseStations element whose children UpdateCurNStation edits. It stays null when the
     * root has no such child.
     */
    private Node _nodeNStations = null;
    /**
     * At load time, the last station with use 1 wins.
     */
    private NStation _curSelNstation = null;//选中的护理站
    /**
     * Static so the parameterless GetInstance can recover the path. It is set by each constructor
     * call.
     */
    private static String _path;
    /**
     * The parsed document, kept so that UpdateCurNStation can write its attribute edits back to
     * the file.
     */
    private Document _xmlDoc = null;

    public NSXmlMgr(String path) {
        _path = path;
        File fXmlFile = null;
        try {
            fXmlFile = new File(path);
            SAXReader reader = new SAXReader();
            // A parse failure jumps to the DocumentException handler, leaving the list empty and
            // the selection null.
            Document doc = reader.read(fXmlFile);
            _xmlDoc = doc;
            Element rootElem=doc.getRootElement();
            Log.v("RegTest",  "NSXmlMgr Root element1 :" + rootElem.getName());

            Element nElement = null;
            if (rootElem != null) {
                // selectSingleNode gives null when the child is absent, so nElement stays null and
                // no stations are loaded.
                Node nNsNode = rootElem.selectSingleNode("NurseStations");
                nElement = (Element) nNsNode;
                _nodeNStations = nNsNode;
            }
            if (nElement != null) {
                List<Node> lst = nElement.selectNodes("NurseStation");
                for (int i = 0; i < lst.size(); ++i) {
                    Element eNS = (Element) lst.get(i);
                    NStation ns = new NStation();
                    // NumberUtils.toInt yields 0 for a missing or non-numeric value, so such a
                    // station is skipped just like use="0".
                    ns.inUse = NumberUtils.toInt(eNS.attributeValue("use"));
                    if (ns.inUse != 0) {

                        ns.NID = NumberUtils.toInt(eNS.attributeValue("id"));
                        ns.Name = eNS.attributeValue("name");
                        ns.Display = eNS.attributeValue("disp");
                        ns.Foreign = NumberUtils.toInt(eNS.attributeValue("foreign"));
                        ns.ip = eNS.attributeValue("ip");
                        ns.port = NumberUtils.toInt(eNS.attributeValue("port"));

                        ns.Install = eNS.attributeValue("install");
                        _lstNSConfig.add(ns);
                        // Stations with use 2 or any other non-zero value are loaded but not
                        // selected.
                        if (ns.inUse == 1) {
                            Log.v("RegTest",String.format("get curSelNstaion , nsName=%s", ns.Name));
                            _curSelNstation = ns;
                        }
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    private static NSXmlMgr _instance = null;

    /**
     * Turns a directory into the config file path: "/data/app" becomes "/data/app/NStation.xml",
     * and "/data/app/" gets no second slash. A path already ending in NStation.xml is used as is.
     */
    public static NSXmlMgr GetInstance(String root) {
        if (!root.endsWith("NStation.xml")) {
            if (!root.endsWith("/"))
                root = root + "/";
            root = root + "NStation.xml";
        }
        if (_instance == null) {
            Log.v("RegTest", "new NSXmlMgr"+" path = "+root);
            _instance = new NSXmlMgr(root);
        }
        return _instance;
    }

    /**
     * Returns null until some constructor has recorded a non-blank path. After that it returns the
     * cached instance.
     */
    public static NSXmlMgr GetInstance() {
        String path = StringUtils.trimToNull(_path);
        if (path == null) {
            return null;
        }
        return GetInstance(_path);
    }

    public NStation getCurSelNStation(){
        return _curSelNstation;
    }

    /**
     * Does nothing when no loaded station has this name. nsName must be non-null because equals is
     * called on it.
     */
    public void UpdateCurNStation(String nsName) {
        NStation sel = _lstNSConfig.stream().filter(ns -> nsName.equals(ns.Name)).findAny().orElse(null);
        if(sel != null)
        {
            Log.v("RegTest", "NSXmlMgr,get selected, step1");
            _curSelNstation = sel;

            // Every other loaded station is set to 2, which marks it loaded but not current.
            for (NStation ns : _lstNSConfig) {

                if (nsName.equals(ns.Name))
                {
                    ns.inUse = 1;
                }
                else
                    ns.inUse = 2;
            }
            List<Node> lst = _nodeNStations.selectNodes("NurseStation");
            for (Node n : lst) {
                Element e = (Element) n;
                String name = e.attributeValue("name");
                String use=e.attributeValue("use");

                //挂起的有效站,使用状态是1或2
                if ("1".equals(use) || "2".equals(use))
                {
                    if (nsName.equals(name)) {
                        e.addAttribute("use", String.valueOf(1));
                    } else {
                        e.addAttribute("use", String.valueOf(2));
                    }
                }

            }

            try {
                /** 将document中的内容写入文件中**/
                OutputFormat format = OutputFormat.createPrettyPrint();//美化格式
                format.setEncoding("utf-8");
                // FileOutputStream truncates the file before writing. Write errors are only
                // printed, so the in-memory selection stays changed even when the file does not.
                XMLWriter writer = new XMLWriter(new FileOutputStream(_path),format);
                try {
                    writer.write(this._xmlDoc);
                } finally {
                    // Closes the writer even when write throws.
                    writer.close();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public List<NStation> GetList() {
        return _lstNSConfig;
    }

    /**
     * Builds a new map keyed by station id each call. For duplicate ids the first station in list
     * order is kept, and stations without a numeric id share key 0.
     */
    public Map<Integer, NStation> GetMap() {
        Map<Integer, NStation> map = new HashMap<Integer, NStation>();
        for (NStation ns : _lstNSConfig) {
            int nid = ns.NID;
            if (!map.containsKey(nid))
                map.put(nid, ns);
        }
        return map;
    }
}
