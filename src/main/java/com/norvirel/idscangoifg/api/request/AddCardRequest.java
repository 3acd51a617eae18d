/*
 * Request body pairing a token with a card of any type; eula_agree is always true and opType
 * always "android".
 */
package com.norvirel.idscangoifg.api.request;

public class AddCardRequest<CARD_TYPE> {
    public final String token;
    public final CARD_TYPE card;
    public final boolean eula_agree = true;
    public final String opType = "android";

    public AddCardRequest(String token, CARD_TYPE card) {
        this.token = token;
        this.card = card;
    }
}
