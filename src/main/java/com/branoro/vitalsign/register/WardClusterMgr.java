/*
 * Builds, once per process, a map from each nurse station name to that station's ward list, read
 * from NSXmlMgr's station list and the per-station WardXmlMgr cache.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.NStation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WardClusterMgr {
	private static WardClusterMgr _instance = null;

	public Map<String, List<Ward>> _mapWardCluster = new HashMap<String, List<Ward>>();
	private String _rootInstall;

	public WardClusterMgr(String install) {
		_rootInstall = install;
		_mapWardCluster.clear();
		List<NStation> LNs = NSXmlMgr.GetInstance(install).GetList();

		for (NStation NS : LNs) {
			Log.v("RegTest", String.format("ns.name=%s,path=%s", NS.Name, NS.Install));
			// The path is install followed directly by the station's Install value, with no
			// separator added between them.
			WardXmlMgr wardXml = WardXmlMgr.GetInstance(NS.Name, install + NS.Install);
			_mapWardCluster.put(NS.Name, wardXml.ListWards());
		}
	}

	public static WardClusterMgr GetInstance(String install) {
		if (null == _instance) {
			_instance = new WardClusterMgr(install);
		}
		return _instance;
	}
}
