/*
 * The start: stands in for a device, the app's host. It starts the stand-in server on the port that
 * ConfusedAPI.baseURL names, lets one account ask two questions through the server's own API, then
 * launches MainActivity in Robolectric through the manifest's launcher intent, prints the texts on
 * screen and writes a screenshot of the window to target/screenshot.png.
 */
package alnero.confused.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import alnero.confused.MainActivity;
import alnero.confused.server.ConfusedServer;
import alnero.confused.utilities.ConfusedAPI;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		ConfusedServer server = ConfusedServer.start(Uri.parse(ConfusedAPI.baseURL).getPort());
		try {
			seed();
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			// the first screen has settled once the first question's text is on screen, or after 10 s
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && !shows(activity.getWindow().getDecorView(), "Which")) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("== screen ==");
			print(root);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog ==");
				print(dialog.getWindow().getDecorView());
			}
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screenshot: target/screenshot.png ==");
		} finally {
			server.stop();
		}
	}

	/** One account asking two questions with three options each. */
	private void seed() throws Exception {
		String guest = new org.json.JSONObject(ConfusedAPI.APIRequest("?type=auth&action=request_token&auth_type=guest", null)).getString("token");
		String token = new org.json.JSONObject(ConfusedAPI.APIRequest("?type=auth&action=create_account&email=sam%40mail.example&password=secret&fullname=Sam+Asker&guest_token=" + guest, null)).getString("token");
		ConfusedAPI.APIRequest("?type=questions&action=new_question&expire_after=1440&comments_enabled=true&question="
				+ Uri.encode("Which season do you like best?") + "&answers=" + Uri.encode("Summer[{fa9ela}]Winter[{fa9ela}]Spring[{fa9ela}]"), token);
		ConfusedAPI.APIRequest("?type=questions&action=new_question&expire_after=2880&comments_enabled=false&question="
				+ Uri.encode("Which drink wakes you up?") + "&answers=" + Uri.encode("Coffee[{fa9ela}]Tea[{fa9ela}]Water[{fa9ela}]"), token);
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
