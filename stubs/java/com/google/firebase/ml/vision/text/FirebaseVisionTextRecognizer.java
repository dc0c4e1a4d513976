// Stand-in for Firebase ML Kit cloud text recognizer: every request fails.
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

public class FirebaseVisionTextRecognizer {
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.forException(new Exception("cloud text recognition is not available"));
    }
}
