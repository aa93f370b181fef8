package com.privino.connector;

import android.hardware.Camera;
import android.util.Log;

class CameraBase {
	static final String TAG = "Camera";
	
	/**
	 * Uses the per-id camera API when its class loads, else falls back to the single default
	 * camera.
	 */
	static CameraBase getCameraBase() {
		CameraBase ret = null;
		try {
			Class.forName("com.privino.connector.CameraBase9");
			ret = new CameraBase9();
		}catch (Exception e) {
			ret = new CameraBase();
		}
		return ret;
	}

	int getNumberOfCameras() {
		return 1;
	}
	
	/**
	 * Returns null when the camera cannot be opened; cameraId is ignored here.
	 */
	Camera openCamera(int cameraId) {
		Camera ret = null;
		try {
			ret = Camera.open();
		}catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		return ret;
	}
}
