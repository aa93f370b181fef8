package com.privino.connector;

import android.app.Activity;
import android.hardware.Camera;

/**
 * The screen that takes one photo for the PC (command 69); the screens' issue gives it its
 * preview and result.
 */
public class CameraActivity extends Activity {
	public static int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}
}
