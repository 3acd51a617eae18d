/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.zalnevex.fieldschema;

public final class FS {
}
