package com.norrilin.mobilesdk.detect;

import zallenix.zcard.ZCard;

/**
 * Implemented by the card cameras: called with a card the detector found in a frame.
 */
public interface CameraCardDetectBase {

	void processDetected(int[] coordinates, byte[] data, ZCard card);
}
