package com.branoro.vitalsign.data;

public class FrameUtil {

    /**
     * 取出對應的 byte
     * @param data
     * @return int
     */
    public static int UBYTE(byte data) {
        // Masking drops sign extension: byte -16 (0xF0) becomes 240. The result is always 0 to
        // 255.
        return 0x000000FF & data;
    }

    /**
     * 取出對應的 byte
     * @param data
     * @return short
     */
    public static short USHORT(byte data) {
        // The range is also 0 to 255, so the value never becomes negative as a short.
        return (short) (0x000000FF & data);
    }

    /**
     * 取出對應的 int
     * @param data
     * @return long
     */
    public static long ULONG(int data) {
        // The bits are treated as unsigned: -1 becomes 4294967295.
        return 0x00000000FFFFFFFFL & data;
    }

}
