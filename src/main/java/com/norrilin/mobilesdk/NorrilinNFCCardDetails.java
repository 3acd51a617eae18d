/*
 * Collects the results of one chip read in plain fields. The constructor takes the parsed DG1, and
 * everything else is filled through setters. No method checks or copies what it is given, so each
 * array and map is shared with whoever passed it in. Until a setter runs, the arrays, strings and
 * map are null and each flag is false, so a false flag cannot tell a failed check from one never
 * recorded.
 */
package com.norrilin.mobilesdk;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;

import java.util.Map;

/**
 * What NdefReaderTask read from an ePassport chip: the encoded data groups, the SOD and the results
 * of its authentication and integrity checks.
 */
public class NorrilinNFCCardDetails {

    /**
     * Set only by the constructor; no setter here replaces it.
     */
    private DG1File dg1File;
    /**
     * Raw bytes of each data group; null for any group whose setter was never called.
     */
    private byte[] dg1Encoded;
    private byte[] dg2Encoded;
    private byte[] dg3Encoded;
    private byte[] dg4Encoded;
    private byte[] dg5Encoded;
    private byte[] dg6Encoded;
    private byte[] dg7Encoded;
    private byte[] dg8Encoded;
    private byte[] dg9Encoded;
    private byte[] dg10Encoded;
    private byte[] dg11Encoded;
    private byte[] dg12Encoded;
    private byte[] dg13Encoded;
    private byte[] dg14Encoded;
    private byte[] dg15Encoded;
    /**
     * The SOD both parsed and as raw bytes; each is set separately, so one can be present without
     * the other.
     */
    private SODFile sodFile;
    private byte[] sodEncoded;
    private String ldsVersion;
    private String digestAlgorithm;
    private String signatureAlgorithm;
    /**
     * Hashes keyed by data group number, as given to setDataGroupHashes.
     */
    private Map<Integer, byte[]> dataGroupHashes;
    /**
     * Each Supported flag and its matching Aunthenticated flag are set on their own; nothing here
     * ties them together, so one can be true while the other is false.
     */
    private boolean caSupported;
    private boolean taSupported;
    private boolean aaSupported;
    private boolean caAunthenticated;
    private boolean taAunthenticated;
    private boolean aaAunthenticated;
    private boolean authenticDataGroupHashes;
    private String docSignerValidity;
    private boolean authenticDocSignature;

    /**
     * Only DG1 is required; a null DG1File is stored as given.
     */
    public NorrilinNFCCardDetails(DG1File dg1File) {
        this.dg1File = dg1File;
    }

    public byte[] getDg1Encoded() { return dg1Encoded; }
    public void setDg1Encoded(byte[] dg1Encoded) { this.dg1Encoded = dg1Encoded; }
    public byte[] getDg2Encoded() { return dg2Encoded; }
    public void setDg2Encoded(byte[] dg2Encoded) { this.dg2Encoded = dg2Encoded; }
    public byte[] getDg3Encoded() { return dg3Encoded; }
    public void setDg3Encoded(byte[] dg3Encoded) { this.dg3Encoded = dg3Encoded; }
    public byte[] getDg4Encoded() { return dg4Encoded; }
    public void setDg4Encoded(byte[] dg4Encoded) { this.dg4Encoded = dg4Encoded; }
    public byte[] getDg5Encoded() { return dg5Encoded; }
    public void setDg5Encoded(byte[] dg5Encoded) { this.dg5Encoded = dg5Encoded; }
    public byte[] getDg6Encoded() { return dg6Encoded; }
    public void setDg6Encoded(byte[] dg6Encoded) { this.dg6Encoded = dg6Encoded; }
    public byte[] getDg7Encoded() { return dg7Encoded; }
    public void setDg7Encoded(byte[] dg7Encoded) { this.dg7Encoded = dg7Encoded; }
    // DG8-10 and DG13 are not read from the chip, so these stay null
    public byte[] getDg8Encoded() { return dg8Encoded; }
    public byte[] getDg9Encoded() { return dg9Encoded; }
    public byte[] getDg10Encoded() { return dg10Encoded; }
    /**
     * DG11, DG12, DG14 and DG15 each have both a getter and a setter, unlike DG8-10 and DG13.
     */
    public byte[] getDg11Encoded() { return dg11Encoded; }
    public void setDg11Encoded(byte[] dg11Encoded) { this.dg11Encoded = dg11Encoded; }
    public byte[] getDg12Encoded() { return dg12Encoded; }
    public void setDg12Encoded(byte[] dg12Encoded) { this.dg12Encoded = dg12Encoded; }
    public byte[] getDg13Encoded() { return dg13Encoded; }
    public byte[] getDg14Encoded() { return dg14Encoded; }
    public void setDg14Encoded(byte[] dg14Encoded) { this.dg14Encoded = dg14Encoded; }
    public byte[] getDg15Encoded() { return dg15Encoded; }
    public void setDg15Encoded(byte[] dg15Encoded) { this.dg15Encoded = dg15Encoded; }

    /**
     * The parsed SOD; null until setSodFile runs, even when the raw SOD bytes have been set.
     */
    public SODFile getSodFile() { return sodFile; }
    public void setSodFile(SODFile sodFile) { this.sodFile = sodFile; }
    public void setSODEncoded(byte[] sodEncoded) { this.sodEncoded = sodEncoded; }
    public void setLdsVersion(String ldsVersion) { this.ldsVersion = ldsVersion; }
    public String getDigestAlgorithm() { return digestAlgorithm; }
    public void setDigestAlgorithm(String digestAlgorithm) { this.digestAlgorithm = digestAlgorithm; }
    public void setSignatureAlgorithm(String signatureAlgorithm) { this.signatureAlgorithm = signatureAlgorithm; }
    /**
     * Null before setDataGroupHashes runs.
     */
    public Map<Integer, byte[]> getDataGroupHashes() { return dataGroupHashes; }
    public void setDataGroupHashes(Map<Integer, byte[]> dataGroupHashes) { this.dataGroupHashes = dataGroupHashes; }

    public void setCaSupported(boolean caSupported) { this.caSupported = caSupported; }
    public void setTaSupported(boolean taSupported) { this.taSupported = taSupported; }
    public void setAaSupported(boolean aaSupported) { this.aaSupported = aaSupported; }
    public void setCaAunthenticated(boolean caAunthenticated) { this.caAunthenticated = caAunthenticated; }
    public void setTaAunthenticated(boolean taAunthenticated) { this.taAunthenticated = taAunthenticated; }
    public void setAaAunthenticated(boolean aaAunthenticated) { this.aaAunthenticated = aaAunthenticated; }

    /**
     * False until setAuthenticDataGroupHashes(true) runs, whatever the hashes in dataGroupHashes
     * hold.
     */
    public boolean isAuthenticDataGroupHashes() { return authenticDataGroupHashes; }
    public void setAuthenticDataGroupHashes(boolean authenticDataGroupHashes) { this.authenticDataGroupHashes = authenticDataGroupHashes; }
    /** null when the document signer's certificate is valid, otherwise why it is not */
    public String getDocSignerValidity() { return docSignerValidity; }
    public void setDocSignerValidity(String docSignerValidity) { this.docSignerValidity = docSignerValidity; }
    /**
     * False until setAuthenticDocSignature(true) runs; it is independent of docSignerValidity, so
     * a signature can be marked authentic while the certificate is reported invalid.
     */
    public boolean isAuthenticDocSignature() { return authenticDocSignature; }
    public void setAuthenticDocSignature(boolean authenticDocSignature) { this.authenticDocSignature = authenticDocSignature; }
}
