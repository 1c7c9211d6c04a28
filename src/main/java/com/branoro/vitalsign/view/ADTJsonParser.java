/*
 * Turns JSON text holding a "regs" array into RegPanel objects, one per entry, and sorts them by
 * ward name joined to bed label. Each key is read with a strict getter, so a missing or mistyped
 * key throws JSONException. The exception is logged and ends the loop, and the panels built before
 * the failing entry are still sorted and returned. main runs the parser on the built-in sample.
 */
package com.branoro.vitalsign.view;

import android.util.Log;

import com.branoro.vitalsign.register.RegPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADTJsonParser {

    /**
     * Sample input with a single entry; main is its only user.
     */
    private static final String YOUR_JSON_STRING = "{\"regs\":[{\"panel\":2,\"ward\":\"907\",\"bed\":\"A\",\"N\":91,\"R\":7,\"B\":4,\"ts\":\"20250519160324\",\"patn\":\"bed004\",\"name\":\"\",\"dev\":\"22B9D0000086\",\"lead\":1,\"leadsel\":0,\"leadord\":0,\"gainopt\":0,\"spike\":0}]}";

    public static void main(String[] args) {
        parseRegsData(YOUR_JSON_STRING); // Call the static method
    }

    public static List<RegPanel> parseRegsData(String jsonString) {
        List<RegPanel> rgs = new ArrayList<>();
        try {
            // Malformed text or a missing "regs" array throws here, and the method then returns an
            // empty list.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray regsArray = jsonObject.getJSONArray("regs");
            System.out.println("Number of 'regs' entries: " + regsArray.length());

            for (int i = 0; i < regsArray.length(); i++) {
                RegPanel r = new RegPanel();
                JSONObject regEntry = regsArray.getJSONObject(i);
                r.panelID = regEntry.getInt("panel");
                r.wardBed.WardName = regEntry.getString("ward");
                r.wardBed.BedLabel = regEntry.getString("bed");
                r.sensor.NID = regEntry.getInt("N");
                r.sensor.RID = regEntry.getInt("R");
                r.sensor.BID = regEntry.getInt("B");
                regEntry.getString("ts");
                r.patient.ID = regEntry.getString("patn");
                r.patient.Name = regEntry.getString("name");
                r.sensor.RegSN = regEntry.getString("dev");
                // The casts to short keep only the low 16 bits, so a value of 70000 becomes 4464.
                r.sensor.leadCount = (short) regEntry.getInt("lead");
                r.sensor.leadSelect = (short) regEntry.getInt("leadsel");
                r.sensor.leadOrder = (short) regEntry.getInt("leadord");
                r.sensor.gainOpt = (short) regEntry.getInt("gainopt");
                // Every parsed panel starts out marked not in use.
                r.inUse = false;
                r.regTime = regEntry.getString("ts");
                rgs.add(r);
            }

        } catch (JSONException e) {
            Log.v("","Error parsing 'regs' JSON data: " + e.getMessage());
            e.printStackTrace();
        }
        // The sort runs after the try, so it also orders a partial list.
        Collections.sort(rgs, new Comparator<RegPanel>() {
            @Override
            public int compare(RegPanel o1, RegPanel o2) {
                // The keys are joined before comparing, so ward "90" with bed "7A" ties with ward
                // "907" with bed "A".
                return (o1.wardBed.WardName + o1.wardBed.BedLabel)
                        .compareTo(o2.wardBed.WardName + o2.wardBed.BedLabel);
            }
        });

        return rgs;
    }
}
