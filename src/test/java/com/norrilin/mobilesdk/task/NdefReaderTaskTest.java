/*
 * Builds passport chip contents with jmrtd and BouncyCastle, places them with the
 * ShadowPassportChip shadow, and checks what NdefReaderTask reports through the listener set on
 * the SDK controller. chip assembles DG1, a DG2 face, DG12 and a SOD whose hashes and signer
 * certificate can be made to disagree with the files or to have expired. read runs the task on an
 * ISO-DEP tag and waits for it to finish. The listener stores its results in details, face and
 * failure. These fields are never reset, so a second read in one test overwrites only what its own
 * callback sets.
 */
package com.norrilin.mobilesdk.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.NorrilinNFCCardDetails;
import com.norrilin.mobilesdk.NorrilinTagReadingListener;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.robolectric.ShadowPassportChip;
import stubserver.StubServers;

/**
 * NdefReaderTask reads a passport chip (the IsoDep stand-in ShadowPassportChip) holding files built with jmrtd:
 * BAC, DG1, the DG2 face, the SOD with its data-group hashes and document signer, reported to the tag-reading
 * listener set through the controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPassportChip.class)
public class NdefReaderTaskTest {

    // ICAO 9303 specimen MRZ
    private static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
            + "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    /**
     * One day in milliseconds. As a long it keeps validDays * DAY from overflowing int: 365 days
     * is 31,536,000,000.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Set by tagReadSucceeded; stays null when only the failure callback runs.
     */
    private NorrilinNFCCardDetails details;
    private Bitmap face;
    /**
     * Set by tagReadFailed. String.valueOf turns a null message into "null", so this is non-null
     * whenever that callback runs.
     */
    private String failure;

    @Test
    public void readsConsistentChip() throws Exception {
        DG1File dg1 = new DG1File(new MRZInfo(MRZ));
        // The chip and the SOD carry the same DG1 and DG12, and the signer stays valid for 365
        // more days, so every check should pass.
        read(chip(dg1, dg1, dg12("UTOPIA"), dg12("UTOPIA"), 365, "SHA256withRSA"), "L898902C3");

        assertNull(failure);
        assertNotNull(details);
        assertArrayEquals(dg1.getEncoded(), details.getDg1Encoded());
        // The DG2 face must decode to the 40 by 50 JPEG that chip draws.
        assertEquals(40, face.getWidth());
        assertEquals(50, face.getHeight());
        assertTrue(details.isAuthenticDataGroupHashes());
        // Null while the signer certificate is within its dates.
        assertNull(details.getDocSignerValidity());
        assertTrue(details.isAuthenticDocSignature());

        // A document signer that signs with another algorithm than the one its certificate was signed with.
        read(chip(dg1, dg1, dg12("UTOPIA"), dg12("UTOPIA"), 365, "SHA512withRSA"), "L898902C3");
        // The SOD is signed with SHA512withRSA while the certificate is signed with SHA256withRSA,
        // and the signature must still verify.
        assertTrue(details.isAuthenticDocSignature());
    }

    @Test
    public void flagsAlteredDataGroupAndExpiredSigner() throws Exception {
        MRZInfo altered = new MRZInfo(MRZ);
        altered.setPrimaryIdentifier("MALLORY");
        // The chip's DG1 has a changed primary identifier while the SOD hashes the original. With
        // -1 valid days, the certificate ended a day ago.
        read(chip(new DG1File(altered), new DG1File(new MRZInfo(MRZ)), dg12("UTOPIA"), dg12("UTOPIA"), -1, "SHA256withRSA"), "L898902C3");

        assertNull(failure);
        assertFalse(details.isAuthenticDataGroupHashes());
        assertNotNull(details.getDocSignerValidity());

        DG1File dg1 = new DG1File(new MRZInfo(MRZ));
        // DG1 now matches and the signer is valid, but the chip's DG12 differs from the one the
        // SOD hashed.
        read(chip(dg1, dg1, dg12("MALLORY"), dg12("UTOPIA"), 365, "SHA256withRSA"), "L898902C3");
        assertFalse(details.isAuthenticDataGroupHashes());
    }

    @Test
    public void wrongDocumentNumberFailsAccessControl() throws Exception {
        DG1File dg1 = new DG1File(new MRZInfo(MRZ));
        // The chip was placed under L898902C3, so access with L898902C4 fails and only the failure
        // callback runs.
        read(chip(dg1, dg1, dg12("UTOPIA"), dg12("UTOPIA"), 365, "SHA256withRSA"), "L898902C4");

        assertNull(details);
        assertNotNull(failure);
    }

    /** DG12 as issued by the given authority. */
    private static DG12File dg12(String issuingAuthority) {
        // Only the issuing authority is set, so two of these differ just by that string.
        return new DG12File(issuingAuthority, null, null, null, null, null, null, null, null);
    }

    /**
     * The chip's files; the SOD hashes hashedDg1 and hashedDg12 and is signed with sodSignature by a signer whose
     * certificate ends in validDays.
     */
    private static Map<Short, byte[]> chip(DG1File dg1, DG1File hashedDg1, DG12File dg12, DG12File hashedDg12,
            int validDays, String sodSignature) throws Exception {
        // A 40 by 50 image, black except one set pixel, is JPEG-encoded as the face.
        BufferedImage image = new BufferedImage(40, 50, BufferedImage.TYPE_INT_RGB);
        image.setRGB(20, 25, 0xFF8040);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        FaceImageInfo faceImage = new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, 0, 0,
                new int[3], new int[3], FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL,
                FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0,
                new FaceImageInfo.FeaturePoint[0], 40, 50, new ByteArrayInputStream(jpeg.toByteArray()),
                jpeg.size(), FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        DG2File dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(faceImage))));

        Map<Integer, byte[]> hashes = new HashMap<>();
        // Hashes are SHA-256, keyed by data-group number. DG2 is hashed from the very file placed
        // on the chip, so only DG1 and DG12 can disagree with the SOD.
        hashes.put(1, MessageDigest.getInstance("SHA-256").digest(hashedDg1.getEncoded()));
        hashes.put(2, MessageDigest.getInstance("SHA-256").digest(dg2.getEncoded()));
        hashes.put(12, MessageDigest.getInstance("SHA-256").digest(hashedDg12.getEncoded()));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit RSA pair per call signs both the certificate and the SOD.
        generator.initialize(2048);
        KeyPair signer = generator.generateKeyPair();
        // Issuer and subject are the same name and the signing key is the subject's own, so the
        // certificate is self-signed.
        X500Name name = new X500Name("CN=Document Signer, C=UT");
        AlgorithmIdentifier sha256WithRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // Validity runs from 30 days ago to validDays from now. For -1 that is 30 days ago to 1
        // day ago, so the certificate has expired.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 30 * DAY)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + validDays * DAY)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(signer.getPublic().getEncoded()));
        tbs.setSignature(sha256WithRsa);
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(tbsCertificate.getEncoded());
        // The certificate is the DER sequence of its to-be-signed part, its algorithm and its
        // signature bits. CertificateFactory parses that sequence into an X509Certificate.
        ASN1EncodableVector certificateFields = new ASN1EncodableVector();
        certificateFields.add(tbsCertificate);
        certificateFields.add(sha256WithRsa);
        certificateFields.add(new DERBitString(signature.sign()));
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(certificateFields).getEncoded()));
        // The SOD digests with SHA-256 but is signed with sodSignature, which may differ from the
        // certificate's own algorithm.
        SODFile sod = new SODFile("SHA-256", sodSignature, hashes, signer.getPrivate(), certificate);

        Map<Short, byte[]> files = new HashMap<>();
        files.put(PassportService.EF_DG1, dg1.getEncoded());
        files.put(PassportService.EF_DG2, dg2.getEncoded());
        files.put(PassportService.EF_DG12, dg12.getEncoded());
        files.put(PassportService.EF_SOD, sod.getEncoded());
        return files;
    }

    /** Starts the SDK, sets the listener through the controller and reads the chip as the SDK runs the task. */
    private void read(Map<Short, byte[]> files, String documentNumber) throws Exception {
        StubServers.start();
        // The chip answers only to this document number and these two values, which the task below
        // must present.
        ShadowPassportChip.place("L898902C3", "740812", "120415", files);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NorrilinAndroidMobileSDKController.getInstance(activity, "licence-key").setNorrilinTagReadingListener(
                new NorrilinTagReadingListener() {
                    @Override
                    public void tagReadSucceeded(NorrilinNFCCardDetails cardDetails, Bitmap image, Bitmap signature) {
                        details = cardDetails;
                        face = image;
                    }

                    @Override
                    public void tagReadFailed(String message) {
                        failure = String.valueOf(message);
                    }
                });
        // An ISO-DEP tag with a four-byte ID and empty extras; the task reads the chip through it.
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);

        // Blocks for up to 60 s of background work; a longer run throws TimeoutException and fails
        // the test.
        new NdefReaderTask(activity, documentNumber, "740812", "120415").execute(tag).get(60, TimeUnit.SECONDS);
        // Runs the work the task left queued on the main looper before the test checks the
        // listener fields.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
