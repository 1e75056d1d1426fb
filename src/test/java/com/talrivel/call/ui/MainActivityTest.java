/*
 * Robolectric tests of the main screen after sign-in. Each tab button replaces the single child of
 * ll_container with that tab's view and marks its own tab header selected. Two UiTools helpers are
 * also checked: one shows a message dialog from a string id, and one sets the input type when a
 * password is shown.
 */
package com.talrivel.call.ui;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talrivel.call.R;
import com.talrivel.call.TestSupport;
import com.talrivel.call.ui.call.CallLogAndKeyboardActivity;
import com.talrivel.call.ui.contact.ContactsActivity;
import com.talrivel.call.ui.prepaid.PrepaidNavigationActivity;
import com.talrivel.call.ui.setting.SettingActivity;
import com.talrivel.call.utils.UiTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.signIn(TestSupport.start(), 0);
	}

	@Test
	public void opensOnTheDialPadAndSwitchesToEachTab() throws Exception {
		MainActivity main = TestSupport.open(MainActivity.class);
		ViewGroup container = (ViewGroup) main.findViewById(R.id.ll_container);
		// The main screen starts on the call log and keyboard tab.
		assertTrue(container.getChildAt(0) instanceof CallLogAndKeyboardActivity);
		assertTrue(main.findViewById(R.id.ll_main_calllog).isSelected());

		main.findViewById(R.id.btn_main_contacts).performClick();
		// Only child 0 is checked, because a tab switch puts the new tab's view there.
		assertTrue(container.getChildAt(0) instanceof ContactsActivity);
		assertTrue(main.findViewById(R.id.ll_main_contacts).isSelected());

		main.findViewById(R.id.btn_main_prepaid).performClick();
		assertTrue(container.getChildAt(0) instanceof PrepaidNavigationActivity);
		assertTrue(main.findViewById(R.id.ll_main_prepaid).isSelected());

		main.findViewById(R.id.btn_main_setting).performClick();
		assertTrue(container.getChildAt(0) instanceof SettingActivity);
		assertTrue(main.findViewById(R.id.ll_main_setting).isSelected());

		// Returning to the first tab must restore both its view and its selected header.
		main.findViewById(R.id.btn_main_calllog).performClick();
		assertTrue(container.getChildAt(0) instanceof CallLogAndKeyboardActivity);
		assertTrue(main.findViewById(R.id.ll_main_calllog).isSelected());
	}

	@Test
	public void aMessageGivenByItsIdShowsItsText() throws Exception {
		MainActivity main = TestSupport.open(MainActivity.class);
		UiTools.alertMessageById(main, R.string.reg_alert_2);
		// The dialog shows the string resource's text, not its id.
		assertEquals("页面加载异常，请退出后重试。", TestSupport.dialogText());
	}

	@Test
	public void showingThePasswordKeepsTheFieldATextField() {
		EditText password = new EditText(RuntimeEnvironment.getApplication());
		UiTools.showPassword(password, true);
		// Only the class bits are compared, so variation flags set alongside TYPE_CLASS_TEXT don't
		// matter; a number or any other class would fail.
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
	}
}
