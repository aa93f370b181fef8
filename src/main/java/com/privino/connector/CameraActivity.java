package com.privino.connector;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo for the PC: the int extra "CAMERA" picks the camera, a tap on the preview takes
 * the JPEG, and RESULT_OK returns its path under "result_filename".
 */
public class CameraActivity extends Activity implements Camera.PictureCallback, View.OnClickListener {
	Camera camera;

	public static int getNumberOfCameras() {
		return CameraHelper.create().getCameraCount();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		camera = CameraHelper.create().openCamera(getIntent().getIntExtra("CAMERA", 0));
		if (camera == null) {
			finish();
			return;
		}
		CameraPreview preview = new CameraPreview(this, camera);
		preview.setOnClickListener(this);
		setContentView(preview);
	}

	@Override
	public void onClick(View v) {
		camera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera c) {
		File file = new File(getCacheDir(), "camera.jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra("result_filename", file.getPath()));
		} catch (IOException e) {
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (camera != null)
			camera.release();
		super.onDestroy();
	}
}
