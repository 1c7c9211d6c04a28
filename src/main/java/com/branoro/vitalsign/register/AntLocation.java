/*
 * Position and display text of one antenna, set by the XML readers.
 */
package com.branoro.vitalsign.register;

public class AntLocation {
    public int x;
    public int y;
    public String LocationName;
    public String LocationUID;
    public String Display;

    public AntLocation() {
    }
}
