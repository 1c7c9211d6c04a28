/*
 * Serializable payload that turns itself into a byte array through parse.
 */
package com.allatix.core.iocore.interfaces;

import java.io.Serializable;

public interface ISendable extends Serializable {
    byte[] parse();
}
