/*
 * Rebuilds frames from a byte stream that can arrive in chunks of any size. A position counter
 * walks each byte through the header: lead byte 0xEB, a second byte from 0x90 to 0x9F, six
 * single-byte fields and 54 info bytes. After that comes either 240 raw bytes and a 4-byte trailer
 * (306 bytes in all) or the trailer alone (66 bytes). Position, running sum and the single
 * PacketData persist across addRawData calls, so a frame may span several calls. On the last byte
 * the trailer checksum is compared with the summed bytes; a matching frame goes to the receiver,
 * and the state then restarts.
 */
package com.branoro.vitalsign.data;

import android.util.Log;

public class PacketExtractor implements IExtractor {
    private static final String TAG = "dbg:";
    // receiver side
    private PacketData packet = null;

    /**
     * Chosen at position 61 from headB. m_nTotalByte starts at 0, but no branch reads it before
     * that point.
     */
    private boolean m_useRaw = false;
    private int m_nTotalByte = 0;

    // packet filter
    private IPacketReceiver m_packetReceiver = null;

    private IOriRawReceivable mOriRawReceiver = null;       //for log

    /**
     * _pos is the index within the frame of the next byte expected. _sum is the total of the
     * unsigned bytes passed to step().
     */
    private int _pos = 0;
    private int _sum = 0;
    private boolean _useChkSum = true;

    /**
     * 302 = 62 header bytes + 240 raw bytes, so a raw byte at position p goes to RAW[p - 62].
     */
    private int VT_FRAME_NOERRCK_SIZE = 302;    // head + raw data (exclude checksum)
    private int VT_FRAME_HEAD_SIZE = 62;      // head

    private StringBuilder db = new StringBuilder();

    public PacketExtractor(){

        packet = new PacketData();

    }

    @Override
    public void setPacketReceiver(IPacketReceiver r) {
        m_packetReceiver = r;
    }

    @Override
    public void setOriRawReceiver(IOriRawReceivable r) {
        mOriRawReceiver = r;
    }

    /**
     * add new data to parser.
     * @param pBufRead Input data source
     * @param size Input data length.
     */
    @Override
    public void addRawData(byte[] pBufRead, int size){
        Log.v("fd2xx", "addRawData,size=" + Integer.toString(size));
        int i;
        // size must not exceed pBufRead.length. A partial frame left at the end of the buffer
        // continues on the next call.
        for(i = 0; i < size; i++) {
            // Any byte other than 0xEB is dropped here, so leading noise is skipped one byte at a
            // time.
            if(_pos == 0) {
                if(FrameUtil.UBYTE(pBufRead[i]) == PacketHeaders.HeadA.NORMAL){
                    packet.RawData.headA = pBufRead[i];
                    step(FrameUtil.UBYTE(pBufRead[i]));
                }else {
                    reset();
                }
            }else if(_pos == 1) {
                // On failure this byte is dropped and matching restarts with the next byte, so a
                // 0xEB here is not taken as a new frame start.
                if((FrameUtil.UBYTE(pBufRead[i]) >= 0x90 &&
                        FrameUtil.UBYTE(pBufRead[i]) <= 0x9f) && (FrameUtil.UBYTE(packet.RawData.headA) == PacketHeaders.HeadA.NORMAL)){
                    packet.RawData.headB = pBufRead[i];
                    step(FrameUtil.UBYTE(pBufRead[i]));
                }else {
                    reset();
                }
            } else if (_pos == 2) {
                // The checksum field byte is added to _sum like every other header byte.
                packet.RawData.ChkSum = pBufRead[i];
                step(FrameUtil.UBYTE(pBufRead[i]));
            }
            else if(_pos == 3) {
                packet.RawData.NStationID = pBufRead[i];
                step(FrameUtil.UBYTE(pBufRead[i]));
            }else if(_pos == 4) {
                packet.RawData.RAntennaID = pBufRead[i];
                step(FrameUtil.UBYTE(pBufRead[i]));
            }else if(_pos == 5) {

                if(packet.RawData.headB == 0x90 ||
                        packet.RawData.headB == 0x9f ) {
                    packet.RawData.BSlaveID = pBufRead[i];
                }else {
                    packet.RawData.BSlaveID = pBufRead[i];
                }
                step(FrameUtil.UBYTE(pBufRead[i]));
            } else if(_pos == 6) {
                packet.RawData.SFR = pBufRead[i];
                step(FrameUtil.UBYTE(pBufRead[i]));
            } else if(_pos == 7) {
                packet.RawData.length = pBufRead[i];
                step(FrameUtil.UBYTE(pBufRead[i]));
            } else if(_pos >= 8 && _pos < 61) {             // Info #00~#52
                packet.RawData.Info[_pos - 8] = pBufRead[i];
                step(FrameUtil.UBYTE(pBufRead[i]));
            } else if(_pos == 61) {                         // Info #53
                // Last Info data since header.
                packet.RawData.Info[_pos - 8] = pBufRead[i];
                step(FrameUtil.UBYTE(pBufRead[i]));

                // if info part ends, check head B for data size.
                if(FrameUtil.UBYTE(packet.RawData.headB) == 0x90 ||
                        FrameUtil.UBYTE(packet.RawData.headB) == 0x98){
                    m_useRaw = true;
                    m_nTotalByte = 306;
                }
                else{
                    m_useRaw = false;
                    m_nTotalByte = 66;
                }
            } else if(_pos > 61 && _pos < (m_nTotalByte - 1)) {
                if(m_useRaw) {                                       // use RAW
                    // Positions 62 to 301 fill RAW[0..239] and RAW16 and count toward the sum.
                    if(_pos<= (VT_FRAME_NOERRCK_SIZE-1)) {
                        packet.RawData.RAW[_pos - VT_FRAME_HEAD_SIZE] = (short) FrameUtil.UBYTE(pBufRead[i]);
                        packet.RAW16[_pos - VT_FRAME_HEAD_SIZE] = FrameUtil.UBYTE(pBufRead[i]);
                        step(FrameUtil.UBYTE(pBufRead[i]));
                    }else if(_pos > (VT_FRAME_NOERRCK_SIZE - 1) && _pos <= (VT_FRAME_NOERRCK_SIZE + 1)){
                        packet.RawData.ErrCk[_pos - VT_FRAME_NOERRCK_SIZE] = pBufRead[i];
                        step(FrameUtil.UBYTE(pBufRead[i]));
                    }else {
                        packet.RawData.ErrCk[_pos - VT_FRAME_NOERRCK_SIZE] = pBufRead[i];
                        stepNoSum(FrameUtil.UBYTE(pBufRead[i]));
                    }

                }else {                                                             // without RAW
                    // Positions 62 to 64 fill ErrCk[0..2] without summing, so a short frame's
                    // checksum covers only its 62 header bytes.
                    if(_pos < (m_nTotalByte -1)) {
                        packet.RawData.ErrCk[_pos - VT_FRAME_HEAD_SIZE] = pBufRead[i];
                        _pos++;                                    // not added to the checksum
                    }
                }
            } else if(_pos == (m_nTotalByte -1)) {
                if(m_useRaw) {                                       // use RAW
                    packet.RawData.ErrCk[_pos - VT_FRAME_NOERRCK_SIZE] = pBufRead[i];
                }else {                                              // without RAW
                    packet.RawData.ErrCk[_pos - VT_FRAME_HEAD_SIZE] = pBufRead[i];
                }
                // The & 0xFF keeps a signed byte from sign-extending over the high byte; for
                // example ErrCk = {0x01, 0x2C} gives 0x012C = 300.
                packet.RawData.Per = 0;
                packet.RawData.Per |= packet.RawData.ErrCk[0] & 0xFF;
                packet.RawData.Per <<= 8;
                packet.RawData.Per |= packet.RawData.ErrCk[1] & 0xFF;

                // Big-endian 16-bit value from ErrCk[2] and ErrCk[3]; for example 0x1A, 0x2B gives
                // 6699.
                packet.RawData.LongCks = 0;
                packet.RawData.LongCks  += FrameUtil.UBYTE(packet.RawData.ErrCk[2] ) * 256
                        + FrameUtil.UBYTE(packet.RawData.ErrCk[3]) ;

                _useChkSum = true;// checksum verification is enabled

                // The frame is forwarded only when _sum equals LongCks exactly. For a long frame
                // that sum covers 304 bytes: header, raw bytes and ErrCk[0..1].
                int chk = _sum - packet.RawData.LongCks;
                boolean toSend = true;
                if(_useChkSum && chk != 0)
                {
                    toSend = false;
                }
                boolean isError = false;
                if(isError)
                {
                    db.setLength(0);
                    db.append("\n");
                    for(int j = 0; j < packet.RAW16.length; j++) {
                        db.append(String.format("%02X", FrameUtil.UBYTE((byte)packet.RAW16[j]))).append(" ");
                        if ((j + 1) % 40 == 0) {
                            db.append("\n");
                        }
                        if(packet.RAW16[j] < 10)
                        {
                        }
                    }
                    Log.e(PacketExtractor.class.getSimpleName(), db.toString());
                    toSend = false;
                }
                db.setLength(0);
                if(!_useChkSum)
                {
                    toSend = true;
                }
                // With no receiver set, the frame is dropped. Right after the callback, reset()
                // clears RawData on this same object, so a receiver must copy anything it keeps.
                // RAW16 is not cleared and keeps the last long frame's bytes.
                if (m_packetReceiver != null && toSend) {
                    // parse packet info
                    m_packetReceiver.onPacketReceived(packet);
                    if (FrameUtil.UBYTE(packet.RawData.headB) == 0x90 )
                    {
                        Log.v(PacketExtractor.class.getSimpleName(), "#### pk complete,toSend="+toSend+
                                ",_sum="+ String.format("%02X", _sum)+".LongCks="+ String.format("%04X", packet.RawData.LongCks)
                                +",Err[3]="+String.format("%04X", packet.RawData.ErrCk[3])+",per="+FrameUtil.UBYTE(packet.RawData.Info[35]));
                    }
                }
                reset();
            } else {
                reset();
            }
        }
    }
    private static byte[] charArrayToByteArray(char[] c_array)
    {
        byte[] b_array = new byte[c_array.length];
        for (int i = 0; i < c_array.length; i++)
        {
            b_array[i] = (byte)( c_array[i] & 0xff);
        }
        return b_array;
    }
    /**
     *   <h>overload for char input</h>
     */
    @Override
    public void addRawData(char[] buf, int size) {
        // The whole buf is converted and hex-dumped 20 bytes per line, not just size bytes. size
        // must not exceed buf.length.
        byte[] bbuf = charArrayToByteArray(buf);
        StringBuilder db = new StringBuilder();
        db.append("\n");
        for(int i=0; i<bbuf.length; i++){
            db.append(String.format("%02X", FrameUtil.UBYTE(bbuf[i]))).append(" ");
            if ((i + 1) % 20 == 0 && i>0) {
                db.append("\n");
            }
        }
        Log.e(PacketExtractor.class.getSimpleName(), db.toString());
        addRawData(bbuf, size);
    }

    /**
     * Counts the byte toward the frame checksum and advances.
     */
    private void step(int ubyte) {
        _sum += ubyte;
        _pos++;
    }
    /**
     * Advances for trailer bytes that lie outside the checksum.
     */
    private void stepNoSum(int ubyte) {
        _pos++;
    }
    /**
     * Keeps m_useRaw and m_nTotalByte, which are set again at position 61 of the next frame.
     */
    private void reset() {
        packet.RawData.reset();
        _pos = 0;
        _sum = 0;
    }
}
