/*
 * Response body holding a success flag and a message for adding a card.
 */
package com.norvirel.idscangoifg.api.response;

public class AddCardResponse {
    public String message;
    public boolean success;
}
