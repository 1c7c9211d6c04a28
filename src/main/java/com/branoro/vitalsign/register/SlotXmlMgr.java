/*
 * Loads slot settings from an XML file with dom4j when the object is built and keeps one Slot per
 * Slot element. Each NurseStation element is walked in turn, and its numeric id is stamped onto
 * the slots found under its Slots child. GetInstance caches the first instance it builds. GetMap
 * and GetNumMap then index the stored list by station, antenna and slot id, and the first slot
 * wins on a repeated key.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import java.io.File;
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
import org.dom4j.io.SAXReader;

public class SlotXmlMgr {
    private static final String TAG = "SlotXmlExMgr";
    private static SlotXmlMgr _instance = null;
    private String _path, _nsName;
    private int _NID=-1;
    private List<Slot> _lstSlotConfig = new ArrayList<Slot>();
    /**
     * If reading fails, the DocumentException is printed and the list stays empty, because read
     * throws before any slot is added. Missing or non-numeric attributes become 0 through
     * NumberUtils.toInt.
     */
    public SlotXmlMgr(String path) {
        _path = path;

        try {
            File inputFile = new File(path);
            SAXReader reader = new SAXReader();
            Document document = reader.read(inputFile);
            Element rootElement = document.getRootElement();
            Log.v("RegTest","Root element1 :" + rootElement.getName());
            if (rootElement != null) {
                List<Node> eRoots = rootElement.selectNodes("NurseStation");
                for (Node nNS : eRoots) {
                    Element eRoot = (Element) nNS;
                    String nid = eRoot.attributeValue("id");
                    int NID = NumberUtils.toInt(nid);
                    String nsName = eRoot.attributeValue("name");

                    // These fields are overwritten for every station, so after the loop they hold
                    // the last station's name and id.
                    _nsName = nsName;
                    _NID = NID;

                    if (eRoot != null) {
                        Log.v("RegTest","eRoot.getName :"+eRoot.getName());
                        Node nSlotParent = eRoot.selectSingleNode("Slots");
                        Log.v("RegTest","nSlotParent :"+nSlotParent);

                        // A station with no Slots child keeps this empty list, so it contributes
                        // no slots.
                        List<Node> nSlots = new ArrayList<>();
                        if (nSlotParent != null) {
                            nSlots = nSlotParent.selectNodes("Slot");
                        }

                        for (Node nSlot : nSlots) {
                            Element eSlot = (Element) nSlot;
                            Slot slot = new Slot();

                            slot.ID = NumberUtils.toInt(eSlot.attributeValue("id"));
                            slot.Ant = NumberUtils.toInt(eSlot.attributeValue("ant"));
                            // Each slot takes the id of its enclosing NurseStation, so slots from
                            // different stations stay distinct in the maps below.
                            slot.NStation = NID;
                            slot.Panel = NumberUtils.toInt(eSlot.attributeValue("panel"));
                            slot.Wave = NumberUtils.toInt(eSlot.attributeValue("wave"));
                            slot.Type = NumberUtils.toInt(eSlot.attributeValue("type"));
                            slot.inUse = NumberUtils.toInt(eSlot.attributeValue("use"));

                            // dom4j returns null for a missing attribute, so Name can be null, and
                            // Display is then null too.
                            String name = eSlot.attributeValue("name");
                            String disp = eSlot.attributeValue("display");
                            // fall back to the name when no display text is given
                            if (StringUtils.isEmpty(disp)) {
                                disp = name;
                            }

                            slot.Name = name;
                            slot.Display = disp;

                            _lstSlotConfig.add(slot);
                        }

                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call's path is used. Every later call returns the cached instance whatever
     * path it passes.
     */
    public static SlotXmlMgr GetInstance(String path) {
        if (_instance == null) {
            Log.v("RegTest","new SlotXmlExMgr");
            _instance = new SlotXmlMgr(path);
        }

        return _instance;
    }

    public List<Slot> ListSlots() {
        return _lstSlotConfig;
    }

    public Map<String, Slot> GetMap() {

        Map<String, Slot> map = new HashMap<>();
        for (Slot s : _lstSlotConfig) {
            // E.g. NID 1, ant 10, id 3 gives "01_0A_03". The first part is the slot's own
            // station id, s.NStation.
            String key = String.format("%02X_%02X_%02X", s.NStation, s.Ant, s.ID);
            if (!map.containsKey(key)) {
                map.put(key, s);
            }
        }

        return map;
    }

    /**
     * Packs the three ids into one int: NID in bits 16 and up, RID in bits 8 to 15, BID in bits 0
     * to 7. For example NID 1, RID 10, BID 3 gives 0x010A03, which is 68099. Keys stay distinct
     * only while RID and BID fit in 0..255.
     */
    private int getNumKey(int NID, int RID, int BID) {
        return ((NID << 16) | (RID << 8) | BID);
    }

    /**
     * Uses the same station, antenna and id triple as GetMap, packed as a number. On a repeated
     * key the first slot in list order is kept.
     */
    public Map<Integer, Slot> GetNumMap() {

        Map<Integer, Slot> map = new HashMap<>();
        for (Slot s : _lstSlotConfig) {
            int key = getNumKey(s.NStation, s.Ant, s.ID);
            if (!map.containsKey(key)) {
                map.put(key, s);
            }
        }

        return map;
    }
}
