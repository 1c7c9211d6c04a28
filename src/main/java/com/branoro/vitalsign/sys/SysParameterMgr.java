/*
 * Parses settings from an InputStream with the standard DOM parser and loads the station list
 * named by the Install section into a SysParameter. The constructor finds the first VitalGuard
 * element and scans its direct child elements. It normalises the install path the same way
 * SysParamMgr does, then reads NStation.xml under that path through GetNStations. Parser, SAX and
 * I/O errors are printed and leave the SysParameter defaults in place.
 */
package com.branoro.vitalsign.sys;

import android.util.Log;

import com.branoro.vitalsign.data.NStation;
import com.branoro.vitalsign.register.NStationXmlMgr;
import com.allatix.socket.common.interfaces.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SysParameterMgr {

	private SysParameter mSysParam = new SysParameter();

	private static final String TAG = "SysParameterMgr";

	public SysParameterMgr(InputStream is) {
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			try {
				// External entity features are turned off when the factory supports them. An
				// unsupported feature raises ParserConfigurationException, which is ignored, and
				// any remaining setFeature call is skipped.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser does not support these features
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			Element element = doc.getDocumentElement();
			// normalize merges adjacent text nodes and removes empty ones beneath the root.
			element.normalize();

			// Searches the whole document, not just the root. If there is no VitalGuard element,
			// the constructor returns and nothing is loaded.
			NodeList nRoot = doc.getElementsByTagName("VitalGuard");
			if (nRoot == null || nRoot.getLength() == 0)
				return;

			Node nodeInstall = null;
			nRoot = nRoot.item(0).getChildNodes();
			for (int i = 0; i < nRoot.getLength(); i++) {
				// Child lists also contain text and comment nodes; type 1 keeps elements only.
				if (nRoot.item(i).getNodeType() != 1)
					continue;

				Node n = nRoot.item(i);
				String name = n.getNodeName().trim().toLowerCase();
				Log.v(TAG,
						"Current Element :" + n.getNodeName() + ",nodeType="
								+ n.getNodeType());
				if ("Vars".equalsIgnoreCase(name)) {
				} else if ("Control".equalsIgnoreCase(name)) {
				} else if ("Print".equalsIgnoreCase(name)) {
				} else if ("DataSource".equalsIgnoreCase(name)) {
				} else if ("SignalDisplay".equalsIgnoreCase(name)) {
				} else if ("DataFile".equalsIgnoreCase(name)) {
				} else if ("Database".equalsIgnoreCase(name)) {
				} else if ("SignalProcess".equalsIgnoreCase(name)) {
				} else if ("Event".equalsIgnoreCase(name)) {
				} else if ("Audio".equalsIgnoreCase(name)) {
				} else if ("Retrieve".equalsIgnoreCase(name)) {
				} else if ("TPRMode".equalsIgnoreCase(name)) {
				} else if ("HISUpload".equalsIgnoreCase(name)) {
				} else if ("ADTDownload".equalsIgnoreCase(name)) {
				} else if ("Synchronize".equalsIgnoreCase(name)) {
				} else if ("Install".equalsIgnoreCase(name)) {
					nodeInstall = n;
				} else if ("Tracking".equalsIgnoreCase(name)) {
				} else if ("HRV".equalsIgnoreCase(name)) {
				} else if ("Gait".equalsIgnoreCase(name)) {
				} else if ("Log".equalsIgnoreCase(name)) {
				}
			}
			if (nodeInstall != null && nodeInstall instanceof Element) {
				// getElementsByTagName searches all descendants, so a nested path element also
				// counts. item(0) is null when there is none, which gives "" and then "/install".
				Node nodePath = ((Element) nodeInstall)
						.getElementsByTagName("path").item(0);
				String val = nodePath == null ? "" : nodePath.getTextContent();
				Log.v(TAG, "install path val=" + val);
				mSysParam.Install.Path = TextUtils.isEmpty(val) ? "/install" : val;
				if (!StringUtils.startsWith(mSysParam.Install.Path, "/"))
					mSysParam.Install.Path = "/" + mSysParam.Install.Path;
				String pathNs = "/storage/self/primary/VitalGuard"
						+ mSysParam.Install.Path + "/NStation.xml";
				Log.v(TAG, "pathNS=" + pathNs);
				// The station map replaces the Install default; for example, install path "/cfg"
				// looks for .../VitalGuard/cfg/NStation.xml, and an absent file gives an empty
				// map.
				mSysParam.Install.stations = GetNStations(pathNs);
				for (Map.Entry<Integer, NStation> entry : mSysParam.Install.stations.entrySet()) {
					Log.v(TAG, "entry.key=" + entry.getKey() + ",NSName=" + entry.getValue().Name);
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Returns NStationXmlMgr's map for an existing file; otherwise it returns a new empty map.
	 */
	private Map<Integer, NStation> GetNStations(String path) {
		File f = new File(path);
		NStationXmlMgr nsXml = null;
		if (f.exists()) {
			Log.v(TAG, "NS file exist");
			nsXml = new NStationXmlMgr(path);
		} else {
			Log.v(TAG, "NS file is NOT exist");
			return new HashMap<Integer, NStation>();
		}
		return nsXml.GetMap();
	}

}
