package com.talrivel.call;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talrivel.call.stubs.StubServer;
import com.talrivel.call.ui.LoginActivity;
import com.talrivel.call.ui.WelcomeActivity;
import com.talrivel.call.utils.Tools;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app in Robolectric the way a phone would, against the stub server, from
 * the launcher intent until it stops moving on; then prints the screen on top and its visible texts
 * and saves it as target/screen.png. Run by `mvn test -Dtest=AppStart`, not by the test suite.
 * With -Dstart.phone=... -Dstart.password=... (digits; -Dstart.pin, default 1) it registers that
 * account on the stub server and logs in on the login screen as a person would, then follows on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = TestSupport.start();
		String phone = System.getProperty("start.phone");
		String password = System.getProperty("start.password");
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Class<? extends Activity> screenClass = WelcomeActivity.class;
		Activity screen = null;
		while (next != null) {
			screen = Robolectric.buildActivity(screenClass, next).setup().get();
			next = TestSupport.awaitStartedActivity(5000);
			if (next == null && screen instanceof LoginActivity && phone != null && password != null) {
				server.passwords.put(phone, Tools.SelfEncoder(password));
				TestSupport.type(screen, R.id.et_userid, phone);
				TestSupport.type(screen, R.id.et_pin, System.getProperty("start.pin", "1"));
				TestSupport.type(screen, R.id.et_pwd, password);
				screen.findViewById(R.id.bt_login).performClick();
				phone = null;
				next = TestSupport.awaitStartedActivity(10000);
			}
			if (next != null) {
				screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			}
		}
		System.out.println("Screen: " + screen.getClass().getName());
		View root = screen.getWindow().getDecorView();
		for (String text : TestSupport.texts(root)) {
			System.out.println("  " + text);
		}
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}
}
