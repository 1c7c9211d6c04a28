/*
 * Maps each nurse station name to its bed list. The constructor takes the stations from
 * NStationXmlMgr, joins rootInstall and each Install value by plain concatenation, and stores the
 * list held by that name's cached BedXmlMgr.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.NStation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BedClusterMgr {
    private String _rootInstall;
    private static BedClusterMgr _instance = null;
    public Map<String, List<Bed>> _mapBedCluster = new HashMap<String, List<Bed>>();

    public BedClusterMgr(String rootInstall) {
        _rootInstall = rootInstall;
        _mapBedCluster.clear();
        List<NStation> lstNStation = NStationXmlMgr.GetInstance(rootInstall).GetList();
        for (NStation ns : lstNStation) {
            Log.v("RegTest", String.format("ns.name=%s,path=%s", ns.Name, ns.Install));
            BedXmlMgr bedXml = BedXmlMgr.GetInstance(ns.Name, rootInstall + ns.Install);
            _mapBedCluster.put(ns.Name, bedXml.ListBeds());
        }
    }

    /**
     * Builds on the first call only; later calls return that instance and ignore their argument.
     */
    public static BedClusterMgr GetInstance(String rootInstall) {
        if (_instance == null) {
            _instance = new BedClusterMgr(rootInstall);
        }
        return _instance;
    }

}
