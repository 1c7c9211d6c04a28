/*
 * Puts a PacketExtractor behind a SerialMgr on an FT_Device, pushes one legacy frame in through
 * the device and waits for the decoded packet, then checks that SerialMgr.write passes bytes out
 * to the device. The extractor is attached and the port opened before the device receives data, so
 * the frame has a place to go.
 */
package com.branoro.vitalsign.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.branoro.vitalsign.data.IPacketReceiver;
import com.branoro.vitalsign.data.PacketCargo;
import com.branoro.vitalsign.data.PacketData;
import com.branoro.vitalsign.data.PacketExtractor;
import com.branoro.vitalsign.data.PacketExtractorTest;
import com.ftdi.j2xx.FT_Device;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialMgrTest {

    @Test
    public void frameFromDeviceReachesExtractor() throws Exception {
        // A blocking queue is used because the packet may arrive on another thread. poll waits up
        // to 5 s and returns null on timeout, which then fails the test at p.RawData.
        BlockingQueue<PacketData> got = new ArrayBlockingQueue<>(4);
        PacketExtractor extractor = new PacketExtractor();
        extractor.setPacketReceiver(new IPacketReceiver() {
            @Override public void onPacketReceived(PacketData p) { got.add(p); }
            @Override public void onPacketReceived(PacketCargo cargo) { }
        });
        FT_Device device = new FT_Device();
        SerialMgr serial = new SerialMgr(device);
        serial.setExtractor(extractor);
        serial.open();
        device.receive(PacketExtractorTest.legacyFrame(3, 1, 7, 0x0102));
        PacketData p = got.poll(5, TimeUnit.SECONDS);
        assertEquals(7, p.RawData.BSlaveID);

        // write returns the number of bytes written, here 2, and the device records exactly those
        // bytes.
        assertEquals(2, serial.write(new byte[] {0x55, 0x66}));
        assertArrayEquals(new byte[] {0x55, 0x66}, device.takeWritten());
        serial.close();
    }
}
