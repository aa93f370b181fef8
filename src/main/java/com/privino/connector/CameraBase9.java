package com.privino.connector;

import android.hardware.Camera;
import android.util.Log;

class CameraBase9 extends CameraBase {

	@Override
	int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}
	
	@Override
	Camera openCamera(int cameraId) {
		Camera ret = null;
		try {
			ret = Camera.open(cameraId);
		}catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		return ret;
	}
}
