/*
 * Checks NativeStream over a real loopback socket. The test receives 100 bytes from the peer,
 * sends a slice back, and then closes the stream while data is still arriving. The peer is
 * accepted after connect() returns, which works because the listener's backlog holds the pending
 * connection.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeStreamTest {

    @Test
    public void receivesAndSendsOverLoopback() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            NativeStream stream = new NativeStream(16);
            stream.connect("127.0.0.1", server.getLocalPort());
            try (Socket peer = server.accept()) {
                byte[] sent = new byte[100];
                for (int i = 0; i < sent.length; i++) sent[i] = (byte) (i * 7);
                peer.getOutputStream().write(sent);
                long end = System.currentTimeMillis() + 5000;
                while (stream.available() < sent.length && System.currentTimeMillis() < end) Thread.sleep(10);
                byte[] got = new byte[200];
                // A buffer larger than the data still gets exactly the 100 bytes buffered.
                assertEquals(100, stream.read(got));
                assertArrayEquals(sent, java.util.Arrays.copyOf(got, 100));

                assertTrue(stream.isConnected());
                // Offset 1 and length 2 send only the bytes 8 and 7, which the peer reads back in
                // full.
                assertTrue(stream.send(new byte[] {9, 8, 7, 6}, 1, 2));
                byte[] back = new byte[2];
                new DataInputStream(peer.getInputStream()).readFully(back);
                assertArrayEquals(new byte[] {8, 7}, back);

                peer.getOutputStream().write(sent);
                stream.close();
                // After close, read returns 0 even though the peer has just written more data.
                assertEquals(0, stream.read(got));
            }
        }
    }
}
