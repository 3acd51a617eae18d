package com.norrilin.mobilesdk;

/**
 * Base of every result the processing service returns. Gson also binds the fields declared here
 * when it builds a subclass, so a field here must not share its JSON name with a subclass field.
 */
public abstract class Card {
    /**
     * Result of the app's location and country test for this card.
     */
    public int idLocationCountryTestResult;

    /**
     * Each subclass decides what counts as an empty result.
     */
    public abstract boolean isEmpty();
}
