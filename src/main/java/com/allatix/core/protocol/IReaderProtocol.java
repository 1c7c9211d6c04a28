/*
 * Gives a header length and reads a body length from header bytes in a given byte order.
 */
package com.allatix.core.protocol;

import java.nio.ByteOrder;

public interface IReaderProtocol {
    int getHeaderLength();
    int getBodyLength(byte[] header, ByteOrder byteOrder);
}
