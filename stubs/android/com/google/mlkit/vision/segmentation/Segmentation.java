// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Tasks;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Without the model every pixel counts as the person (confidence 1), so a background effect leaves the frame as it is. */
public final class Segmentation {
  private Segmentation() {}

  public static Segmenter getClient(SegmenterOptionsBase options) {
    return new Segmenter() {
      @Override
      public com.google.android.gms.tasks.Task<SegmentationMask> process(com.google.mlkit.vision.common.InputImage image) {
        int w = Math.max(1, Math.min(256, image.getWidth()));
        int h = Math.max(1, Math.min(256, image.getHeight()));
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < w * h; i++) buffer.putFloat(1f);
        buffer.rewind();
        return Tasks.forResult(new SegmentationMask(buffer, w, h));
      }

      @Override
      public void close() {}
    };
  }
}
