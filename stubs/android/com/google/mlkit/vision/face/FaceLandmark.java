// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
  public static final int LEFT_EYE = 4;
  public static final int RIGHT_EYE = 10;
  private final PointF position;

  public FaceLandmark(PointF position) { this.position = position; }

  public PointF getPosition() { return position; }
}
