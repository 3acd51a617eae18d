/*
 * Builds one RSA encryption cipher from a PEM public key and turns card values into strings for
 * the subclasses' public fields. The constructor must succeed before any helper runs, and the
 * Integer and List overloads both pass through the String overload. Null inputs become fixed
 * placeholders, never null.
 */
package com.norvirel.idscangoifg.api.model;

import android.util.Base64;

import com.norvirel.idscangoifg.api.hash.HashUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;

public class BaseCardJson {

    /**
     * Set once by the constructor and shared by every encrypt call; transient keeps it out of Java
     * serialization.
     */
    private transient Cipher cipher = null;
    
    public BaseCardJson(String publicKeyStr) {
        try {
            String publicKeyPEM = publicKeyStr;
            publicKeyPEM = publicKeyPEM.replace("-----BEGIN PUBLIC KEY-----", "");
            publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
            publicKeyPEM = publicKeyPEM.replace("\n", "");
            publicKeyPEM = publicKeyPEM.replace("\r", "");

            byte[] contents = Base64.decode(publicKeyPEM, Base64.DEFAULT);

            // SubjectPublicKeyInfo: the bit string holds the RSA modulus and exponent
            ASN1InputStream in = new ASN1InputStream(contents);
            DLSequence keyInfo = (DLSequence) in.readObject();
            DERBitString keyBits = (DERBitString) keyInfo.getObjectAt(1);
            DLSequence rsaKey = (DLSequence) DERSequence.fromByteArray(keyBits.getBytes());
            ASN1Integer modulus = (ASN1Integer) rsaKey.getObjectAt(0);
            ASN1Integer exponent = (ASN1Integer) rsaKey.getObjectAt(1);

            // getPositiveValue reads each integer as unsigned, so a modulus whose top bit is set
            // still gives a positive key.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus.getPositiveValue(), exponent.getPositiveValue());

            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(spec);

            cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, pk);
            in.close();
        } catch (Exception e)
        {
            // Key could not be loaded: nothing can be encrypted with it
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns "%enc" plus NO_WRAP Base64 of the RSA ciphertext of the text's default-charset
     * bytes; null input, or any exception from doFinal, gives "".
     */
    public String encrypt(String input) {
        if(input == null || cipher == null) {
            return "";
        }

        try {
            return "%enc" + HashUtils.base64(cipher.doFinal(input.getBytes()));
        } catch (Exception e) {
        }
        return "";
    }


    /**
     * Keeps input order, and since the String overload never returns null, each element gets one
     * entry, with null elements as "". A null list gives an empty list.
     */
    public List<String> encrypt(List<String> input) {
        if(input == null || cipher == null) {
            return new ArrayList<String>();
        }

        List<String> output = new LinkedList<String>();
        for(String val : input) {
            String encrypted = encrypt(val);
            if(encrypted != null) {
                output.add(encrypted);
            }
        }
        return output;
    }

    public String valueOrEmptyString(String val) {
        if(val == null) {
            return "";
        }
        return val;
    }

    /**
     * Null gives the plain, unencrypted string "0"; otherwise the number is encrypted as decimal
     * text, so 42 becomes the ciphertext of "42".
     */
    public String encrypt(Integer intInput) {
        if(intInput == null || cipher == null) {
            return "0";
        }
        return encrypt(intInput + "");
    }

}
