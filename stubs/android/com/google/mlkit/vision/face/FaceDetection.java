// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.Collections;
import java.util.List;

/** Without the model no face is found, so face masks are not drawn. */
public final class FaceDetection {
  private FaceDetection() {}

  public static FaceDetector getClient(FaceDetectorOptions options) {
    return new FaceDetector() {
      @Override
      public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(Collections.<Face>emptyList());
      }

      @Override
      public void close() {}
    };
  }
}
