package com.branoro.vitalsign.logic;

import static org.junit.Assert.assertEquals;

import com.branoro.vitalsign.data.StatusData;

import org.junit.Test;

public class LimitCmpMgrTest {

    /** RR past its extreme limit (a level-2 result) raises the warning and the RR-high bit. */
    @Test
    public void valueBeyondExtremeLimitIsFlagged() {
        LimitCmpMgr m = new LimitCmpMgr();
        m.setLimit(0, 11, 30, 8, 40, 5);
        StatusData st = new StatusData();
        m.compare(0, 11, 45, st);
        assertEquals(1, st.Warning);
        assertEquals(8, st.Limit);
    }
}
