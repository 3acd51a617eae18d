// Stand-in for com.microblink.recognizers.settings.RecognizerSettingsUtils of the microblink PDF417 SDK (no
// registry serves it).
package com.microblink.recognizers.settings;

import java.util.ArrayList;
import java.util.List;

public final class RecognizerSettingsUtils {

    private RecognizerSettingsUtils() {
    }

    public static RecognizerSettings[] filterOutRecognizersThatRequireAutofocus(RecognizerSettings[] settings) {
        List<RecognizerSettings> kept = new ArrayList<>();
        for (RecognizerSettings s : settings) {
            if (!s.requiresAutofocus()) {
                kept.add(s);
            }
        }
        return kept.toArray(new RecognizerSettings[0]);
    }
}
