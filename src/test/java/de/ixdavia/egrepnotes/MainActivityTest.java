package de.ixdavia.egrepnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();

	String lastUrl() {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	@Test
	public void opensBundledPage() throws Exception {
		assertEquals("file:///android_asset/index.html", lastUrl());
		InputStream page = activity.getAssets().open("index.html");
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("egrepHostReady"));
	}

	@Test
	public void signsShortcutOpensSigns() {
		ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
		assertEquals("signs", shortcut.getId());
		assertEquals("egrep://signs", shortcut.getIntent().getDataString());
		assertNotNull(shortcut.getIcon().loadDrawable(activity));
		controller.newIntent(shortcut.getIntent());
		assertEquals("javascript:window.egrepOpenSigns&&window.egrepOpenSigns()", lastUrl());
		activity = Robolectric.buildActivity(MainActivity.class, shortcut.getIntent()).setup().get();
		assertEquals("file:///android_asset/index.html#signs", lastUrl());
	}
}
