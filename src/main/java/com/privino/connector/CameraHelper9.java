/*
 * Opens a camera by index and reports the real camera count on API 9 and later. A failed open is
 * logged and returns null instead of throwing.
 */
package com.privino.connector;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.util.Log;

@TargetApi(9)
class CameraHelper9 extends CameraHelper {

    @Override
    Camera openCamera(int id) {
        Camera camera = null;
        try {
            camera = Camera.open(id);
        } catch (Exception e) {
            Log.e("Camera", "Unable to open Camera", e);
        }
        return camera;
    }

    @Override
    int getCameraCount() {
        return Camera.getNumberOfCameras();
    }
}
