// Stand-in for an ePassport chip in the NFC field. It replaces the chip (and the phone's NFC controller) behind
// android.nfc.tech.IsoDep: a Robolectric shadow of IsoDep (Robolectric's own ShadowIsoDep only gives canned
// answers) whose transceive answers the APDUs of an ICAO 9303 passport applet: SELECT of the applet, GET CHALLENGE
// and EXTERNAL AUTHENTICATE (Basic Access Control with the keys derived from the document number, birth and expiry
// dates the chip holds), then SELECT FILE and READ BINARY under 3DES secure messaging, serving the files given to
// place(). A wrong BAC cryptogram, a wrong MAC, unknown files and other commands get ICAO status words.
// Tests use it with @Config(shadows = ShadowPassportChip.class).
package stubs.robolectric;

import android.nfc.tech.IsoDep;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.Util;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@Implements(IsoDep.class)
public class ShadowPassportChip extends ShadowIsoDep {

    private static final byte[] APPLET_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[8]);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private static String documentNumber, dateOfBirth, dateOfExpiry;
    private static Map<Short, byte[]> files;

    private byte[] rndIC;
    private SecretKey ksEnc, ksMac;
    private long ssc;
    private byte[] selectedFile;

    /** Puts a chip with these BAC data (YYMMDD dates) and files (file id to contents) in the field. */
    public static void place(String docNo, String dob, String doe, Map<Short, byte[]> chipFiles) {
        documentNumber = docNo;
        dateOfBirth = dob;
        dateOfExpiry = doe;
        files = chipFiles;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        try {
            if ((apdu[0] & 0x0C) == 0x0C) {
                return secureMessaging(apdu);
            }
            ksMac = null; // a plain command ends any secure messaging session
            // Only short APDUs are parsed: Lc is the single byte at offset 4. An ISO 7816-4
            // extended-length command, with a zero byte there and then two length bytes, is
            // therefore read as a command with no data.
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            switch (apdu[1] & 0xFF) {
                case 0xA4:
                    return status(Arrays.equals(data, APPLET_AID) ? 0x9000 : 0x6A82);
                case 0x84:
                    rndIC = new byte[8];
                    RANDOM.nextBytes(rndIC);
                    return concat(rndIC, status(0x9000));
                case 0x82:
                    return externalAuthenticate(data);
                default:
                    return status(0x6982);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private byte[] externalAuthenticate(byte[] data) throws GeneralSecurityException {
        byte[] keySeed = Util.computeKeySeed(documentNumber, dateOfBirth, dateOfExpiry, "SHA-1", true);
        SecretKey kEnc = Util.deriveKey(keySeed, Util.ENC_MODE);
        SecretKey kMac = Util.deriveKey(keySeed, Util.MAC_MODE);
        if (rndIC == null || data.length != 40) {
            return status(0x6985);
        }
        byte[] eIFD = Arrays.copyOf(data, 32);
        if (!MessageDigest.isEqual(mac(kMac, Util.padWithMRZ(eIFD)), Arrays.copyOfRange(data, 32, 40))) {
            return status(0x6300);
        }
        byte[] s = des(Cipher.DECRYPT_MODE, kEnc, eIFD);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) {
            return status(0x6300);
        }
        byte[] rndIFD = Arrays.copyOf(s, 8);
        byte[] kIC = new byte[16];
        RANDOM.nextBytes(kIC);
        byte[] eIC = des(Cipher.ENCRYPT_MODE, kEnc, concat(rndIC, rndIFD, kIC));
        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionSeed[i] = (byte) (s[16 + i] ^ kIC[i]);
        }
        ksEnc = Util.deriveKey(sessionSeed, Util.ENC_MODE);
        ksMac = Util.deriveKey(sessionSeed, Util.MAC_MODE);
        ssc = ByteBuffer.wrap(concat(Arrays.copyOfRange(rndIC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8))).getLong();
        rndIC = null;
        return concat(eIC, mac(kMac, Util.padWithMRZ(eIC)), status(0x9000));
    }

    /** Checks and opens a protected command, runs it, and protects the answer. */
    private byte[] secureMessaging(byte[] apdu) throws GeneralSecurityException {
        if (ksMac == null) {
            return status(0x6988);
        }
        ssc++;
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        byte[] command = null;
        boolean macChecked = false;
        int le = 0;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF;
            int len = body[i + 1] & 0xFF; // the reader's commands are short: one-byte lengths
            byte[] value = Arrays.copyOfRange(body, i + 2, i + 2 + len);
            if (tag == 0x87) {
                command = Util.unpad(des(Cipher.DECRYPT_MODE, ksEnc, Arrays.copyOfRange(value, 1, value.length)));
            } else if (tag == 0x97) {
                le = value[0] == 0 ? 256 : value[0] & 0xFF;
            } else if (tag == 0x8E) {
                byte[] input = concat(longBytes(ssc), Util.padWithMRZ(Arrays.copyOf(apdu, 4)), Arrays.copyOf(body, i));
                if (!MessageDigest.isEqual(mac(ksMac, Util.padWithMRZ(input)), value)) {
                    ksMac = null;
                    return status(0x6988);
                }
                macChecked = true;
            }
            i += 2 + len;
        }
        if (!macChecked) {
            ksMac = null;
            return status(0x6987);
        }
        byte[] answer = run(apdu[1] & 0xFF, ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF), command, le);
        return protect(Arrays.copyOf(answer, answer.length - 2), Arrays.copyOfRange(answer, answer.length - 2, answer.length));
    }

    private byte[] run(int ins, int p1p2, byte[] data, int le) {
        if (ins == 0xA4) {
            short fid = data != null && data.length == 2 ? (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) : 0;
            selectedFile = files.get(fid);
            return status(selectedFile != null ? 0x9000 : 0x6A82);
        }
        if (ins == 0xB0) {
            if (selectedFile == null) {
                return status(0x6986);
            }
            if (p1p2 > selectedFile.length) {
                return status(0x6B00);
            }
            // The whole P1-P2 pair is taken as the byte offset into the selected file. Under ISO
            // 7816-4, READ BINARY with the top bit of P1 set instead names a file by its short
            // identifier, which this stub does not do.
            return concat(Arrays.copyOfRange(selectedFile, p1p2, Math.min(selectedFile.length, p1p2 + le)), status(0x9000));
        }
        return status(0x6D00);
    }

    private byte[] protect(byte[] data, byte[] sw) throws GeneralSecurityException {
        ssc++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length > 0) {
            byte[] encrypted = des(Cipher.ENCRYPT_MODE, ksEnc, Util.padWithMRZ(data));
            int len = encrypted.length + 1;
            out.write(0x87);
            if (len > 0x7F) {
                out.write(0x81);
            }
            out.write(len);
            out.write(0x01);
            out.write(encrypted, 0, encrypted.length);
        }
        out.write(0x99);
        out.write(0x02);
        out.write(sw, 0, 2);
        byte[] mac = mac(ksMac, Util.padWithMRZ(concat(longBytes(ssc), out.toByteArray())));
        out.write(0x8E);
        out.write(0x08);
        out.write(mac, 0, 8);
        out.write(sw, 0, 2);
        return out.toByteArray();
    }

    private static byte[] des(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, key, ZERO_IV);
        return cipher.doFinal(data);
    }

    private static byte[] mac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", BC);
        mac.init(key);
        return Arrays.copyOf(mac.doFinal(data), 8);
    }

    private static byte[] longBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    private static byte[] status(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
