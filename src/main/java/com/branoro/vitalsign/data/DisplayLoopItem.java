/*
 * One display loop entry; timeLatched records the instant it was created.
 */
package com.branoro.vitalsign.data;

import java.time.Instant;

public class DisplayLoopItem {
    public int timeRemain;
    public int type;
    public int keep;
    public Instant timeLatched      = Instant.now();
}
