package com.mx.ixvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mx.garralia.AppDriver;
import com.mx.garralia.app.plurk.Configuration;
import com.mx.garralia.app.plurk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera as the account screen (flag 0: the picture goes to the crop screen) and the Plurk
 * profile (flag 3: the picture's path is broadcast) start it, with the camera stand-in as the
 * device's, drawing for real: the shutter key and a tap on the preview take the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class CameraJobTest {

	/** Opens the camera the way the app's screens do, and shows its preview. */
	private static CameraActivity openCamera(Application app, int flag) {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
				new Intent(app, CameraActivity.class).putExtra("startFlag", flag)).setup().get();
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surface_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 640, 360);
		AppDriver.settle();
		return camera;
	}

	private static List<Intent> broadcasts(Application app, String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void takesPicturesForTheAccountAndPlurkAvatars() throws Exception {
		AppDriver.start(null);
		Application app = RuntimeEnvironment.getApplication();

		// Account avatar: the shutter key takes it and hands it to the crop screen (the account
		// test goes on from there).
		File picture = new File("/data/data/com.mx.garralia/files/picture.png");
		picture.delete();
		CameraActivity camera = openCamera(app, CameraActivity.ACCOUNT_FLAG);
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
		AppDriver.settle();
		assertTrue(camera.isFinishing());
		assertNotNull(BitmapFactory.decodeFile(picture.getPath()));
		AppDriver.next(camera, CropImage.class);

		// Plurk avatar: a tap takes it (a second, quick tap takes no other) and its path is broadcast.
		camera = openCamera(app, CameraActivity.PLURK_AVATAR_FLAG);
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.surface_camera);
		preview.performClick();
		preview.performClick();
		AppDriver.settle();
		assertTrue(camera.isFinishing());
		List<Intent> taken = broadcasts(app, "com.mx.garralia.plurk.action.TAKEN_AVATAR");
		assertEquals(1, taken.size());
		String path = taken.get(0).getStringExtra("path");
		assertTrue(path, path.startsWith(Configuration.PIC_PATH) && path.endsWith(".png"));
		assertNotNull(BitmapFactory.decodeFile(path));

		// Plurk photo: the shutter key pressed while a tap's capture runs takes no second picture.
		camera = openCamera(app, CameraActivity.PLURK_PIC_FLAG);
		((SurfaceView) camera.findViewById(R.id.surface_camera)).performClick();
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
		AppDriver.settle();
		assertEquals(1, broadcasts(app, "com.mx.garralia.plurk.action.TAKEN_PHOTO").size());
	}
}
