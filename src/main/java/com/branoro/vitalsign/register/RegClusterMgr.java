/*
 * Loads registrations for each nurse station that NSXmlMgr lists and maps station name to its
 * list. Each list comes from a RegXmlMgr built for that station's install path under the shared
 * root. One instance is cached, and only the first call's install root is used.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.NStation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegClusterMgr {

    private String _rootInstall;
    /**
     * A public map, filled once in the constructor.
     */
    public Map<String, List<Reg>> _mapRegCluster = new HashMap<>();


    public RegClusterMgr(String rootInstall) {
        _rootInstall = rootInstall;

        _mapRegCluster.clear();

        // If the NSXmlMgr singleton already exists, its stations are used whatever rootInstall is.
        List<NStation> nStations = NSXmlMgr.GetInstance(rootInstall).GetList();
        for (NStation ns : nStations) {
            String  nsName = ns.Name;
            String path = ns.Install;
            Log.v("RegTest", String.format("ns.name=%s,path=%s", ns.Name, ns.Install));
            // The root and install path are joined directly, so any separator must already be in
            // one of them. A later station with the same name replaces the earlier map entry.
            RegXmlMgr xml = RegXmlMgr.GetInstance(nsName, rootInstall + path);
            _mapRegCluster.put(nsName, xml.ListRegs());
        }
    }

    private static RegClusterMgr _instance = null;

    public static RegClusterMgr GetInstance(String install) {
        if (_instance == null) {
            _instance = new RegClusterMgr(install);
        }

        return _instance;
    }
}
