package com.meldeno.DueToday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as Android does (the launcher intent resolved through the manifest),
 * prints the list names on the first screen and writes a screenshot to target/start.png.
 * Run by the README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Resolves the launcher intent, grants what the manifest asks and starts that activity. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null)
			shadowOf(app).grantPermissions(info.requestedPermissions);
		// The launcher shows every MAIN/LAUNCHER entry; the user taps the one named after the app.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		CharSequence appName = app.getApplicationInfo().loadLabel(pm);
		for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
			if (ri.loadLabel(pm).toString().contentEquals(appName)) {
				launcher.setClassName(app, ri.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
				return Robolectric.buildActivity(cls, launcher).setup().get();
			}
		}
		throw new AssertionError("no launcher entry named " + appName);
	}

	/** The names and counts of the lists the sliding menu shows. */
	public static java.util.List<String> listNames(Activity activity) {
		ListView menu = (ListView) activity.findViewById(R.id.menuItems);
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			TextView name = (TextView) row.findViewById(R.id.subject);
			TextView count = (TextView) row.findViewById(R.id.count);
			names.add(name.getText() + (count != null && count.getText().length() > 0 ? " " + count.getText() : ""));
		}
		return names;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("Started " + activity.getClass().getName() + "; lists in the menu:");
		for (String name : listNames(activity))
			System.out.println("  " + name);
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
