/*
 * Checks that starting offline from the home screen lands on MainActivity, which shows the add-car
 * fragment in its content frame under a custom action bar titled for adding a car. The bar's home
 * button opens the sliding menu. A first illustration dialog holds portrait until Back closes it.
 * TestSupport resets the device and the store before each test, so each run starts from the home
 * screen with fresh preferences.
 */
package com.teldezo.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(TpmsTestRunner.class)
public class StartOfflineTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
	}

	@Test
	public void offlineButtonOpensMainWithActionBarAddCarScreenAndMenu() throws Exception {
		// startOffline returns only once the content frame holds a fragment, so the assertions
		// below do not race the first transaction.
		MainActivity main = TestSupport.startOffline();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FragmentAdd);
		View bar = main.getActionBar().getCustomView();
		assertEquals(main.getString(R.string.add_title), ((TextView) bar.findViewById(R.id.tvTitle)).getText().toString());

		assertFalse(main.mSlidingMenu.isMenuShowing());
		bar.findViewById(R.id.ivHome).performClick();
		assertTrue(main.mSlidingMenu.isMenuShowing());
		assertTrue(main.findViewById(R.id.lvContent).isShown());
		assertEquals(main.getString(R.string.returnHome), ((TextView) main.findViewById(R.id.btnLogout)).getText().toString());

		// the first illustration holds the screen in portrait until it is closed, with Back too
		android.app.Dialog illustration = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(illustration.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		illustration.onBackPressed();
		// Back's dismissal finishes on the main looper, so it is idled before the dialog and
		// orientation are checked.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(illustration.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
	}
}
