package com.bravetor.kiden.utils;

import android.hardware.Camera;

import java.util.List;

public class CameraHelper {
    /**
     * The video size (the preview sizes when the camera lists no video sizes) whose aspect ratio
     * is within 0.1 of the w x h surface's, with the short side nearest the surface's; when none
     * is that close, the nearest ratio. Orientation is ignored (sizes are landscape, the surface
     * may be portrait).
     */
    public static Camera.Size getOptimalVideoSize(List<Camera.Size> supportedVideoSizes,
                                                  List<Camera.Size> previewSizes, int w, int h) {
        List<Camera.Size> sizes = supportedVideoSizes != null && !supportedVideoSizes.isEmpty()
                ? supportedVideoSizes : previewSizes;
        double target = Math.min(w, h) > 0 ? (double) Math.max(w, h) / Math.min(w, h) : 0;
        Camera.Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int shortSide = Math.min(s.width, s.height);
            double d = Math.abs((double) Math.max(s.width, s.height) / shortSide - target);
            double score = d > 0.1 ? 1e9 + d : Math.abs(shortSide - Math.min(w, h));
            if (score < bestScore) {
                best = s;
                bestScore = score;
            }
        }
        return best;
    }
}
