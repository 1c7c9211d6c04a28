/*
 * Parses a byte stream into frames: 0xEB, a byte from 0x90 to 0x9F, a length byte Len, Len payload
 * bytes, one RSSI byte, two PER bytes and a checksum byte. The position counter m_nPos steps
 * through the frame one byte at a time. Payload bytes are gathered in mCacheInfo, and from payload
 * offset 14 on they also go into the wave array of the packet being built. When the last byte
 * arrives and a VMFrameReceiver is set, the checksum is compared and processPacket hands the frame
 * to that receiver with the configured data source ID. Parser state survives between calls, so a
 * frame may span several addRawData calls.
 */
package com.branoro.vitalsign.comm;

import android.util.Log;

import com.branoro.vitalsign.data.IExtractor;
import com.branoro.vitalsign.data.IOriRawReceivable;
import com.branoro.vitalsign.data.IPacketReceiver;

import java.util.ArrayList;

public class NxtPacketExtractor implements IExtractor
{
    private static final String TAG = "NxtPacketExtractor";

    private boolean m_useRaw;
    private VMFrameReceiver m_pVMFrameReceiver;

    private int m_nPos;
    private int m_nChkSum;
    private int m_nTotalByte;
    private boolean m_isUseChkSum;
    private long m_nLastTick;
    private NxtStruct.NxtPacket m_nxtPk;
    /**
     * Passed with every delivered frame; stays -1 until setDataSourceID is called.
     */
    private int m_nDataSourceID;
    private IPacketReceiver m_packetReceiver = null;
    private IOriRawReceivable mOriRawReceiver = null;

    /**
     * Holds every payload byte of the current frame in arrival order, so its size equals the
     * number of payload bytes read so far.
     */
    private ArrayList<Byte> mCacheInfo = new ArrayList<Byte>();

    public NxtPacketExtractor() {
        init(false);

    }

    public NxtPacketExtractor(boolean isUseChkSum) {
        init(isUseChkSum);
    }

    private void init(boolean isUseChkSum)
    {
        m_useRaw = false;
        m_pVMFrameReceiver = null;

        m_nPos = 0;
        m_nChkSum = 0;
        m_nTotalByte = 0;
        m_isUseChkSum = isUseChkSum;
        m_nLastTick = System.currentTimeMillis();
        m_nxtPk = new NxtStruct.NxtPacket();
        m_nDataSourceID = -1;
    }

    /**
     * Makes a fresh packet instead of clearing the old one, so a packet already handed out by
     * processPacket is not overwritten by the next frame.
     */
    public void reset()
    {
        m_nPos = 0;
        m_nChkSum = 0;
        m_nxtPk = new NxtStruct.NxtPacket();

        mCacheInfo.clear();
    }

    public void setVMFrameReceiver(VMFrameReceiver vmFrameReceiver)
    {
        Log.v(TAG,"setVMFrameReceiver");
        m_pVMFrameReceiver = vmFrameReceiver;
    }

    @Override
    public void setPacketReceiver(IPacketReceiver receiver) {
        m_packetReceiver = receiver;
    }

    @Override
    public void setOriRawReceiver(IOriRawReceivable receiver) {
        mOriRawReceiver = receiver;
    }

    public void setDataSourceID(int nDataSourceID)
    {
        m_nDataSourceID = nDataSourceID;
    }


    /**
     * Char input is only logged; frames are decoded only from the byte overload.
     */
    public void addRawData(char[] pBufRead, int nBytesRead)
    {
        Log.v(TAG,"addRawData");
    }

    public void addRawData(byte[] pBufRead, int nBytesRead2)
    {

        for ( int nIdx = 0; nIdx < nBytesRead2; nIdx++ )
        {
            int uCurByte = pBufRead[nIdx]&0xFF;

            if ( m_nPos == 0 )
            {
                // A byte other than 0xEB at the start is dropped and the parser keeps waiting for
                // a header.
                if ( uCurByte == 0xEB )
                {
                    m_nxtPk.headA = pBufRead[nIdx];
                    m_nPos++;
                }
                else
                {
                    reset();
                }
            }
            else if ( m_nPos == 1 )
            {
                // On a mismatch the current byte is dropped too, not retried as a header: for EB
                // EB 90 the second EB fails here and the 90 then fails the 0xEB test.
                if ( uCurByte>=0x90 && uCurByte<=0x9F && (m_nxtPk.headA&0xFF) == 0xEB )
                {
                    m_nxtPk.headB = pBufRead[nIdx];
                    m_nPos++;
                }
                else
                {
                    Log.v(TAG,"ERROR! Reset Packet!");
                    reset();
                }
            }
            else if ( m_nPos == 2 )
            {
                // Len is read unsigned, so a frame carries 0 to 255 payload bytes and its checksum
                // sits at position Len+6.
                m_nxtPk.Len = pBufRead[nIdx];
                Log.v(TAG,String.format("m_nxtPk.Len = %d",(m_nxtPk.Len&0xFF)));
                m_nPos++;
            }
            else if ( m_nPos >= 3 && m_nPos < (m_nxtPk.Len&0xFF)+3  )//data
            {
                if( m_nPos - 3 < 8){
                    mCacheInfo.add(pBufRead[nIdx]);
                }else if(m_nPos - 3<14){
                    mCacheInfo.add(pBufRead[nIdx]);
                }else {
                    // Payload offset 14 maps to Wave[0]; bytes past the wave array's length are
                    // still cached and summed but not stored.
                    int nWaveIdx = m_nPos - 3 - 14;
                    if (nWaveIdx < m_nxtPk.Payload.Wave.length) {
                        m_nxtPk.Payload.Wave[nWaveIdx] = pBufRead[nIdx];
                    }
                    mCacheInfo.add(pBufRead[nIdx]);
                }
            	// The checksum covers payload, RSSI and both PER bytes, but not the header, length
            	// or checksum byte.
            	m_nChkSum += pBufRead[nIdx]&0xFF;
                m_nPos++;
            }
            else if ( m_nPos >= (m_nxtPk.Len&0xFF)+3 && m_nPos <= (m_nxtPk.Len&0xFF) + 3 + 2 )// RSSI,PER(2byte)
            {
            	// The first trailing byte is RSSI; the next two go to Per[0] and Per[1].
            	if(m_nPos-((m_nxtPk.Len&0xFF)+3)==0){
            		m_nxtPk.RSSI = pBufRead[nIdx];	
            	}else if(m_nPos-((m_nxtPk.Len&0xFF)+3)==1) m_nxtPk.Per[0] = pBufRead[nIdx];
            	else m_nxtPk.Per[1] = pBufRead[nIdx];
            		
            	m_nChkSum += pBufRead[nIdx]&0xFF;
                m_nPos++;
            }
            else if ( m_nPos == (m_nxtPk.Len&0xFF)+3+3 )
            {
                m_nxtPk.Cks = pBufRead[nIdx];


                // Example: Len 2, payload 0x10 0x20, RSSI 0x05 and PER 0x00 0x01 sum to 54, so the
                // checksum byte must be 0x36. The byte cast and mask leave 0 to 255 unchanged.
                int cks1 = (byte)(m_nChkSum%256);
                cks1 = cks1 & 0xFF;
                m_isUseChkSum = true;

                Log.v(TAG,String.format("Check Sum,cks1=%d,Cks=%d,Per0/1=%02X_%02X",cks1, (m_nxtPk.Cks&0xFF),(m_nxtPk.Per[0]&0xFF),(m_nxtPk.Per[1]&0xFF)));
                // Without a frame receiver the frame is discarded with no checksum test.
                if(m_pVMFrameReceiver != null)
                {
                    if(m_isUseChkSum)
                    {
                        if(cks1==(m_nxtPk.Cks&0xFF))
                        {
                            Log.v(TAG,"check sum ok");
                            processPacket();
                        }
                        else
                        {
                            Log.v(TAG,String.format("Check Sum=%d,Cks=%d,Per0/1=%02X_%02X",
                                    cks1, (m_nxtPk.Cks&0xFF),(m_nxtPk.Per[0]&0xFF),(m_nxtPk.Per[1]&0xFF)));
                            Log.v(TAG,"check sum failed");
                        }
                    }
                }

                // Runs whether the checksum matched or not, so a bad frame costs only its own
                // bytes.
                reset();
            }
            else
            {
                System.out.println("m_nPos Error");
            }

        }


    }

    /**
     * Len 255 marks a full wave frame, delivered as the NxtPacket itself; any shorter frame is
     * copied into a new NxtInfo.
     */
    private void processPacket() {
        if((m_nxtPk.Len&0xFF)<255){
            byte con = m_nxtPk.Payload.HR;
            byte len = m_nxtPk.Len;
            NxtStruct.NxtInfo nxtinfo = new NxtStruct.NxtInfo();
            nxtinfo.headA = m_nxtPk.headA;
            nxtinfo.headB = m_nxtPk.headB;
            nxtinfo.Len = m_nxtPk.Len;
            copyPayloadToInfo(nxtinfo);

            nxtinfo.RSSI = m_nxtPk.RSSI;
            nxtinfo.Per[0] = m_nxtPk.Per[0];
            nxtinfo.Per[1] = m_nxtPk.Per[1];
            nxtinfo.Cks =m_nxtPk.Cks;

            nxtinfo.Len = len;
            nxtinfo.Payload.Cmd = con;
            m_pVMFrameReceiver.receiveGenericPacket(nxtinfo, m_nDataSourceID);
        }else{
            Log.v(TAG,"copyPayloadToPk");
            copyPayloadToPk(m_nxtPk);
            Log.v(TAG,String.format("may be wave_%02X%02X%02X",
                    (m_nxtPk.Payload.NID),
                    (m_nxtPk.Payload.RID),
                    (m_nxtPk.Payload.BID)));
            byte con = m_nxtPk.Payload.HR;
            byte len = m_nxtPk.Len;
            // The receiver gets m_nxtPk itself; the reset() that follows in addRawData swaps in a
            // new packet, so later bytes do not write into this one.
            m_pVMFrameReceiver.receiveGenericPacket(m_nxtPk, m_nDataSourceID);
        }

    }

    private void copyPayloadToInfo(NxtStruct.NxtInfo nxt){
        // The eight identification fields are filled only when the payload was exactly 8 bytes.
        // Wave bytes are copied in every case, up to the shorter of Content and Wave.
        if(mCacheInfo.size()==8){
            nxt.Payload.NID = mCacheInfo.get(0);
            nxt.Payload.RID = mCacheInfo.get(1);
            nxt.Payload.BID = mCacheInfo.get(2);
            nxt.Payload.SNL = mCacheInfo.get(3);
            nxt.Payload.SFR2 = mCacheInfo.get(4);
            nxt.Payload.SFR = mCacheInfo.get(5);
            nxt.Payload.SSCnt[0] = mCacheInfo.get(6);
            nxt.Payload.SSCnt[1] = mCacheInfo.get(7);
        }
        nxt.Payload.Cmd = m_nxtPk.Payload.HR;
        System.arraycopy(m_nxtPk.Payload.Wave,0,nxt.Payload.Content,0,
                        Math.min(nxt.Payload.Content.length,m_nxtPk.Payload.Wave.length));
    }

    private void copyPayloadToPk(NxtStruct.NxtPacket pk){
        // Needs at least 14 cached payload bytes; offsets 12 and 13 are cached but not copied
        // here.
        if(mCacheInfo.size()>=14){
            pk.Payload.NID = mCacheInfo.get(0);
            pk.Payload.RID = mCacheInfo.get(1);
            pk.Payload.BID = mCacheInfo.get(2);
            pk.Payload.SNL = mCacheInfo.get(3);
            pk.Payload.SFR2 = mCacheInfo.get(4);
            pk.Payload.SFR = mCacheInfo.get(5);
            pk.Payload.SSCnt[0] = mCacheInfo.get(6);
            pk.Payload.SSCnt[1] = mCacheInfo.get(7);
            pk.Payload.HR = mCacheInfo.get(8);
            pk.Payload.Gsensor_X = mCacheInfo.get(9);
            pk.Payload.Gsensor_Y = mCacheInfo.get(10);
            pk.Payload.Gsensor_Z = mCacheInfo.get(11);
        }
    }



}
