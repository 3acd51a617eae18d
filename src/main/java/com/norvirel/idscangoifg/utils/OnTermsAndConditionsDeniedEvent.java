package com.norvirel.idscangoifg.utils;

/**
 * Posted when the user denies the terms and conditions.
 */
public class OnTermsAndConditionsDeniedEvent {
}
