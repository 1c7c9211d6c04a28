/*
 * Holds the maxLink value carried by each antenna's slv part.
 */
package com.branoro.vitalsign.register;

public class AntSlave {
    public AntSlave() {
    }

    public int maxLink;
}
