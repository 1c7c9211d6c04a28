/*
 * Loads slot settings from an XML file with the standard DOM parser when the object is built. Only
 * the first NurseStation element and the first Slots element inside it are read. Every resulting
 * Slot carries that station's id in NStation. GetInstance caches the first instance. GetMap
 * indexes the list by a hex string built from station id, antenna and slot id.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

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

public class SlotXmlMgrQ {
    private static final String TAG = "SlotXmlMgr";
    private static SlotXmlMgrQ _instance = null;
    private String _path, _nsName;
    private int _NID = -1;
    private List<Slot> _lstSlotConfig = new ArrayList<Slot>();


    /**
     * Each checked exception is printed and logged, not rethrown. Slots added before the failure
     * stay in the list, and a failure before parsing leaves it empty.
     */
    public SlotXmlMgrQ(String path) {
        _path = path;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputStream is = new FileInputStream(new File(path));
            Document doc;
            // The finally block closes the stream whether parsing succeeds or throws.
            try {
                doc = dBuilder.parse(is);
            } finally {
                is.close();
            }
            Element element = doc.getDocumentElement();
            // normalize merges adjacent text nodes and drops empty ones in the whole tree before
            // it is searched.
            element.normalize();
            // getElementsByTagName searches descendants at any depth, so item(0) below is the
            // first NurseStation in document order.
            NodeList nRoot = doc.getElementsByTagName("NurseStation");

            NodeList nSlotParent = null;
            if (nRoot != null && nRoot.getLength() > 0) {
                Log.v("SlotXmlMgr", "NurseStations!=null && NurseStations.getLength()>0");
                Element eRoot = (Element) nRoot.item(0);
                _nsName = eRoot.getAttribute("name");
                _NID = NumberUtils.toInt(eRoot.getAttribute("id"));

                nSlotParent = eRoot.getElementsByTagName("Slots");
            } else {
                Log.v("SlotXmlMgr", "NurseStations==null || NurseStations.getLength()==0");
            }

            // With no station or no Slots element the constructor returns with an empty list. In
            // the case where a station was found but has no Slots element, _NID and _nsName still
            // hold that station's values.
            if (nSlotParent == null || nSlotParent.getLength() <= 0) {
                Log.v("SlotXmlMgr", "nSlotParent==null || nSlotParent.getLength()==0");
                return;
            }

            Element eSlotParent = (Element) nSlotParent.item(0);

            // Matches Slot elements at any depth below the first Slots element, not only its
            // direct children.
            NodeList nSlots = eSlotParent.getElementsByTagName("Slot");
            for (int i = 0; i < nSlots.getLength(); i++) {
                if (nSlots.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }

                Element eSlot = (Element) nSlots.item(i);
                Slot slot = new Slot();

                // DOM getAttribute returns an empty string for a missing attribute, and
                // NumberUtils.toInt turns that into 0.
                slot.ID = NumberUtils.toInt(eSlot.getAttribute("id"));
                slot.Ant = NumberUtils.toInt(eSlot.getAttribute("ant"));
                slot.NStation = _NID;
                slot.Panel = NumberUtils.toInt(eSlot.getAttribute("panel"));
                slot.Wave = NumberUtils.toInt(eSlot.getAttribute("wave"));
                slot.Type = NumberUtils.toInt(eSlot.getAttribute("type"));
                slot.inUse = NumberUtils.toInt(eSlot.getAttribute("use"));

                // Because getAttribute gives an empty string rather than null, a missing name
                // stores an empty string, and a missing display falls back to it.
                String name = eSlot.getAttribute("name");
                String disp = eSlot.getAttribute("display");
                // fall back to the name when no display text is given
                if (StringUtils.isEmpty(disp)) {
                    disp = name;
                }

                slot.Name = name;
                slot.Display = disp;

                _lstSlotConfig.add(slot);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.v("SlotXmlMgr", "ParserConfigurationException e" + e.getMessage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.v("SlotXmlMgr", " FileNotFoundException e" + e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            Log.v("SlotXmlMgr", "SAXExcepton" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.v("SlotXmlMgr", "IOException" + e.getMessage());
        }
    }

    /**
     * The path matters only on the first call. Later calls return the cached instance.
     */
    public static SlotXmlMgrQ GetInstance(String path) {
        if (_instance == null) {
            Log.v("AntXml", "new SlotXmlMgr");
            _instance = new SlotXmlMgrQ(path);
        }

        return _instance;
    }

    public List<Slot> ListSlots() {
        return _lstSlotConfig;
    }

    /**
     * Keys use _NID, the same value every slot here holds in NStation. For example _NID 2, ant 1,
     * id 16 gives "02_01_10". On a repeated key the first slot is kept.
     */
    public Map<String, Slot> GetMap() {

        Map<String, Slot> map = new HashMap<>();
        for (Slot s : _lstSlotConfig) {
            String key = String.format("%02X_%02X_%02X", _NID, s.Ant, s.ID);
            if (!map.containsKey(key)) {
                map.put(key, s);
            }
        }

        return map;
    }

}
