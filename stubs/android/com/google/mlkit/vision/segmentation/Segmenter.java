// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;

public interface Segmenter extends Closeable {
  Task<SegmentationMask> process(InputImage image);

  @Override
  void close();
}
