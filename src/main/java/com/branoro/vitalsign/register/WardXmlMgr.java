/*
 * Parses a Ward.xml file with dom4j into a list of Ward objects and keeps the name and numeric id
 * of its NurseStation element. GetInstance caches one parser per station name and builds it only
 * once. ListWards and GetMap then read the parsed list.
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

public class WardXmlMgr {
	private static final String TAG = "WardXmlMgr";
	private static Map<String, WardXmlMgr> _mapInstance = null;
	private String _path;
	/**
	 * Stays -1 when the file fails to parse or has no NurseStation element directly under the
	 * root.
	 */
	private int _NID = -1;
	private List<Ward> _lstWardBedConfig = new ArrayList<>();
	private String _nsName;

	public WardXmlMgr(String path) {
		_path = path;
		try {
			File inputFile = new File(path);
			SAXReader reader = new SAXReader();
			Document document;

			document = reader.read(inputFile);

			Element root = document.getRootElement();
			Log.v("RegTest", "Root element1 :" + root.getName());

			Element Root = null;
			if (null != root) {
				// This XPath is relative, so only the first NurseStation that is a direct child of
				// the root element is read.
				Node node = root.selectSingleNode("NurseStation");
				if (null != node) {
					Root = (Element) node;
					_nsName = Root.attributeValue("name");
					// NumberUtils.toInt gives 0 for a missing or non-numeric id, so -1 means only
					// that no station element was read.
					_NID = NumberUtils.toInt(Root.attributeValue("id"));
				}
			}
			if (null != Root) {
				List<Node> nodeWards = Root.selectNodes("Ward");
				for (int i = 0; i < nodeWards.size(); i++) {
					Element wardNode = (Element) nodeWards.get(i);
					Ward wardBed = new Ward();
					wardBed.Name = wardNode.attributeValue("name");
					wardBed.x = NumberUtils.toInt(wardNode.attributeValue("x"));
					wardBed.y = NumberUtils.toInt(wardNode.attributeValue("y"));
					wardBed.width = NumberUtils.toInt(wardNode.attributeValue("w"));
					wardBed.height = NumberUtils.toInt(wardNode.attributeValue("h"));

					_lstWardBedConfig.add(wardBed);
				}
			}

		} catch (DocumentException e) {
			// A parse failure is only printed, and the object is still built with an empty list.
			e.printStackTrace();
		}
	}

	public static WardXmlMgr GetInstance(String name, String path) {
		if (null == _mapInstance)
			_mapInstance = new HashMap<String, WardXmlMgr>();

		// Instances are cached by name, so later calls with the same name return the first
		// instance and ignore their path.
		if (!_mapInstance.containsKey(name)) {
			// Example: /x/ns1 and /x/ns1/ both become /x/ns1/Ward.xml, and a path already ending
			// in Ward.xml is used as given.
			if (!path.endsWith("Ward.xml")) {
				if (!path.endsWith("/"))
					path += "/";
				path += "Ward.xml";
			}

			WardXmlMgr mgr = new WardXmlMgr(path);
			_mapInstance.put(name, mgr);
		}
		return _mapInstance.get(name);
	}
	public int getNID(){
		return _NID;
	}
	public String getNsName(){
		return _nsName;
	}
	public List<Ward> ListWards() {
		return _lstWardBedConfig;
	}

	public Map<String, Ward> GetMap() {
		Map<String, Ward> map = new HashMap<String, Ward>();
		// The first ward with each name wins, and later duplicates are dropped.
		for (Ward w : _lstWardBedConfig) {
			String key = w.Name;
			if (!map.containsKey(key)) {
				map.put(key, w);
			}
		}
		
		return map;
	}
}
