// Stand-in for Firebase ML Kit recognized text; the stand-in recognizer never produces one.
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.List;

public abstract class FirebaseVisionText {
    public abstract String getText();

    public abstract List<TextBlock> getTextBlocks();

    public abstract static class TextBlock {
        public abstract Rect getBoundingBox();

        public abstract String getText();
    }
}
