/*
 * Checks that NativeFTDIStream's read thread moves bytes from an FT_Device into its ring buffer
 * and hands them to read() in order, and that it notices the device closing. The ring holds 256
 * bytes while 1000 are queued, so the loop drains 100 bytes at a time with short sleeps and gives
 * up after five seconds. Closing the device must end the connection and count exactly one read
 * error.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ftdi.j2xx.FT_Device;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFTDIStreamTest {

    @Test
    public void readThreadFillsRingFromDevice() throws Exception {
        FT_Device device = new FT_Device();
        byte[] sent = new byte[1000];
        // Multiplying by the odd number 13 gives every byte value once per 256 positions, so a
        // misplaced wrap shows up as a mismatch.
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) (i * 13);
        device.receive(sent);
        // A ring smaller than what arrives: the reads wrap and the rest waits in the device.
        NativeFTDIStream stream = new NativeFTDIStream(256);
        assertTrue(stream.open(device));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[100];
        long end = System.currentTimeMillis() + 5000;
        while (got.size() < sent.length && System.currentTimeMillis() < end) {
            // Each read adds only the number of bytes it returns.
            got.write(buf, 0, stream.read(buf));
            Thread.sleep(2);
        }
        assertArrayEquals(sent, got.toByteArray());
        assertEquals(1000, stream.getBytesReceived());

        device.close();
        end = System.currentTimeMillis() + 5000;
        while (stream.isConnected() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(stream.isConnected());
        // The failed read after the close is counted once and is not retried.
        assertEquals(1, stream.getReadErrors());
        stream.close();
    }
}
