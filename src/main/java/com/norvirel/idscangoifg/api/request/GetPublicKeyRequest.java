/*
 * Request body that carries only the token for a public key lookup.
 */
package com.norvirel.idscangoifg.api.request;

public class GetPublicKeyRequest {
    public final String token;

    public GetPublicKeyRequest(String token) {
        this.token = token;
    }
}
