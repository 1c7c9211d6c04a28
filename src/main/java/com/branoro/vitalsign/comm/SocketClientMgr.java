/*
 * Opens a TCP connection on a background thread and, while it stays open, sends the same packet
 * every 400 ms. The constructor fixes the header fields of mPk once. The thread copies those
 * fields and Info into a frame right after connecting, then resends that frame unchanged. close()
 * sets a volatile flag that the loop checks, and closes the stream and socket from the caller's
 * thread. Both exit paths of the thread end in finish(). Each open() starts a new thread that
 * reassigns clientSocket and mDataOutStream.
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

import org.json.JSONObject;

public class SocketClientMgr {
    final static  int READBUF_SIZE  = 512;
    private DataOutputStream mDataOutStream = null;
    private IExtractor mExtractor = null;

    private  Socket           clientSocket;
    private String            tmp;
    private  char[]           rbuf   = new char[READBUF_SIZE];
    private BufferedReader br;
    private BufferedWriter bw;
    private JSONObject     jsonRead;
    private JSONObject     jsonWrite;
    private Thread            thread;
    private volatile boolean  mClosed = false;

    private PacketData            mPk = new PacketData();

    /**
     * The thread reads these values only once, right after it connects, so changes to mPk after
     * that point never reach the frame it keeps resending.
     */
    public SocketClientMgr() {
        mPk.RawData.headA      =((byte) 0xEB);
        mPk.RawData.headB      =((byte) 0xEB);
        mPk.RawData.ChkSum     =((byte) 0xEB);
        mPk.RawData.NStationID =((byte) 1);
        mPk.RawData.RAntennaID =((byte) 10);
        mPk.RawData.BSlaveID   =((byte) 1);
        mPk.RawData.SFR        =((byte) 0);
        mPk.RawData.length     =((byte) 0xF0);
    }

    public void setExtractor(IExtractor extractor) {
        this.mExtractor = extractor;
    }

    /**
     * The flag is cleared before the thread starts, so an earlier close() cannot stop the new loop
     * at its first check.
     */
    public void open(){
        mClosed = false;
        thread =  new Thread(Connection);
        thread.start(); // 스레드 시작
    }

    /**
     * Any exception is only printed. Fields the connection thread has not assigned yet are skipped,
     * and that thread closes its socket once it sees the close.
     */
    public void close() {
        // The flag is set first, so the loop still stops at its next check even when the socket
        // and stream are not yet assigned and there is nothing to close here.
        mClosed = true;
        try{
            if (this.mDataOutStream != null) this.mDataOutStream.close();
            if (this.clientSocket != null) this.clientSocket.close();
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

                // This blocks until connected or throws; a failure goes to the outer catch, and
                // the thread ends without retrying.
                clientSocket = new Socket(serverAddr, port);

                Log.v("SocketClientMgr", "to run socket client mgr1");

                OutputStream dataOutput = null;
                try {
                    // If this throws, dataOutput stays null and gets wrapped anyway, so the first
                    // write throws NullPointerException and the outer catch ends the thread.
                    dataOutput = clientSocket.getOutputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mDataOutStream = new DataOutputStream(dataOutput);
                // Java zero-fills new arrays, so every byte past 8 + Info.length is sent as zero.
                byte[] data = new byte[306];
                data[0] = mPk.RawData.headA;
                data[1] = mPk.RawData.headB;
                data[2] = mPk.RawData.ChkSum;
                data[3] = mPk.RawData.NStationID;
                data[4] = mPk.RawData.RAntennaID;
                data[5] = mPk.RawData.BSlaveID;
                data[6] = mPk.RawData.SFR;
                data[7] = mPk.RawData.length;
                int idx = 8;

                // Info starts right after the 8 header bytes; for example, a 54-byte Info fills
                // indexes 8 to 61 and leaves 62 to 305 zero.
                for(int i=0; i<mPk.RawData.Info.length; i++)
                    data[idx+i] = mPk.RawData.Info[i];

                // Once connected, Socket.isConnected() keeps returning true even after the peer
                // closes. In practice the loop ends when close() is called, or when write throws
                // and control reaches the outer catch.
                while (true) { // 연결되어 있는 동안 같은 패킷을 반복 전송
                    // Because mClosed is volatile, a close() on another thread is seen here
                    // without locking.
                    if(clientSocket.isConnected() == false || mClosed){
                        break;
                    }
                    Log.v("SocketClientMgr", "clientSocket.isConnected");
                    try {
                        // The sleep comes before the write, so the first packet goes out about 400
                        // ms after connecting; an interrupt only shortens that wait.
                        Thread.sleep(400);
                    } catch (InterruptedException iex) {
                    }
                    if(mDataOutStream != null){
                        // Once close() has closed the stream, this write throws and control passes
                        // to the outer catch.
                        mDataOutStream.write(data);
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
     * Closing the socket also closes its streams, and a second close after close() has no effect.
     */
    private void finish(){
        try {
            if (clientSocket != null) clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
