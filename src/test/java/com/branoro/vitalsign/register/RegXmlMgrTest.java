/*
 * Checks that RegXmlMgrQ and RegXmlMgr, first asked for a register file that does not exist yet,
 * return empty lists, then read and add to the file once it appears. Both classes' static instance
 * fields are reset first, so the GetInstance calls here create their instances while the file is
 * absent.
 */
package com.branoro.vitalsign.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegXmlMgrTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** A register file that is missing at the first call is read, and added to, once it is there. */
    @Test
    public void missingRegisterFileIsReadOnceItIsThere() throws Exception {
        ReflectionHelpers.setStaticField(RegXmlMgrQ.class, "_instance", null);
        ReflectionHelpers.setStaticField(RegXmlMgr.class, "_mapInstance", null);
        String path = new File(dir.getRoot(), "Reg.xml").getPath();
        assertTrue(RegXmlMgrQ.GetInstance(path).ListRegs().isEmpty());
        assertTrue(RegXmlMgr.GetInstance("NS1", path).ListRegs().isEmpty());

        // A minimal file with one NurseStation named NS1, the name RegXmlMgr is asked for.
        Files.write(new File(path).toPath(),
                "<Root><NurseStation name=\"NS1\" id=\"1\"/></Root>".getBytes(StandardCharsets.UTF_8));
        RegXmlMgrQ.GetInstance(path).AddReg(1, "A", "01", "20250101120000", "P001", "Ann", 1, 1, 0);
        assertEquals(1, RegXmlMgrQ.GetInstance(path).ListRegs().size());
        RegXmlMgr.GetInstance("NS1", path).addReg(2, "A", "02", "20250101120000", "P002", "Bo", 1, 1, 0);
        // A count of 2 shows RegXmlMgr sees the entry RegXmlMgrQ added to the same file, plus its
        // own.
        assertEquals(2, RegXmlMgr.GetInstance("NS1", path).ListRegs().size());
    }
}
