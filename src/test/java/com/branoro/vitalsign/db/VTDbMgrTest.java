/*
 * Opens VTDbMgr on the Robolectric application's database and checks what a fresh database is
 * seeded with: two ward groups, four beds, four registration panels and one antenna. It also
 * checks that reopening keeps stored data, that admitting a patient puts the first panel in use,
 * and that limit rows are grouped by registration. Each test opens and closes its own manager.
 */
package com.branoro.vitalsign.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branoro.vitalsign.data.DataLimits;
import com.branoro.vitalsign.register.Ant;
import com.branoro.vitalsign.register.Bed;
import com.branoro.vitalsign.register.RegPanel;
import com.branoro.vitalsign.register.WardGroup;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VTDbMgrTest {

    static VTDbMgr open() {
        // open is called before returning, because every query below relies on an opened manager.
        VTDbMgr db = new VTDbMgr(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    @Test
    public void freshDatabaseHoldsSeededWardsPanelsAndAntenna() {
        VTDbMgr db = open();
        List<WardGroup> wards = db.getWardGroups();
        assertEquals(2, wards.size());
        RegPanel bed = wards.get(0).beds.get(0);
        // The first ward's first bed is bound to station 1, antenna 0 and a positive slave ID, and
        // that slave ID must match a Bed row with the same ward name and label.
        assertEquals(1, bed.sensor.NID);
        assertEquals(0, bed.sensor.RID);
        assertTrue(bed.sensor.BID > 0);
        List<Bed> beds = db.getBeds();
        assertEquals(4, beds.size());
        assertTrue(beds.stream().anyMatch(b -> b.id == bed.sensor.BID && b.NID == 1
                && b.WardName.equals(bed.wardBed.WardName) && b.Label.equals(bed.wardBed.BedLabel)));

        List<RegPanel> panels = db.getRegPanels();
        assertEquals(4, panels.size());
        assertEquals(1, panels.get(0).panelID);
        // The first panel has ID 1 and is not in use before any addReg call.
        assertFalse(panels.get(0).inUse);

        List<Ant> ants = db.getAnts();
        assertEquals(1, ants.size());
        assertEquals(0, ants.get(0).RID);
        assertEquals("127.0.0.1", ants.get(0).net.ip);
        assertEquals(4004, ants.get(0).net.port);

        // Opening again keeps what is there.
        db.updateNStationName("ICU");
        db.close();
        db = open();
        assertEquals("ICU", db.getNStation().Name);
        assertEquals(1, db.getAnts().size());
        db.close();
    }

    @Test
    public void admittedPanelIsInUse() {
        VTDbMgr db = open();
        RegPanel bed = db.getWardGroups().get(0).beds.get(0);
        // Registers a patient on the first bed's ward and label, after which the first panel
        // reports in use with patient P001 and that bed's slave ID.
        db.addReg(1, bed.wardBed.WardName, bed.wardBed.BedLabel, "20250101120000", "P001", "Ann",
                "19800102", 1, "V1", 1, 1, 0, 0, 0);
        RegPanel p = db.getRegPanels().get(0);
        assertTrue(p.inUse);
        assertEquals("P001", p.patient.ID);
        assertEquals(bed.sensor.BID, p.sensor.BID);
        db.close();
    }

    @Test
    public void eachRegistrationKeepsItsOwnLimits() {
        VTDbMgr db = open();
        // limit is backtick-quoted because it is an SQL keyword. The rows have type 1, and the
        // assertions expect type 1 to land in hr.
        String row = "INSERT INTO `limit` (uid, reg, type, level, hi, lo, status) VALUES (?, ?, 1, 1, ?, ?, 1)";
        db.execSQL(row, new Object[] {"L1", "R1", 120, 50});
        db.execSQL(row, new Object[] {"L2", "R2", 100, 40});
        // The map is keyed by the reg column, so R1 and R2 each keep their own hr upper limit, 120
        // and 100.
        Map<String, DataLimits> limits = db.getRegLimits();
        assertEquals(120, limits.get("R1").hr.upper);
        assertEquals(100, limits.get("R2").hr.upper);
        db.close();
    }
}
