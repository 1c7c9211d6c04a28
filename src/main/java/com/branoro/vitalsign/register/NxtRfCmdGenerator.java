/*
 * Builds 14-byte command frames as byte lists. Each frame is the header 0x41 0x5E, length 0x0B, a
 * command byte, eight parameter bytes, a random byte, and a checksum. When a cryptor is set and
 * encryption is enabled, the builders pass the frame through fromStrCmd. That method derives a
 * 16-byte key with the cryptor from a block seeded by the checksum, then replaces the ten body
 * bytes with ciphertext under header 0x42 0x5E. setKey and setIV store nothing, so all encryption
 * is the caller-supplied cryptor's.
 */
package com.branoro.vitalsign.register;

import java.util.ArrayList;
import java.util.Random;

public class NxtRfCmdGenerator {
    /**
     * The caller supplies the cipher. lenInByte is how many input bytes to encrypt, and fromStrCmd
     * always passes output arrays of that same length.
     */
    public interface ICryptor {
        // encrypt biaryExRndVec's content and then store the result into
        // outData
        public void encrypt(byte[] outData, byte[] biaryExRndVec, byte[] key, int lenInByte);
    }

    private ICryptor cryptor = null;
    /**
     * Both this flag and a non-null cryptor are needed before a builder encrypts.
     */
    private boolean enableEncrypt = false;

    public void setCryptor(ICryptor cryptor) {
        this.cryptor = cryptor;
    }

    public void setEnableEncrypt(boolean enable) {
        this.enableEncrypt = enable;
    }

    public void setKey(byte[] key, int lenInByte) {
        // no need crypt key
    }

    public void setIV(byte[] iv, int lenInByte) {
        // no need iv
    }

    /**
     * Frames shorter than 13 bytes come back unchanged. A frame whose first two bytes are not 0x41
     * 0x5E gives an empty list. For a standard frame the length byte 11 gives lenCipher 10, so
     * bytes 3..12 (command, parameters, random byte) are encrypted. The checksum is appended
     * unencrypted, giving 14 bytes again.
     */
    public ArrayList<Byte> fromStrCmd(ArrayList<Byte> sCmd) {
        if (sCmd.size() < 13) {
            System.out.println("Invalid cmd length, use plain cmd instead!");
            return sCmd;
        }
        ArrayList<Byte> sRes = new ArrayList<Byte>();
        int size = 16;
        byte[] key = new byte[size];

        byte h1 = ((byte) 0x41);
        byte h2 = ((byte) 0x5E);
        byte lenPayload = sCmd.get(2);
        // Masking keeps a length byte above 127 positive before subtracting 1.
        int lenCipher = (lenPayload & 0xFF) - 1;

        byte[] iv = new byte[size];
        byte[] iv0 = new byte[size];
        byte crcPl = sCmd.get(sCmd.size() - 1);

        // The seed block counts up from the checksum byte and wraps within a byte: checksum 0xFE
        // gives FE, FF, 00, 01, and so on.
        for (int i = 0; i < iv.length; ++i) {
            iv0[i] = crcPl;
            ++crcPl;
        }
        if (cryptor != null) {
            // The derived key is written into key. It depends only on the frame's checksum and the
            // cryptor.
            cryptor.encrypt(key, iv, iv0, iv0.length);
        }

        if (h1 == sCmd.get(0) && h2 == sCmd.get(1)) {

            byte[] plainData = new byte[lenCipher];
            byte[] cipherData = new byte[lenCipher];
            for (int j = 0; j < lenCipher; ++j) {
                plainData[j] = sCmd.get(3 + j);
            }
            if (cryptor != null) {
                cryptor.encrypt(cipherData, plainData, key, plainData.length);
            }

            // build to one packet
            h1 = ((byte) 0x42);
            h2 = ((byte) 0x5E);
            sRes.add(h1);
            sRes.add(h2);
            sRes.add(lenPayload);
            for (int k = 3; k < 3 + lenCipher; ++k) {
                sRes.add(cipherData[k - 3]);
            }
            // The original plaintext checksum goes last, so the receiver can seed the same key.
            sRes.add(sCmd.get(sCmd.size() - 1));
        }
        return sRes;
    }

    /**
     * Admit frame: command 0x22, three zero bytes, then chA0, chAW, nid, rid and bid.
     */
    public ArrayList<Byte> getAdmitCmd(byte chA0, byte chAW, byte nid, byte rid, byte bid,
                                       byte leadCount) {
        ArrayList<Byte> vCmd = new ArrayList<Byte>();
        vCmd.add(((byte) 0x41));
        vCmd.add(((byte) 0x5E));
        vCmd.add(((byte) 0x0B));
        vCmd.add(((byte) 0x22));
        byte hwV1 = ((byte) 0x00);
        vCmd.add(hwV1);
        vCmd.add(hwV1);
        vCmd.add(hwV1);
        vCmd.add(chA0);
        vCmd.add(chAW);
        vCmd.add(nid);
        vCmd.add(rid);
        vCmd.add(bid);
        vCmd.add(getRndNum());
        // The checksum is computed before it is appended, so it covers the command byte through
        // the random byte.
        vCmd.add(getCKS(vCmd));

        if (cryptor == null || !enableEncrypt) {
            return vCmd;
        }

        return fromStrCmd(vCmd);
    }

    /**
     * Discharge frame: command 0x24, nid, rid and bid, then five zero bytes.
     */
    public ArrayList<Byte> getDischageCmd(byte nid, byte rid, byte bid) {
        ArrayList<Byte> vCmd = new ArrayList<Byte>();
        vCmd.add((byte) 0x41);
        vCmd.add((byte) 0x5E);
        vCmd.add((byte) 0x0B);
        vCmd.add((byte) 0x24);
        vCmd.add(nid);
        vCmd.add(rid);
        vCmd.add(bid);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add(getRndNum());
        vCmd.add(getCKS(vCmd));

        if (cryptor == null || !enableEncrypt) {
            return vCmd;
        }

        return fromStrCmd(vCmd);
    }

    /**
     * Change-room frame: command 0x26, the old nid/rid/bid, two channel bytes, then the new
     * nid/rid/bid.
     */
    public ArrayList<Byte> getChangeRoomCmd(byte nid0, byte rid0, byte bid0, byte ch0, byte ch1,
                                            byte nid1, byte rid1, byte bid1) {

        ArrayList<Byte> vCmd = new ArrayList<Byte>();
        vCmd.add((byte) 0x41);
        vCmd.add((byte) 0x5E);
        vCmd.add((byte) 0x0B);
        vCmd.add((byte) 0x26);
        vCmd.add(nid0);
        vCmd.add(rid0);
        vCmd.add(bid0);
        vCmd.add(ch0);
        vCmd.add(ch1);
        vCmd.add(nid1);
        vCmd.add(rid1);
        vCmd.add(bid1);
        vCmd.add(getRndNum());
        vCmd.add(getCKS(vCmd));

        if (cryptor == null || !enableEncrypt) {
            return vCmd;
        }

        return fromStrCmd(vCmd);
    }

    public ArrayList<Byte> getAntCHCmd(int ch) {
        ArrayList<Byte> vCmd = new ArrayList<Byte>();

        return vCmd;
    }

    public byte getRndNum() {
        // nextInt(255)+1 gives 1 to 255, so the byte is never 0. Values 128 to 255 become negative
        // Java bytes.
        int rnd = new Random().nextInt(255) + 1;
        return (byte) rnd;
    }

    /**
     * Clear-call frame: the same layout as discharge but with command 0x25.
     */
    public ArrayList<Byte> getClearNSCallCmd(byte nid, byte rid, byte bid) {
        ArrayList<Byte> vCmd = new ArrayList<Byte>();

        vCmd.add((byte) 0x41);
        vCmd.add((byte) 0x5E);
        vCmd.add((byte) 0x0B);
        vCmd.add((byte) 0x25);
        vCmd.add(nid);
        vCmd.add(rid);
        vCmd.add(bid);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add((byte) 0);
        vCmd.add(getRndNum());
        vCmd.add(getCKS(vCmd));

        if (cryptor == null || !enableEncrypt) {
            return vCmd;
        }

        return fromStrCmd(vCmd);
    }

    public ArrayList<Byte> getAntMatchingCmd(String sn) {
        ArrayList<Byte> vCmd = new ArrayList<Byte>();

        return vCmd;
    }

    public ArrayList<Byte> getAnt0InfoCmd() {
        ArrayList<Byte> vCmd = new ArrayList<Byte>();

        return vCmd;
    }

    public ArrayList<Byte> getAnt0SyncCmd() {
        ArrayList<Byte> vCmd = new ArrayList<Byte>();

        return vCmd;
    }

    /**
     * Sums unsigned bytes from index 3 to the end and keeps the low 8 bits. The header and length
     * are left out. Example: command 0x24, nid 1, rid 2, bid 3, five zeros and random 0x10 give
     * 36+1+2+3+16 = 58, which is 0x3A.
     */
    public byte getCKS(ArrayList<Byte> vCmd) {
        int chk = 0;
        for (int i = 3; i < vCmd.size(); ++i) {
            chk += (vCmd.get(i) & 0xFF);
        }
        return (byte) chk;
    }

    public byte[] toByteArray(ArrayList<Byte> list) {
        byte[] array = new byte[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            array[i] = list.get(i).byteValue();
        }
        return array;
    }

    public ArrayList<Byte> toArrayList(byte[] array) {
        ArrayList<Byte> list = new ArrayList<Byte>();
        for (byte b : array) {
            list.add(b);
        }
        return list;
    }

}
