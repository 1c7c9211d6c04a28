/*
 * Loads the same registration XML with the standard W3C DOM parser into a list of Reg entries and
 * supports adding a panel, saving the document back through a Transformer. GetInstance keeps one
 * instance for the process and builds it through the constructor, which takes the first
 * NurseStation element anywhere in the document and every Reg element beneath it. AddReg appends a
 * new Reg element and entry only when the panel is not already listed, then rewrites the file at
 * the stored path.
 */
package com.branoro.vitalsign.register;

import android.util.Log;

import com.branoro.vitalsign.data.DataLimitFloat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RegXmlMgrQ {

    /**
     * Null until the first GetInstance call; replaced only while the held instance has no parsed
     * document.
     */
    private static RegXmlMgrQ _instance=null;
    private static final String TAG = "RegXmlMgrQ";

    private String _path;
    private String _nsName;
    private int _NID=-1;
    private List<Reg> _lstRegConfig=new ArrayList<Reg>();
    private Document _xmlDoc;
    private Element _nodeNStation;

    public RegXmlMgrQ(String path) {
        _path=path;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            // The try-with-resources closes the input stream once parsing finishes, also when
            // parse throws.
            try (InputStream inputFile=new FileInputStream(new File(path))) {
                doc = dBuilder.parse(inputFile);
            }
            Element element = doc.getDocumentElement();
            element.normalize();

            _xmlDoc = doc;

            // gets NurseStation elements in the XML.
            NodeList nRoot = _xmlDoc.getElementsByTagName("NurseStation");
            Element eRoot =null;
            if (nRoot == null || nRoot.getLength()==0) {
                Log.v(TAG,"nRoot==null || nRoot.getLength()==0");
                // Returning here leaves _xmlDoc set but _nodeNStation null, so AddReg does nothing
                // and GetInstance never reads the file again.
                return;
            } else {
                // Fulfill the information of NurseStation element.
                eRoot = (Element) nRoot.item(0);
                _nsName = eRoot.getAttribute("name");
                _NID = NumberUtils.toInt(eRoot.getAttribute("id"));
            }
            // Fulfill all the Reg elements in the XML file.
            NodeList nRegs = eRoot.getElementsByTagName("Reg");
            _nodeNStation = eRoot;
            for (int j = 0; j < nRegs.getLength(); j++) {
                // To avoid the non-element nodes such as Comment.
                if (nRegs.item(j).getNodeType() == Node.ELEMENT_NODE) {
                    Element eReg = (Element) nRegs.item(j);
                    Reg reg = new Reg();
                    // getAttribute returns an empty string for a missing attribute, which toInt
                    // turns into 0 and trimToNull into null, so spike falls back to 0 and gender
                    // to 1, while bedLabel, wardName, devSn and ts become empty strings rather
                    // than null.
                    reg.panel = NumberUtils.toInt(eReg.getAttribute("panel"));

                    reg.bedLabel = eReg.getAttribute("bedLabel");
                    reg.wardName = eReg.getAttribute("wardName");
                    reg.timeSlot = NumberUtils.toInt(eReg.getAttribute("timeSlot"));
                    reg.devSn = eReg.getAttribute("devSn");
                    reg.ts = eReg.getAttribute("ts");
                    reg.status = NumberUtils.toInt(eReg.getAttribute("status"));
                    reg.type = NumberUtils.toInt(eReg.getAttribute("type"));
                    reg.mode = NumberUtils.toInt(eReg.getAttribute("mode"));
                    int lead = 0;
                    String s = StringUtils.trimToNull(eReg.getAttribute("lead"));
                    if (s != null) lead = NumberUtils.toInt(eReg.getAttribute("lead"));
                    reg.setLead(lead);
                    reg.spike = 0;
                    s = StringUtils.trimToNull(eReg.getAttribute("spike"));
                    if (s != null) reg.spike = NumberUtils.toInt(eReg.getAttribute("spike"));

                    reg.patient.ID = StringUtils.trimToEmpty(eReg.getAttribute("patient"));
                    reg.patient.Name = StringUtils.trimToEmpty(eReg.getAttribute("patientName"));
                    reg.patient.BirthDate = StringUtils.trimToEmpty(eReg.getAttribute("BirthDate"));
                    String gender = StringUtils.trimToNull(eReg.getAttribute("gender"));
                    reg.patient.Gender = 1;
                    if (gender != null) reg.patient.Gender = NumberUtils.toInt(gender);

                    NodeList nLimits = eReg.getElementsByTagName("Limit");
                    if (nLimits != null && nLimits.getLength() > 0) {
                        for (int i = 0; i < nLimits.getLength(); i++) {
                            DataLimitFloat limit = new DataLimitFloat();
                            limit.type = 0;
                            Element eLimit = (Element) nLimits.item(i);
                            s = StringUtils.trimToNull(eLimit.getAttribute("type"));
                            // A Limit with no type keeps type 0 and is still added; for example
                            // type="3" upper="120" lower="60" gives type 3 with bounds 120 and 60.
                            if (s != null) {
                                limit.type = NumberUtils.toInt(s);
                                limit.upper = (float) NumberUtils.toDouble(eLimit.getAttribute("upper"));
                                limit.lower = (float) NumberUtils.toDouble(eLimit.getAttribute("lower"));
                            }
                            reg.regLimits.add(limit);
                        }
                    }
                    _lstRegConfig.add(reg);
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.v(TAG, "ParserConfigurationException e"+e.getMessage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.v(TAG, " FileNotFoundException e"+e.getMessage());
        } catch (SAXException e) {
            e.printStackTrace();
            Log.v(TAG, "SAXExcepton"+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "IOException"+e.getMessage());
        }

    }

    /**
     * There is one instance for the process. Once its file has loaded, later paths are ignored;
     * until then each call reads the given path again.
     */
    public static RegXmlMgrQ GetInstance(String _path) {
        if (_instance == null || _instance._xmlDoc == null) {
            Log.v("RegTest","new RegXmlMgr");
            _instance = new RegXmlMgrQ(_path);
        }
        return _instance;
    }

    /**
     * Adds a panel and rewrites the file. A listed panel above 0 is left unchanged, while panel 0
     * or below always goes to the else branch and is added again even when already listed.
     */
    public void AddReg(int panel, String wardName , String bedLabel , String ts , String patient, String patientName,int panelMode,int leadData,int spike){
        Log.v(TAG,"AddReg RegXmlMgr,step1");
        if(_xmlDoc==null || _nodeNStation==null || _lstRegConfig==null) return;

        // Detect if the inputting Panel already existed :
        Reg a = _lstRegConfig.stream().filter((Reg p) -> panel == p.panel).findAny().orElse(null);
        if(a!=null && a.panel>0)
        {
            // The panel is already registered; only log the existing node.
            Log.v(TAG,"AddReg RegXmlMgr,step2");
            // Walks all Reg elements below the station and stops at the first whose panel
            // attribute parses to the requested number.
            NodeList lstNr0=_nodeNStation.getElementsByTagName("Reg");
            for (int k = 0; lstNr0 != null && k < lstNr0.getLength(); k++) {
                Node nr0 = lstNr0.item(k);
                Element eNr0 = (Element) nr0;
                if (NumberUtils.toInt(eNr0.getAttribute("panel")) == panel) {
                    Log.v(TAG,"RegXmlMgr,step3,nr0.attributes={0}"+eNr0.getAttribute("status"));
                    break;
                }
            }
        }
        else {
            // Fulfill the input information.
            Element nodeReg = _xmlDoc.createElement("Reg");
            nodeReg.setAttribute("panel", String.valueOf(panel));
            nodeReg.setAttribute("wardName",wardName);
            nodeReg.setAttribute("bedLabel",bedLabel);
            nodeReg.setAttribute("ts",ts);
            nodeReg.setAttribute("patient",patient);
            nodeReg.setAttribute("patientName",patientName);
            nodeReg.setAttribute("devSn","");
            nodeReg.setAttribute("mode",String.valueOf(panelMode));
            nodeReg.setAttribute("lead",String.valueOf(leadData));
            nodeReg.setAttribute("spike",String.valueOf(spike));
            _nodeNStation.appendChild(nodeReg);
            // Change the memory data by inputted parameters.
            Reg reg = new Reg();
            reg.panel = panel;
            reg.wardName = wardName;
            reg.bedLabel = bedLabel;
            reg.ts = ts;
            reg.patient.ID = patient;
            reg.patient.Name = patientName;
            reg.mode = panelMode;
            reg.setLead(leadData);
            reg.spike = spike;

            _lstRegConfig.add(reg);

            // The Reg.xml file need to be saved again

            try (
                    FileOutputStream output = new FileOutputStream(_path)
            ) {
                saveXml(_xmlDoc,output);
            }
            catch (Exception ex)
            {
                Log.v(TAG, "ex = "+ex.getMessage());
            }
        }
    }

    /**
     * The live list is returned, not a copy.
     */
    public List<Reg> ListRegs(){return _lstRegConfig;}

    /**
     * Copies the whole document to the stream with an identity transformer, indenting the output
     * and marking the declaration standalone="yes"; no encoding is set, so the transformer's
     * default applies, and the caller closes the stream.
     */
    private static void saveXml(Document doc, OutputStream output)
                throws TransformerException, UnsupportedEncodingException {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");

            DOMSource source = new DOMSource(doc);
            StreamResult console = new StreamResult(output);
            transformer.transform(source, console);
    }
}
