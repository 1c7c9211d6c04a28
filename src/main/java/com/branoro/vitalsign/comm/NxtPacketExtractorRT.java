/*
 * Parses the same kind of framed byte stream, but it tracks position by the size of mCacheInfo,
 * which holds the whole frame including the header. A frame is 0xEB or 0xFB, then 0x90, a length
 * byte L, L payload bytes, RSSI, two PER bytes and a checksum. On a matching checksum, a frame
 * with L 255 becomes an NxtPacket with a 240-byte wave, and one with L of 10 or more becomes an
 * NxtInfo. Either goes to the VMFrameReceiver with source ID 0. After each buffer is parsed, its
 * bytes are also passed unchanged to the raw receiver if one is set.
 */
package com.branoro.vitalsign.comm;

import android.util.Log;

import com.branoro.vitalsign.data.IExtractor;
import com.branoro.vitalsign.data.IOriRawReceivable;
import com.branoro.vitalsign.data.IPacketReceiver;

import java.util.ArrayList;
import java.util.Arrays;

public class NxtPacketExtractorRT implements IExtractor
{
    private static final String TAG = "NxtPacketExtractorRT";


    private VMFrameReceiver m_pVMFrameReceiver;

    private int m_nPos;
    private int m_nChkSum;
    /**
     * Total frame size in bytes, L + 7, known once the length byte arrives; 0 before that.
     */
    private int m_nLength;
    private long m_nLastTick;
    private NxtStruct.NxtPacket m_nxtPk;
    private IOriRawReceivable mOriRawReceiver = null;
    private ArrayList<Byte> mCacheInfo = new ArrayList<Byte>();


    public NxtPacketExtractorRT() {
        init();

    }


    private void init()
    {
        m_pVMFrameReceiver = null;

        m_nPos = 0;
        m_nChkSum = 0;
        m_nLength = 0;
        m_nLastTick = System.currentTimeMillis();
        m_nxtPk = new NxtStruct.NxtPacket();
    }

    public void reset()
    {
        m_nPos = 0;
        m_nChkSum = 0;
        m_nxtPk = new NxtStruct.NxtPacket();
        m_nLength = 0;
        mCacheInfo.clear();
    }





    /**
     * A VMFrameReceiver must be set before a valid frame arrives, since it is called without a
     * null check and would throw NullPointerException.
     */
    public void addRawData(byte[] pBufRead, int nBytesRead)
    {

        for ( int nIdx = 0; nIdx < nBytesRead; nIdx++ )
        {
            int uCurByte = pBufRead[nIdx]&0xFF;

            if(mCacheInfo.isEmpty()){
                if(uCurByte==0xEB||uCurByte==0xfb){
                    mCacheInfo.add(pBufRead[nIdx]);
                }else reset();
            }else if(mCacheInfo.size()==1){
                    // Only 0x90 is accepted as the second byte; any other byte is dropped and
                    // parsing restarts with the next one.
                    if(uCurByte == 0x90) mCacheInfo.add(pBufRead[nIdx]);
                    else reset();
            }else if(mCacheInfo.size()==2){
                mCacheInfo.add(pBufRead[nIdx]);
                // header(3) + payload + RSSI + PER(2) + checksum
                m_nLength = 7+uCurByte;
            }else if(mCacheInfo.size()>2 && mCacheInfo.size()<m_nLength-1){
                mCacheInfo.add(pBufRead[nIdx]);
                m_nChkSum += pBufRead[nIdx]&0xFF;
            }else if(mCacheInfo.size() == m_nLength-1){
                mCacheInfo.add(pBufRead[nIdx]);
                int cks = uCurByte;
                int cks1 = (byte)(m_nChkSum%256);
                cks1 = cks1 & 0xFF;
                if(cks==cks1){
                    Byte sigSat = mCacheInfo.get(mCacheInfo.size()-2);
                    Byte gain = mCacheInfo.get(mCacheInfo.size()-3);
                    // 262 equals 255 + 7, i.e. L is 255; frames with L below 10 pass the checksum
                    // but are dropped.
                    if(m_nLength == 256+4+2){
                        NxtStruct.NxtPacket pk = dumpCacheToPk();
                        m_pVMFrameReceiver.receiveGenericPacket(pk, 0);
                    }else if(m_nLength - 7 >= 10){
                        NxtStruct.NxtInfo info = dumpCacheToInfo(m_nLength - 7);
                        m_pVMFrameReceiver.receiveGenericPacket(info, 0);
                    }

                }
                // The cache is cleared after every complete frame, matched or not.
                reset();
            }


        }
        if (mOriRawReceiver != null)
        {
            // The raw copy covers the whole buffer, including bytes outside any frame and bytes of
            // rejected frames.
            byte[] validData = Arrays.copyOfRange(pBufRead, 0, nBytesRead);
            Log.v(TAG,"NxtPacketExtractorRT,onOriRawDataReceived, size: " + nBytesRead);
            mOriRawReceiver.onOriRawDataReceived(validData);
        }


    }

    /**
     * len is the payload length L; r starts at 3 to skip the header.
     */
    private NxtStruct.NxtInfo dumpCacheToInfo(int len){
        NxtStruct.NxtInfo nxtInfo = new NxtStruct.NxtInfo();
        int r=3;
        nxtInfo.Payload.NID = mCacheInfo.get(r++);
        nxtInfo.Payload.RID = mCacheInfo.get(r++);
        nxtInfo.Payload.BID = mCacheInfo.get(r++);
        nxtInfo.Payload.SNL = mCacheInfo.get(r++);
        nxtInfo.Payload.SFR2 = mCacheInfo.get(r++);
        nxtInfo.Payload.SFR = mCacheInfo.get(r++);
        nxtInfo.Payload.SSCnt[0] = mCacheInfo.get(r++);
        nxtInfo.Payload.SSCnt[1] = mCacheInfo.get(r++);
        nxtInfo.Payload.Cmd = mCacheInfo.get(r++);

        // Nine fields were read and one payload byte is left for AesCks, so len-10 content bytes
        // remain; for len 10 there are none. Bytes beyond Content's length are read and discarded
        // to keep r aligned.
        len = len-10;
        for(int i=0; i<len; i++){
            Byte b = mCacheInfo.get(r++);
            if(i < nxtInfo.Payload.Content.length){
                nxtInfo.Payload.Content[i] = b;
            }
        }

        // AesCks is the last payload byte, at index len+2; the trailer follows up to index len+6,
        // the final cache entry.
        nxtInfo.Payload.AesCks = mCacheInfo.get(r++);
        nxtInfo.RSSI = mCacheInfo.get(r++);
        nxtInfo.Per[0] = mCacheInfo.get(r++);
        nxtInfo.Per[1] = mCacheInfo.get(r++);
        nxtInfo.Cks = mCacheInfo.get(r++);
        return nxtInfo;
    }

    /**
     * Called only for L 255: 14 fields at indices 3-16 and 240 wave bytes at 17-256 fill all of
     * the payload but one byte.
     */
    private NxtStruct.NxtPacket dumpCacheToPk(){
        NxtStruct.NxtPacket pk = new NxtStruct.NxtPacket();
        int r=3;
        pk.Payload.NID = mCacheInfo.get(r++);
        pk.Payload.RID = mCacheInfo.get(r++);
        pk.Payload.BID = mCacheInfo.get(r++);
        pk.Payload.SNL = mCacheInfo.get(r++);
        pk.Payload.SFR2 = mCacheInfo.get(r++);
        pk.Payload.SFR = mCacheInfo.get(r++);
        pk.Payload.SSCnt[0] = mCacheInfo.get(r++);
        pk.Payload.SSCnt[1] = mCacheInfo.get(r++);
        pk.Payload.HR = mCacheInfo.get(r++);
        pk.Payload.Gsensor_X = mCacheInfo.get(r++);
        pk.Payload.Gsensor_Y = mCacheInfo.get(r++);
        pk.Payload.Gsensor_Z = mCacheInfo.get(r++);
        pk.Payload.SigSat = mCacheInfo.get(r++);
        pk.Payload.Gain = mCacheInfo.get(r++);

        pk.Payload.Wave = new byte[240];
        for(int i=0; i<pk.Payload.Wave.length; i++){
            pk.Payload.Wave[i] = mCacheInfo.get(r++);
        }
        r++; // payload byte 254 is spare; RSSI follows it

        pk.RSSI = mCacheInfo.get(r++);
        pk.Per[0] = mCacheInfo.get(r++);
        pk.Per[1] = mCacheInfo.get(r++);
        pk.Cks = mCacheInfo.get(r++);
        return pk;
    }

    @Override
    public void addRawData(char[] pBufRead, int nBytesRead)
    {
    }

    /**
     * The receiver is ignored; decoded frames go only to the VMFrameReceiver.
     */
    @Override
    public void setPacketReceiver(IPacketReceiver receiver) {

    }


    @Override
    public void setOriRawReceiver(IOriRawReceivable receiver)
    {
        mOriRawReceiver = receiver;
    }

    public void setVMFrameReceiver(VMFrameReceiver vmFrameReceiver)
    {
        Log.v(TAG,"setVMFrameReceiver");
        m_pVMFrameReceiver = vmFrameReceiver;
    }

}
