// Stand-in for com.microblink.view.viewfinder.quadview.QuadViewManagerFactory of the microblink PDF417 SDK (no
// registry serves it): puts a viewfinder quad over a RecognizerView's preview.
package com.microblink.view.viewfinder.quadview;

import com.microblink.view.recognition.RecognizerView;

public final class QuadViewManagerFactory {

    private QuadViewManagerFactory() {
    }

    public static QuadViewManager createQuadViewFromPreset(RecognizerView recognizerView, QuadViewPreset preset) {
        QuadViewManager manager = new QuadViewManager(recognizerView.getContext(), preset);
        recognizerView.addChildView(manager.getView(), false);
        return manager;
    }
}
