/*
 * Queues PacketData frames from any thread and sends them over a TCP connection held by a
 * background thread. add() turns each packet into a 306-byte array under the lock _obj and appends
 * it to mListBuf. Every 400 ms the thread takes the whole list under the same lock and writes the
 * arrays in arrival order outside it, so callers of add() never wait on the network. close() sets
 * the volatile mClosed flag and closes the stream and socket; the loop then exits at its next
 * check or through the exception from a failed write, and finish() closes the socket.
 */
package com.branoro.vitalsign.comm;

import android.util.Log;

import com.branoro.vitalsign.data.IExtractor;
import com.branoro.vitalsign.data.PacketData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SocketTransmitter {
    private DataOutputStream mDataOutStream = null;
    private IExtractor mExtractor = null;

    final  static int READBUF_SIZE  = 512;
    private Socket           clientSocket;
    private String            tmp;
    private  char[]           rbuf   = new char[READBUF_SIZE];
    private BufferedReader br;
    private BufferedWriter bw;
    private JSONObject jsonRead;
    private JSONObject jsonWrite;
    /**
     * This list is shared by add() and the sender thread, and every access happens inside
     * synchronized(_obj); frames not yet taken when the thread stops stay here and are sent by a
     * later open().
     */
    private List<byte[]> mListBuf = new ArrayList<byte[]>();
    private Object _obj = new Object();
    private Thread thread;
    private volatile boolean mClosed = false;

    public void setExtractor(IExtractor extractor) {
        this.mExtractor = extractor;
    }


    /**
     * The packet's fields are copied at call time, so later changes to p do not alter the queued
     * frame. Layout: header at 0 to 7, Info at 8 to 61, RAW at 62 to 301, ErrCk at 302 to 305,
     * giving 306 bytes. A shorter Info, RAW or ErrCk throws before anything is queued.
     */
    public void add(PacketData p) {
        synchronized (_obj) {

            byte[] data = new byte[306];
            data[0] = p.RawData.headA;
            data[1] = p.RawData.headB;
            data[2] = p.RawData.ChkSum;
            data[3] = p.RawData.NStationID;
            data[4] = p.RawData.RAntennaID;
            data[5] = p.RawData.BSlaveID;
            data[6] = p.RawData.SFR;
            data[7] = p.RawData.length;     // length  idx : 7

            int idx = 8;
            for(int i=0; i<54; i++)
                data[idx+i] = p.RawData.Info[i];

            idx = idx + 54;
            for(int i=0; i<240; i++)
                data[idx+i] = (byte)p.RawData.RAW[i];

            idx = idx + 240;
            // Here idx++ advances on each step, so the loop ends with idx at 306, exactly the
            // array length.
            for(int i=0; i<4; i++)
                data[idx++] = p.RawData.ErrCk[i];

            mListBuf.add(data);
        }
    }

    /**
     * The flag is cleared first so that an earlier close() does not end the new loop at once.
     */
    public void open(){
        mClosed = false;
        thread =  new Thread(Connection);
        thread.start(); // 스레드 시작
    }

    public void close() {
        // Any exception from the two closes, including on fields not yet assigned, is only
        // printed; the flag is already set, so the loop still stops.
        mClosed = true;
        try{
            this.mDataOutStream.close();
            this.clientSocket.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private Runnable Connection = new Runnable() {

        @Override
        public void run() {

            String ip = "10.0.2.2";// IP 번호
            int port = 4004;
            Log.v("SocketClientMgr", "to run socket client mgr");
            try {
                InetAddress serverAddr  = InetAddress.getByName(ip);

                clientSocket = new Socket(serverAddr, port);

                Log.v("SocketClientMgr", "to run socket client mgr1");

                OutputStream dataOutput = null;
                try {
                    dataOutput = clientSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A null dataOutput from a failed getOutputStream makes the first write throw,
                // which ends the thread through the outer catch.
                mDataOutStream = new DataOutputStream(dataOutput);

                while (true) { // 연결되어 있는 동안 쌓인 패킷을 주기적으로 전송
                    if(clientSocket.isConnected() == false || mClosed)
                        break;

                    Log.v("SocketClientMgr", "clientSocket.isConnected");
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException iex) { }


                    if(mDataOutStream != null) {

                        List<byte[]> pkToSend = new ArrayList<byte[]>();

                        //Synchronize Code Block
                        synchronized (_obj) {
                            for (byte[] p : mListBuf) {
                                pkToSend.add(p);
                            }
                            mListBuf.clear();
                        }

                        for (byte[] q : pkToSend) {
                            // Only the first six bytes of each frame are logged.
                            Log.v("SocketClientMgr", String.format("q[3-5].%02X_%02X_%02X_%02X_%02X_%02X", q[0], q[1], q[2], q[3], q[4], q[5]));
                            // If this write fails, the rest of the batch is lost, because it was
                            // already removed from mListBuf.
                            mDataOutStream.write(q);
                        }
                        pkToSend.clear();
                    }
                }
                Log.v("SocketClientMgr", "leave loop");
                finish();

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.v("SocketClientMgr", "socket connection error ," + ex.toString());
                finish();
            }

        }
    };

    /**
     * Closing the socket also closes its output stream, and closing a socket that close() already
     * closed has no effect.
     */
    private void finish(){
        try {
            if (clientSocket != null)
                clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
