// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.segmentation;

import java.nio.ByteBuffer;

/** Per-pixel person confidence, floats in native order. */
public class SegmentationMask {
  private final ByteBuffer buffer;
  private final int width;
  private final int height;

  public SegmentationMask(ByteBuffer buffer, int width, int height) {
    this.buffer = buffer;
    this.width = width;
    this.height = height;
  }

  public ByteBuffer getBuffer() { return buffer; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
}
