// Stand-in for Firebase ML Kit cloud text recognizer options.
package com.google.firebase.ml.vision.text;

import java.util.List;

public class FirebaseVisionCloudTextRecognizerOptions {
    public static class Builder {
        public Builder setLanguageHints(List<String> languages) {
            return this;
        }

        public FirebaseVisionCloudTextRecognizerOptions build() {
            return new FirebaseVisionCloudTextRecognizerOptions();
        }
    }
}
