/*
 * Maps each nurse station name to its antenna list. The constructor takes the stations from
 * NSXmlMgr, joins rootInstall and each Install value by plain concatenation, and stores the list
 * held by that name's cached AntXmlMgr.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.NStation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AntClusterMgr {
    private String _rootInstall;
    private static AntClusterMgr _instance = null;
    public Map<String, List<Ant>> _mapAntCluster = new HashMap<String, List<Ant>>();

    public AntClusterMgr(String rootInstall) {
        _rootInstall = rootInstall;
        _mapAntCluster.clear();
        List<NStation> lstNStation = NSXmlMgr.GetInstance(rootInstall).GetList();
        for (NStation ns : lstNStation) {
            Log.v("RegTest", String.format("ns.name=%s,path=%s", ns.Name, ns.Install));
            AntXmlMgr antXml = AntXmlMgr.GetInstance(ns.Name, rootInstall + ns.Install);
            _mapAntCluster.put(ns.Name, antXml.ListAnts());
        }
    }

    /**
     * Builds on the first call only; later calls return that instance and ignore their argument.
     */
    public static AntClusterMgr GetInstance(String rootInstall) {
        if (_instance == null) {
            _instance = new AntClusterMgr(rootInstall);
        }
        return _instance;
    }

}
