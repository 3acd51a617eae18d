package com.norvirel.idscangoifg;

public final class BuildConfig {
}
