// Stand-in for com.microblink.metadata.Metadata of the microblink PDF417 SDK (no registry serves it): the base of
// what a RecognizerView reports to its MetadataListener while scanning.
package com.microblink.metadata;

public abstract class Metadata {
}
