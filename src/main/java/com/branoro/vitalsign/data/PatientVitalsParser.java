/*
 * Turns a JSON reply into a list of PatientVitals. parse requires a "cmd" string and a "data"
 * member. A data value of JSON null yields an empty list; otherwise each array element becomes one
 * PatientVitals.
 */
package com.branoro.vitalsign.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientVitalsParser {

    /**
     * Never returns null: any JSONException, such as a missing "cmd" or "data" key or invalid
     * text, is printed and the list built so far is returned.
     */
    public static List<PatientVitals> parse(String jsonString) {
        List<PatientVitals> patientList = new ArrayList<>();
        try {
            //create JSON object
            JSONObject mainObject = new JSONObject(jsonString);
            //"cmd" must be present
            mainObject.getString("cmd");
            // A data value of JSON null is logged and skipped, whereas a missing key makes get
            // throw.
            if(mainObject.get("data")== JSONObject.NULL){
                Log.v("IndexActivity","no patient and tpr data");
            }else{
                //retrieve data array
                JSONArray dataArray = mainObject.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    //get each object
                    JSONObject patientObject = dataArray.getJSONObject(i);
                    //retrieve related data
                    String bed = patientObject.optString("bed", "");
                    // Absent or unconvertible fields fall back to 0, 0.0 or an empty string, so a
                    // zero reading cannot be told apart from a missing one.
                    int hr = patientObject.optInt("hr", 0);
                    int op = patientObject.optInt("op", 0);
                    int rr = patientObject.optInt("rr", 0);
                    int severe = patientObject.optInt("severe", 0);
                    double surfTp = patientObject.optDouble("surfTp", 0.0);
                    double earTp = patientObject.optDouble("earTp", 0.0);
                    int bpSys = patientObject.optInt("bpSys", 0);
                    int bpDia = patientObject.optInt("bpDia", 0);
                    int spo2 = patientObject.optInt("spo2", 0);
                    String ward = patientObject.optString("ward", "");
                    int warning = patientObject.optInt("warning", 0);
                    // Location IDs arrive under the single-letter keys N, R and B.
                    int NID = patientObject.optInt("N", 0);
                    int RID = patientObject.optInt("R", 0);
                    int BID = patientObject.optInt("B", 0);
                    PatientVitals patient = new PatientVitals(ward, bed, NID, RID, BID, hr, op, rr, severe, surfTp, earTp, bpSys, bpDia, spo2, warning);
                    patientList.add(patient);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return patientList;
    }
}
