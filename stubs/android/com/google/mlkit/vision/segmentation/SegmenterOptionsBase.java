// Stand-in for ML Kit (not served): lets the app's call effects run without the on-device model.
package com.google.mlkit.vision.segmentation;

public abstract class SegmenterOptionsBase {}
