// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
  private final Rect boundingBox;
  private final Integer trackingId;

  public Face(Rect boundingBox, Integer trackingId) {
    this.boundingBox = boundingBox;
    this.trackingId = trackingId;
  }

  public Rect getBoundingBox() { return boundingBox; }
  public Integer getTrackingId() { return trackingId; }
  public FaceLandmark getLandmark(int type) { return null; }
}
