/*
 * Parses one ward configuration file with the standard DOM parser into a list of Ward objects,
 * keeping the name and numeric id of the first NurseStation element. A single process-wide
 * instance is built on the first GetInstance call. ListWards returns the parsed list itself, and
 * GetMap indexes that list by ward name.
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

public class WardXmlMgrQ {
	private static final String TAG = "WardXmlMgr";
	private static WardXmlMgrQ _instance = null;
	private String _path;
	private int _NID = -1;
	private List<Ward> _lstWardBedConfig = new ArrayList<Ward>();
	private String _nsName;

	public WardXmlMgrQ(String path) {
		_path = path;
		NodeList NurseStations = null;
		NodeList Wards = null;
		InputStream is = null;
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			File inputFile = new File(path);
			is = new FileInputStream(inputFile);
			Document doc = dBuilder.parse(is);
			Element element = doc.getDocumentElement();
			element.normalize();
			// getElementsByTagName searches the whole document at any depth, root included, in
			// document order.
			NurseStations = doc.getElementsByTagName("NurseStation");

			if (null != NurseStations && 0 < NurseStations.getLength()) {
				Log.v(TAG, "NurseStations!=null && NurseStations.getLength()>0");
				Element root = (Element) NurseStations.item(0);
				//assume only one nursestation is defined
				_nsName = root.getAttribute("name");
				// toInt turns a missing or non-numeric id into 0.
				_NID = NumberUtils.toInt(root.getAttribute("id"));
				// This collects Ward elements at any depth below the station, not only its direct
				// children.
				Wards = root.getElementsByTagName("Ward");
			} else
				Log.v(TAG, "NurseStations==null || NurseStations.getLength()==0");
			// Wards stays null when no station exists, and the null test then skips the loop, so
			// the list stays empty.
			for (int i = 0; null != Wards && i < Wards.getLength(); i++) {
				Node node = Wards.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element		 wardNode = (Element) Wards.item(i);
					Ward wardBed = new Ward();
					wardBed.Name = wardNode.getAttribute("name");
					wardBed.x = NumberUtils.toInt(wardNode.getAttribute("x"));
					wardBed.y = NumberUtils.toInt(wardNode.getAttribute("y"));
					wardBed.width = NumberUtils.toInt(wardNode.getAttribute("w"));
					wardBed.height = NumberUtils.toInt(wardNode.getAttribute("h"));

					_lstWardBedConfig.add(wardBed);
				}
			}

		} catch (ParserConfigurationException e) {
			// Each caught exception is thrown before any ward or station attribute is read, so the
			// list stays empty and the id stays -1.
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
		} finally {
			// The stream is closed whether or not parsing succeeded, and a failure to close is
			// only logged.
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					Log.v(TAG, "IOException" + e.getMessage());
				}
			}
		}
	}

	/**
	 * The path matters only on the first call, and every later call returns that first instance
	 * whatever path it passes.
	 */
	public static WardXmlMgrQ GetInstance(String path) {
		if (null == _instance) {
			_instance = new WardXmlMgrQ(path);
		}

		return _instance;
	}

	public List<Ward> ListWards() {
		return _lstWardBedConfig;
	}

	public Map<String, Ward> GetMap() {
		Map<String, Ward> map = new HashMap<String, Ward>();
		for (Ward w : _lstWardBedConfig) {
			String key = w.Name;
			// The first ward with each name wins, and duplicates are dropped.
			if (!map.containsKey(key)) {
				map.put(key, w);
			}
		}
		
		return map;
	}
}
