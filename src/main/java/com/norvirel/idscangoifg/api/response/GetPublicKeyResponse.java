/*
 * Response body carrying the public key as a single string field.
 */
package com.norvirel.idscangoifg.api.response;

public class GetPublicKeyResponse {
    public String public_key;
}
