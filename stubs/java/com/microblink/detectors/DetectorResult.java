// Stand-in for com.microblink.detectors.DetectorResult of the microblink PDF417 SDK (no registry serves it): the
// base of a detection's result.
package com.microblink.detectors;

public abstract class DetectorResult {
}
