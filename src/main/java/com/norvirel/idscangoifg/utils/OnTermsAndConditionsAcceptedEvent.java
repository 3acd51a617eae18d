package com.norvirel.idscangoifg.utils;

/**
 * Posted when the user accepts the terms and conditions.
 */
public class OnTermsAndConditionsAcceptedEvent {
}
