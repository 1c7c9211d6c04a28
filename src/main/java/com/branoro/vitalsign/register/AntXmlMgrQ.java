/*
 * Reads an antenna XML file with the standard DOM parser into Ant records, as AntXmlMgr does with
 * dom4j, but under one global instance and with the path used exactly as given. The constructor
 * parses at once. It takes the first NurseStation anywhere in the document, then every Antenna
 * below it at any depth, reading the first Location, RF and Net descendants of each. ListAnts and
 * GetMap expose the result.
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

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AntXmlMgrQ {
    private static final String TAG = "AntXmlMgr";
    /**
     * One shared instance; the path only matters on the first GetInstance call.
     */
    private static AntXmlMgrQ _instance = null;
    private List<Ant> _lstAntConfig = new ArrayList<Ant>();
    private String _path;

    private String _nsName;
    private int _NID = -1;

    public static AntXmlMgrQ GetInstance(String path) {
        if (_instance == null) {
            _instance = new AntXmlMgrQ(path);
        }
        return _instance;
    }


    /**
     * Checked parser and I/O exceptions are printed and logged; a missing or malformed file leaves
     * the list empty.
     */
    public AntXmlMgrQ(String path) {
        _path = path;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputStream is = new FileInputStream(new File(path));
            Document doc;
            try {
                doc = dBuilder.parse(is);
            } finally {
                // Runs even when parse throws, so the file stream is released before the exception
                // reaches the catches below.
                is.close();
            }
            Element element = doc.getDocumentElement();
            element.normalize();
            // getElementsByTagName searches the whole tree, so a NurseStation at any depth counts;
            // only the first in document order is used.
            NodeList NurseStations = doc.getElementsByTagName("NurseStation");
            NodeList Antennas = null;
            if (NurseStations != null && NurseStations.getLength() > 0) {

                Log.v(TAG, "NurseStations!=null && NurseStations.getLength()>0");
                Element eRoot = (Element) NurseStations.item(0);
                _nsName = eRoot.getAttribute("name");
                _NID = NumberUtils.toInt(eRoot.getAttribute("id"));
                // Antenna elements nested at any depth below the station are collected, not just
                // direct children.
                Antennas = eRoot.getElementsByTagName("Antenna");

            } else {
                Log.v(TAG, "NurseStations==null || NurseStations.getLength()==0");
            }

            if (Antennas != null) {

                for (int i = 0; i < Antennas.getLength(); i++) {
                    Node node = Antennas.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element eAnt = (Element) Antennas.item(i);
                        Ant ant = new Ant();
                        ant.antUID = "";
                        ant.NStationUID = _nsName;
                        ant.NID = _NID;
                        ant.RID = NumberUtils.toInt(eAnt.getAttribute("id"));
                        ant.name = eAnt.getAttribute("name");
                        // Only the first Location descendant is read. Missing attributes come back
                        // as empty strings, so toInt yields 0 and Display becomes an empty string
                        // rather than null.
                        NodeList nodeLoc = eAnt.getElementsByTagName("Location");
                        if (nodeLoc != null && nodeLoc.getLength() > 0) {
                            Element eLoc = (Element) nodeLoc.item(0);
                            ant.location.LocationUID = "";
                            ant.location.LocationName = "";
                            ant.location.x = NumberUtils.toInt(eLoc.getAttribute("x"));
                            ant.location.y = NumberUtils.toInt(eLoc.getAttribute("y"));
                            ant.location.Display = eLoc.getAttribute("display");
                        }
                        NodeList nodeRF = eAnt.getElementsByTagName("RF");
                        if (nodeRF != null && nodeRF.getLength() > 0) {
                            Element eRF = (Element) nodeRF.item(0);
                            // A missing ch gives an empty string, which fails the decimal parse.
                            String sChannel=eRF.getAttribute("ch");
                            // channel may be given as two-digit hex ("0x1A") or as decimal
                            String rgx="^0x([0-9a-fA-F]{2})$";
                            // For example, 0x1A matches and becomes hex 26, while 26 is parsed as
                            // decimal. Any other value that is not decimal throws
                            // NumberFormatException, which none of the catches below handle.
                            if(sChannel.matches(rgx)){
                                sChannel=sChannel.replaceAll(rgx, "$1");
                                ant.rf.channel = Integer.parseInt(sChannel, 16);

                            }
                            else {
                                ant.rf.channel=Integer.parseInt(sChannel,10);
                            }
                            ant.rf.frequency = (float) NumberUtils.toDouble(eRF.getAttribute("freq"));
                        }
                        NodeList nodeNet = eAnt.getElementsByTagName("Net");
                        if (nodeNet != null && nodeNet.getLength() > 0) {
                            Element eNet = (Element) nodeNet.item(0);
                            ant.net.port = NumberUtils.toInt(eNet.getAttribute("port"));
                            ant.net.serverRole=NumberUtils.toInt(eNet.getAttribute("role"));
                            ant.net.ip=eNet.getAttribute("ip");
                        }
                        _lstAntConfig.add(ant);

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
    public List<Ant> ListAnts(){
        return _lstAntConfig;
    }
    /**
     * Keys are NID and RID in two-digit uppercase hex, so NID 3 and RID 26 give 03_1A; the first
     * antenna for each key is kept.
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
