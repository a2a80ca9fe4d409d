package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galsadex.cPhoneTool.service.ServiceBroadcastReceiver;
import com.galsadex.cPhoneTool.service.cPhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does the Android host's part under Robolectric: opens the launcher activity of the manifest as
 * Android would, prints the texts its screen shows and saves its picture as
 * target/screens/MainActivity.png. With -Dapp.hold=SECONDS it also creates cPhoneService in
 * Wi-Fi mode and keeps the main looper running that long, so that a PC client can use
 * 127.0.0.1:12581.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		SystemProvider.register();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File picture = new File("target/screens/" + launcher.getSimpleName() + ".png");
		picture.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + picture);

		long hold = Long.getLong("app.hold", 0L);
		if (hold > 0) {
			Intent wifi = new Intent(context, cPhoneService.class)
					.putExtra(ServiceBroadcastReceiver.CONNECTION_TYPE, ServiceBroadcastReceiver.CONNECTION_WIFI);
			Robolectric.buildService(cPhoneService.class, wifi).create().startCommand(0, 1);
			System.out.println("cPhoneService listens on 127.0.0.1:12581 for " + hold + " s");
			long end = System.currentTimeMillis() + hold * 1000;
			// On a device the main looper runs by itself. Under Robolectric's paused looper,
			// queued work runs only when idle() is called, so this loop idles it every 20 ms for
			// the whole hold time.
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println(text);
			}
		}
		if (view instanceof AdapterView && ((ViewGroup) view).getChildCount() == 0) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				printTexts(adapter.getView(i, null, (ViewGroup) view));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
