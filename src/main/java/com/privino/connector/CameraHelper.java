package com.privino.connector;

import android.hardware.Camera;
import android.util.Log;

class CameraHelper {

    /**
     * Falls back to the base helper, with a single default camera, when class CameraHelper9 cannot be loaded.
     */
    static CameraHelper create() {
        CameraHelper helper;
        try {
            // the API 9 variant is used only when its class can be loaded
            Class.forName("com.privino.connector.CameraHelper9");
            helper = new CameraHelper9();
        } catch (Exception e) {
            helper = new CameraHelper();
        }
        return helper;
    }

    /**
     * The base version ignores id and opens the default camera, returning null on failure.
     */
    Camera openCamera(int id) {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            Log.e("Camera", "Unable to open Camera", e);
        }
        return camera;
    }

    int getCameraCount() {
        return 1;
    }
}
