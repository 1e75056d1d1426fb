/*
 * Runs HomeTipService against a faked task list and window manager. Its overlay windows should
 * appear only while a launcher is the front task and leave on hide, on service destroy, or when
 * another app comes to the front. A restart by the system with a null intent must keep the same
 * home screen rule. Tapping a stored contact in the panel starts CallWaitingActivity with that
 * number, and a notice broadcast shows its number in a toast.
 */
package com.talrivel.call.net.background;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.db.ConfigDAO;
import com.talrivel.call.ui.call.CallWaitingActivity;
import com.talrivel.call.ui.setting.SetHomeTipsActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTipServiceTest {
	private static final String LAUNCHER = "com.android.launcher3";
	private Context app;

	@Before
	public void setUp() throws Exception {
		TestSupport.signIn(TestSupport.start(), 10);
		app = RuntimeEnvironment.getApplication();
	}

	/** The task in front belongs to that package. */
	private void inFront(String pkg) {
		// Replaces the running task list with a single task whose top activity belongs to the
		// given package.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	/** A launcher is installed and in front. */
	private void onHomeScreen() {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = LAUNCHER;
		launcher.activityInfo.name = LAUNCHER + ".Main";
		// Registering the launcher as the handler for the HOME intent lets the service tell a
		// launcher task from any other.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		inFront(LAUNCHER);
	}

	/** The windows on screen. */
	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** The service started with that operation, after the main looper has run. */
	private ServiceController<HomeTipService> tips(int operation) {
		ServiceController<HomeTipService> tips = Robolectric.buildService(HomeTipService.class,
				new Intent(app, HomeTipService.class).putExtra(HomeTipService.OPERATION, operation)).create().startCommand(0, 1);
		// Idling the main looper runs the window additions the service posts.
		shadowOf(Looper.getMainLooper()).idle();
		return tips;
	}

	@Test
	public void onTheHomeScreenTheTipsCallAStoredContact() throws Exception {
		// The stored tip is fields joined by '&'; the checks below show 13800138000 as the number
		// called and 张三 as the name displayed.
		new ConfigDAO(app).insert(HomeTipService.HOME_TIP_1, "7&13800138000&张三");
		onHomeScreen();

		SetHomeTipsActivity settings = TestSupport.open(SetHomeTipsActivity.class);
		settings.findViewById(R.id.img_hometips_state).performClick();
		Intent start = shadowOf(settings).getNextStartedService();
		assertEquals(HomeTipService.OPERATION_SHOW, start.getIntExtra(HomeTipService.OPERATION, 0));
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Counting the windows first lets the sublist below hold only those the service adds.
		int screens = windows.getViews().size();
		Robolectric.buildService(HomeTipService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		List<View> overlay = windows.getViews().subList(screens, windows.getViews().size());
		// The service adds two windows: the contact panel first, then the button window that opens
		// it.
		assertEquals(2, overlay.size());
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				((WindowManager.LayoutParams) overlay.get(0).getLayoutParams()).type);
		View panel = overlay.get(0);
		overlay.get(1).findViewById(R.id.btn_hometips_m).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("张三", ((TextView) panel.findViewById(R.id.tv_hometip_name1)).getText().toString());
		panel.findViewById(R.id.img_hometip_head1).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CallWaitingActivity.class.getName(), call.getComponent().getClassName());
		// The number reaches the call screen in the "key" extra.
		assertEquals("13800138000", call.getStringExtra("key"));

		// Another app in front: the tips leave the screen at the next check.
		inFront("com.example.other");
		// Advancing the clock one second runs the next front-task check, which removes both
		// windows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(screens, windows.getViews().size());
	}

	@Test
	public void turningTheTipsOffTakesThemOffTheScreen() {
		onHomeScreen();
		ServiceController<HomeTipService> tips = tips(HomeTipService.OPERATION_SHOW);
		int shown = windows().size();
		tips.withIntent(new Intent(app, HomeTipService.class).putExtra(HomeTipService.OPERATION, HomeTipService.OPERATION_HIDE)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding removes exactly the two overlay windows.
		assertEquals(shown - 2, windows().size());
	}

	@Test
	public void aStoppedServiceLeavesNoTipsBehind() {
		onHomeScreen();
		ServiceController<HomeTipService> tips = tips(HomeTipService.OPERATION_SHOW);
		int shown = windows().size();
		tips.destroy();
		// Destroying the service must also remove both windows, once pending work has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(shown - 2, windows().size());
	}

	@Test
	public void aServiceRestartedByTheSystemKeepsTheTipsToTheHomeScreen() {
		onHomeScreen();
		int screens = windows().size();
		// A null intent is what the system passes when it restarts a sticky service.
		Robolectric.buildService(HomeTipService.class).create().get().onStartCommand(null, 0, 1);
		inFront("com.example.other");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(screens, windows().size());
	}

	@Test
	public void withNoTaskListedTheTipsStayOff() {
		// With no task listed there is no front task, so showing adds no window.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
		int screens = windows().size();
		tips(HomeTipService.OPERATION_SHOW);
		assertEquals(screens, windows().size());
	}

	@Test
	public void anIncomingNoticeShowsItsNumber() {
		// The broadcast action and its "number" extra are all the receiver needs to show the
		// toast.
		app.sendBroadcast(new Intent("android.intent.action.JX_APP_NOTICE").putExtra("number", "13800138000"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800138000", TestSupport.toastText());
	}
}
