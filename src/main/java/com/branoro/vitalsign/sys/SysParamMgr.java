/*
 * Reads an XML settings file with dom4j once, during construction, and fills a SysParameter with
 * what it finds; GetInstance keeps one shared manager and GetParameter hands out its SysParameter.
 * Of the root's child elements, only Install and SignalProcess are acted on. Install yields a
 * normalised install path. SignalProcess yields three maps of named items (data limits, arrest
 * settings and arrhythmia detections), each keyed by the item's trimmed name attribute. A read
 * failure is printed and leaves the defaults built by SysParameter's constructor in place.
 */
package com.branoro.vitalsign.sys;

import android.util.Log;

import com.branoro.vitalsign.data.AdjustableRange;
import com.branoro.vitalsign.data.NStation;
import com.branoro.vitalsign.data.SignalArrestAdjustNode;
import com.branoro.vitalsign.register.NStationXmlMgr;
import com.allatix.socket.common.interfaces.utils.TextUtils;

import java.io.File;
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
import org.xml.sax.SAXException;

public class SysParamMgr {

    /**
     * Shared instance, created lazily by GetInstance and never reset, so the file is read at most
     * once through that route.
     */
    private static SysParamMgr _instance = null;

    /**
     * Starts as SysParameter defaults and is filled in place by the constructor; it is never
     * reassigned, so GetParameter never returns null.
     */
    private SysParameter mSysParam = new SysParameter();

    private static final String TAG = "SysParamMgr";

    /**
     * Settings file path passed to the constructor and opened as a File there.
     */
    private String _path;

    /**
     * Parses the whole file synchronously, so constructing costs one file read and parse. A
     * DocumentException from reading is printed, and the object is still built with default
     * parameters.
     */
    public SysParamMgr(String path) {
        _path = path;
        Log.v("RegTest", "Root element1 :" + _path);

        try {
            File inputFile = new File(_path);
            SAXReader reader = new SAXReader();
            // Turns off external general and parameter entity expansion before reading. A parser
            // that rejects a feature throws SAXException, which is swallowed so reading goes on
            // with its defaults; if the first call throws, the second is skipped.
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support these features
            }
            Document document = reader.read(inputFile);
            Element eRoot = document.getRootElement();
            Log.v("RegTest", "Root element1 :" + eRoot.getName());

            // Both are remembered while scanning and handled after the loop, so the order of
            // Install and SignalProcess in the file does not matter; if a section name repeats,
            // the last occurrence wins.
            Node nodeSignalProcess = null, nodeInstall = null;

            if (eRoot != null) {
                Log.v(TAG, "eRoot.getName :" + eRoot.getName());
                Node nRoot = eRoot;

                // The pattern selects only the root's direct child elements, so deeper sections
                // are not seen here.
                List<Node> nNodes = nRoot.selectNodes("*");
                for (Node n : nNodes) {
                    Log.v(TAG, "node.Name=" + n.getName() + ",nodeType="
                            + n.getNodeType());
                    // Type 1 is the element node type; any other node kind is skipped.
                    if (n.getNodeType() != 1)
                        continue;

                    // Names are matched case-insensitively, so <install> and <INSTALL> both match.
                    // The branches other than SignalProcess and Install leave their element
                    // unused.
                    String name = n.getName().trim().toLowerCase();
                    if ("Vars".equalsIgnoreCase(name)) {
                    } else if ("Control".equalsIgnoreCase(name)) {//系统控制定义
                    } else if ("Print".equalsIgnoreCase(name)) {//打印相关设置
                    } else if ("DataSource".equalsIgnoreCase(name)) {//信号源选择
                    } else if ("SignalDisplay".equalsIgnoreCase(name)) {//信号显示
                    } else if ("DataFile".equalsIgnoreCase(name)) {
                    } else if ("Database".equalsIgnoreCase(name)) {
                    } else if ("SignalProcess".equalsIgnoreCase(name)) {
                        nodeSignalProcess = n;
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
            }
            if (nodeInstall != null) {
                Element el = (Element) nodeInstall;
                // Only a direct child named path is read; getStringValue joins all text beneath
                // it.
                String val = el.selectSingleNode("path") == null ? "" : el.selectSingleNode("path").getStringValue();
                Log.v(TAG, "install path val=" + val);
                // Example: with no path element, val is "" and the path becomes "/install"; a
                // value of "data/ns" becomes "/data/ns" after the slash check below.
                mSysParam.Install.Path = TextUtils.isEmpty(val) ? "/install"
                        : val;
                if (!StringUtils.startsWith(mSysParam.Install.Path, "/")) {
                    mSysParam.Install.Path = "/" + mSysParam.Install.Path;
                }
                // Joins the fixed storage root, the install path and the file name; "/data/ns"
                // gives .../VitalGuard/data/ns/NStation.xml.
                String pathNs = "/storage/self/primary/VitalGuard"
                        + mSysParam.Install.Path + "/NStation.xml";
                Log.v(TAG, "pathNS=" + pathNs);
            }
            if (nodeSignalProcess != null) {
                // This is null when SignalProcess has no direct DataLimit child. An existing
                // DataLimit with no Item children gives an empty list, which still clears the map
                // below.
                List<Node> nodeLimits = nodeSignalProcess.selectSingleNode("DataLimit") == null ? null
                        : nodeSignalProcess.selectSingleNode("DataLimit").selectNodes("Item");

                if (nodeLimits != null) {
                    Log.v(TAG, "nodeLimits.count=" + nodeLimits.size());
                    // The limit map is cleared rather than replaced, so any reference already held
                    // to it sees the new contents.
                    mSysParam.SignalProcess.AdjustLimits.clear();
                    for (Node nl : nodeLimits) {
                        Element eItem = (Element) nl;
                        if (eItem.attributes() == null)
                            continue;
                        DataLimitAdjustNode adjLimit = new DataLimitAdjustNode();
                        Log.v(TAG, "adjLimit.tag="+eItem.getName()+",name=" + eItem.attributeValue("name"));
                        // Items without a non-blank name are skipped. The key is trimmed while
                        // Name below keeps the raw attribute, so name=" HR " is stored under "HR"
                        // with Name " HR ".
                        String key = StringUtils.trimToNull(eItem.attributeValue("name"));
                        if (key == null)
                            continue;

                        String type = eItem.attributeValue("type");
                        // NumberUtils gives 0 for a missing or non-numeric attribute, so absent bounds
                        // read as 0; bounds are read as floats.
                        adjLimit.Limit.type = NumberUtils.toInt(type);

                        // Each flag is true only for the exact string "1"; "true", " 1" or a
                        // missing attribute all give false.
                        adjLimit.inUse = "1".equals(eItem.attributeValue("use"));
                        adjLimit.isRetrieve = "1".equals(eItem.attributeValue("retrieve"));
                        adjLimit.isExport = "1".equals(eItem.attributeValue("export"));
                        adjLimit.Name = eItem.attributeValue("name");
                        adjLimit.Limit.type = NumberUtils.toInt(type);

                        String lower = eItem.attributeValue("lower");
                        adjLimit.Limit.lower = NumberUtils.toFloat(lower);

                        String upper = eItem.attributeValue("upper");
                        adjLimit.Limit.upper = NumberUtils.toFloat(upper);

                        String extremeUpper = eItem.attributeValue("extremeUpper");
                        adjLimit.Limit.extremeUpper = NumberUtils
                                .toFloat(extremeUpper);

                        String extremeLower = eItem.attributeValue("extremeLower");
                        adjLimit.Limit.extremeLower = NumberUtils
                                .toFloat(extremeLower);
                        // Each item gets its own AdjustableRange, and its four bounds are parsed
                        // the same way as the limits above.
                        adjLimit.AdjustableRange = new AdjustableRange();
                        String upMax = eItem.attributeValue("upMax");
                        adjLimit.AdjustableRange.upMax = NumberUtils.toFloat(upMax);

                        String upMin = eItem.attributeValue("upMin");
                        adjLimit.AdjustableRange.upMin = NumberUtils.toFloat(upMin);

                        String loMax = eItem.attributeValue("loMax");
                        adjLimit.AdjustableRange.loMax = NumberUtils.toFloat(loMax);

                        String loMin = eItem.attributeValue("loMin");
                        adjLimit.AdjustableRange.loMin = NumberUtils.toFloat(loMin);

                        // The first Item for a given key wins, and later duplicates are dropped.
                        if (!mSysParam.SignalProcess.AdjustLimits
                                .containsKey(key))
                            mSysParam.SignalProcess.AdjustLimits.put(key,
                                    adjLimit);
                    }
                }

                List<Node> nodeArrests = nodeSignalProcess.selectSingleNode("Arrest") == null ? null
                        : nodeSignalProcess.selectSingleNode("Arrest").selectNodes("Item");
                if (nodeArrests != null) {
                    Log.v(TAG, "nodeArrests.count=" + nodeArrests.size());
                    // The arrest and detection maps are replaced with fresh maps whenever their
                    // section is present, unlike the limit map, which is cleared in place. An
                    // absent section leaves the existing map untouched.
                    mSysParam.SignalProcess.AdjustArrests = new HashMap<String, SignalArrestAdjustNode>();
                    for (Node nl : nodeArrests) {
                        Element eItem = (Element) nl;
                        // Unlike the limit loop, the name is checked before the attribute list; if
                        // either check fails, the item is skipped.
                        String key = StringUtils.trimToNull(eItem
                                .attributeValue("name"));
                        if (key == null)
                            continue;
                        if (eItem.attributes() == null)
                            continue;
                        SignalArrestAdjustNode arrest = new SignalArrestAdjustNode();
                        arrest.Name = eItem.attributeValue("name");
                        arrest.inUse = "1".equals(eItem.attributeValue("use"));
                        arrest.Unit = eItem.attributeValue("unit");
                        String val = eItem.attributeValue("value");
                        // value, up and lo are read with toInt, so a decimal such as "2.5" fails
                        // to parse and becomes 0.
                        arrest.Value = NumberUtils.toInt(val);
                        arrest.AdjustableRange = new AdjustableRange();
                        // The up attribute fills upMax and lo fills upMin; the range's lo* bounds
                        // are not set here.
                        arrest.AdjustableRange.upMax = NumberUtils.toInt(eItem
                                .attributeValue("up"));
                        arrest.AdjustableRange.upMin = NumberUtils.toInt(eItem
                                .attributeValue("lo"));
                        // Repeated names follow the same first-wins rule as the limits.
                        if (!mSysParam.SignalProcess.AdjustArrests
                                .containsKey(key))
                            mSysParam.SignalProcess.AdjustArrests.put(key,
                                    arrest);
                    }
                }
                List<Node> nodeDetections = nodeSignalProcess.selectSingleNode("ArrhythmiaDetection") == null ? null
                        : nodeSignalProcess.selectSingleNode("ArrhythmiaDetection").selectNodes("Item");
                if (nodeDetections != null) {
                    // Detection items get no attribute-list check; alarmcode becomes 0 when it is
                    // missing or not an integer.
                    mSysParam.SignalProcess.Detects = new HashMap<String, ArrhythmiaDetectionNode>();
                    for (Node d : nodeDetections) {
                        Element eItem = (Element) d;
                        String key = StringUtils.trimToNull(eItem
                                .attributeValue("name"));
                        if (key == null)
                            continue;
                        ArrhythmiaDetectionNode detectionNode = new ArrhythmiaDetectionNode();
                        detectionNode.Name = eItem.attributeValue("name");
                        detectionNode.Alarmcode = NumberUtils.toInt(eItem.attributeValue("alarmcode"));
                        detectionNode.inUse = "1".equals(eItem.attributeValue("use"));
                        detectionNode.isRetrieve = "1".equals(eItem.attributeValue("retrieve"));
                        detectionNode.isExport = "1".equals(eItem.attributeValue("export"));
                        if (!mSysParam.SignalProcess.Detects
                                .containsKey(key))
                            mSysParam.SignalProcess.Detects.put(key,
                                    detectionNode);
                    }
                }
            }

        } catch (DocumentException e) {
            // Only read failures are caught here, and mSysParam then keeps SysParameter's
            // defaults.
            e.printStackTrace();
        }

    }

    /**
     * Lazy singleton: path is used only on the first call, and later calls return the existing
     * instance whatever path they pass.
     */
    public static SysParamMgr GetInstance(String path) {
        if (_instance == null) {
            Log.v("RegTest", "new SysParamMgr");
            _instance = new SysParamMgr(path);
        }
        return _instance;
    }

    public SysParameter GetParameter() {
        return mSysParam;
    }

    /**
     * Returns the map NStationXmlMgr builds when the file exists; otherwise it returns a new empty
     * map on every call.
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
