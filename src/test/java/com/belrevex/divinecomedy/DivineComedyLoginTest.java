/*
 * Robolectric tests that start DivineComedyLogin from the launcher intent and check its start-up
 * work. They cover the alert when storage is not mounted, copying the card folder into the app's
 * external data folder once and then deleting it, retrying after a failed copy, the 500 MB
 * free-space limit, and unpacking bundled assets. Each case ends with DivineComedyMain started.
 * launch sets the free space and builds the activity. nextStarted pumps the main looper while the
 * login's worker thread runs. Files and preferences persist across launches within a test, and the
 * copy-once checks rely on that.
 */
package com.belrevex.divinecomedy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DivineComedyLoginTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the source folder on the card; the login deletes it after a successful copy or on
	 * low space.
	 */
	private File card;
	/**
	 * This is the target folder that the copy and the bundled assets fill.
	 */
	private File data;

	@Before
	public void setUp() {
		// Each test starts with mounted storage; storageNotMountedAlertsAndCloses overrides this.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/data");
		data = new File(app.getExternalFilesDir(null), "data");
	}

	/** Starts the app the way Android does, from the manifest's launcher intent. */
	private DivineComedyLogin launch(int freeMb) throws Exception {
		// ShadowStatFs uses 4096-byte blocks, so freeMb * 256 available blocks report exactly
		// freeMb MB: 499 * 256 * 4096 / 1024 / 1024 = 499.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, freeMb * 256, freeMb * 256);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Resolving the class from the manifest checks that the launcher activity really is
		// DivineComedyLogin; the cast fails otherwise.
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (DivineComedyLogin) Robolectric.buildActivity(start, intent).setup().get();
	}

	/** Runs the main looper until the screen starts the next activity, as the worker thread ends. */
	private String nextStarted(Activity login) throws Exception {
		// The 20-second cap makes a screen that never moves on return null instead of hanging the
		// test.
		long deadline = System.currentTimeMillis() + 20000;
		Intent next;
		while ((next = shadowOf(login).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
			// Under Robolectric's paused looper, work posted to the main thread runs only when the
			// test idles it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return next == null ? null : next.getComponent().getClassName();
	}

	private void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	@Test
	public void startsGameFromLauncher() throws Exception {
		DivineComedyLogin login = launch(1000);
		assertTrue(((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
		// A true result means the back press is consumed while start-up runs.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(DivineComedyMain.class.getName(), nextStarted(login));
		assertTrue(login.isFinishing());
		// With 1000 MB free and no card data, no toast appears.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void storageNotMountedAlertsAndCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DivineComedyLogin login = launch(1000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(alert).getTitle().toString());
		assertEquals("sd卡不可用", shadowOf(alert).getMessage().toString());
		// Showing the alert alone does not close the screen; both pressing OK and cancelling do,
		// as the two halves check.
		assertFalse(login.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());

		login = launch(1000);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void copiesCardDataOnceThenRemovesIt() throws Exception {
		write(new File(card, "a.txt"), "a");
		write(new File(card, "sub/b.txt"), "b");
		// stale.txt vanishing shows that the data folder is emptied before the copy rather than
		// merged into.
		write(new File(data, "stale.txt"), "old");
		DivineComedyLogin login = launch(1000);
		assertEquals(DivineComedyMain.class.getName(), nextStarted(login));
		assertEquals("a", Files.readString(new File(data, "a.txt").toPath()));
		assertEquals("b", Files.readString(new File(data, "sub/b.txt").toPath()));
		assertFalse(new File(data, "stale.txt").exists());
		// The copy dialog ends at 100.
		assertEquals(100, login.dialog.getProgress());
		assertTrue(app.getSharedPreferences("dc_login", Context.MODE_PRIVATE).getBoolean("is_rescouce_copy_end", false));
		assertFalse(card.exists());

		// Once the flag is set, new card data is neither copied nor kept: c.txt never reaches
		// data, and the card folder is removed.
		write(new File(card, "c.txt"), "c");
		assertEquals(DivineComedyMain.class.getName(), nextStarted(launch(1000)));
		assertFalse(new File(data, "c.txt").exists());
		assertFalse(card.exists());
	}

	@Test
	public void failedCopyKeepsCardDataForNextLaunch() throws Exception {
		write(new File(card, "a.txt"), "a");
		// Fits under the system's path limit on the card but not in the longer data folder.
		String deep = new File(card, "deep").getAbsolutePath();
		while (deep.length() < 3900) {
			deep += "/" + "d".repeat(100);
		}
		// The file name pads the whole card path to 4089 characters.
		write(new File(deep, "f".repeat(4089 - deep.length())), "f");
		assertEquals(DivineComedyMain.class.getName(), nextStarted(launch(1000)));
		// A failed copy leaves the flag unset and keeps the card folder, so the next launch
		// retries.
		assertFalse(app.getSharedPreferences("dc_login", Context.MODE_PRIVATE).getBoolean("is_rescouce_copy_end", false));
		assertTrue(new File(card, "a.txt").exists());

		// Removing the over-long branch lets the retry succeed and delete the card folder.
		MainJniHelper.deleteFile(new File(card, "deep"));
		assertEquals(DivineComedyMain.class.getName(), nextStarted(launch(1000)));
		assertEquals("a", Files.readString(new File(data, "a.txt").toPath()));
		assertFalse(card.exists());
	}

	@Test
	public void lowSpaceRemovesCardDataAndCopiesNothing() throws Exception {
		write(new File(card, "a.txt"), "a");
		// Exactly 500 MB neither warns nor deletes nor copies.
		assertEquals(DivineComedyMain.class.getName(), nextStarted(launch(500)));
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(card.exists());
		assertFalse(new File(data, "a.txt").exists());

		// At 499 MB two toasts appear, the latest with the low-space message, and the card folder
		// is deleted without any copy.
		assertEquals(DivineComedyMain.class.getName(), nextStarted(launch(499)));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("手机sd卡内存小于500MB,请重新下载资源", ShadowToast.getTextOfLatestToast());
		assertFalse(card.exists());
		assertFalse(new File(data, "a.txt").exists());
	}

	@Test
	public void bundledAssetsLandInDataFolder() throws Exception {
		// A pre-existing sq.db must survive the asset unpacking, while MSYH.hlf is copied byte for
		// byte and FONT_ID is set to 1.
		write(new File(data, "sq.db"), "kept");
		assertEquals(DivineComedyMain.class.getName(), nextStarted(launch(1000)));
		try (InputStream font = app.getAssets().open("MSYH.hlf")) {
			assertArrayEquals(font.readAllBytes(), Files.readAllBytes(new File(data, "MSYH.hlf").toPath()));
		}
		assertEquals(1, app.getSharedPreferences("dc_login", Context.MODE_PRIVATE).getInt("FONT_ID", 0));
		assertEquals("kept", Files.readString(new File(data, "sq.db").toPath()));
		// Each bundled track must exist under BGM and be non-empty.
		for (String mp3 : new String[] {"601", "farm", "BGM000", "boss", "innercity"}) {
			assertTrue(mp3, new File(data, "BGM/" + mp3 + ".mp3").length() > 0);
		}
	}
}
