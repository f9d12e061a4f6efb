// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.segmentation.selfie;

import com.google.mlkit.vision.segmentation.SegmenterOptionsBase;

public class SelfieSegmenterOptions extends SegmenterOptionsBase {
  public static final int STREAM_MODE = 1;
  public static final int SINGLE_IMAGE_MODE = 2;

  public static class Builder {
    public Builder setDetectorMode(int mode) { return this; }
    public Builder enableRawSizeMask() { return this; }
    public SelfieSegmenterOptions build() { return new SelfieSegmenterOptions(); }
  }
}
