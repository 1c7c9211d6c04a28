/*
 * Reads a bed XML file with the standard DOM parser into Bed records, under one global instance
 * and with the path used exactly as given. The constructor parses at once, taking the first
 * NurseStation anywhere in the document and every Bed element below it at any depth. ListBeds
 * returns the result.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BedXmlMgrQ {
    private static final String TAG = "BedXmlMgr";
    private static BedXmlMgrQ _instance = null;
    private List<Bed> _lstBedConfig = new ArrayList<Bed>();
    private String _path;

    private String _nsName;
    private int _NID = -1;

    /**
     * One shared instance; the path only matters on the first call.
     */
    public static BedXmlMgrQ GetInstance(String path) {
        if (_instance == null) {
            _instance = new BedXmlMgrQ(path);
        }
        return _instance;
    }


    /**
     * Checked parser and I/O exceptions are printed and logged, leaving the list empty.
     */
    public BedXmlMgrQ(String path) {
        _path = path;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputStream is = new FileInputStream(new File(path));
            Document doc;
            try {
                doc = dBuilder.parse(is);
            } finally {
                // Runs even when parse throws, so the file stream is always released.
                is.close();
            }
            Element element = doc.getDocumentElement();
            element.normalize();
            // Searches the whole tree; only the first NurseStation in document order supplies the
            // id given to every bed.
            NodeList NurseStations = doc.getElementsByTagName("NurseStation");
            NodeList Beds = null;
            if (NurseStations != null && NurseStations.getLength() > 0) {

                Log.v(TAG, "NurseStations!=null && NurseStations.getLength()>0");
                Element eRoot = (Element) NurseStations.item(0);
                _nsName = eRoot.getAttribute("name");
                _NID = NumberUtils.toInt(eRoot.getAttribute("id"));
                // Bed elements at any depth below the station are collected, not only direct
                // children.
                Beds = eRoot.getElementsByTagName("Bed");

            } else {
                Log.v(TAG, "NurseStations==null || NurseStations.getLength()==0");
            }

            if (Beds != null) {

                for (int i = 0; i < Beds.getLength(); i++) {
                    Node node = Beds.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element eAnt = (Element) Beds.item(i);
                        Bed bed = new Bed();
                        bed.NID=_NID;
                        // Missing attributes come back as empty strings: id and ant become 0
                        // through toInt, while label and ward stay empty strings rather than null.
                        bed.id = NumberUtils.toInt(eAnt.getAttribute("id"));
                        bed.AntID=NumberUtils.toInt(eAnt.getAttribute("ant"));
                        bed.Label=eAnt.getAttribute("label");
                        bed.WardName=eAnt.getAttribute("ward");
                        _lstBedConfig.add(bed);

                    }

                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.v(TAG, "ParserConfigurationException e" + e.getMessage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.v(TAG, " FileNotFoundException e" + e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            Log.v(TAG, "SAXExcepton" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "IOException" + e.getMessage());
        }
    }
    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Bed> ListBeds(){
        return _lstBedConfig;
    }
}
