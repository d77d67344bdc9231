package de.ixdavia.egrepnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import de.ixdavia.egrepnotes.stubs.ShadowPrintManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The content URI the activity must give the camera as EXTRA_OUTPUT; tests write photo bytes
	 * through it, and the provider test shows that only this file name is served.
	 */
	static final Uri CAPTURE = Uri.parse("content://de.ixdavia.egrepnotes.capture/capture/aufstellung.jpg");

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the page load from onCreate
	 * has already happened when a test body starts.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();
	/**
	 * Holds every value passed to the chooser callback in call order, null included, so size()
	 * counts answers and an index picks out one of them.
	 */
	List<Object> answers = new ArrayList<>();
	ValueCallback<Uri[]> callback = answers::add;

	/**
	 * The asserts show that calls into the page also arrive through loadUrl, so this is how tests
	 * see what the activity told the page.
	 */
	String lastUrl() {
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	/**
	 * Simulates the page navigating to url; true means the activity took the URL itself instead of
	 * letting the WebView load it.
	 */
	boolean open(String url) {
		return ((WebViewClient) shadowOf(activity.webView).getWebViewClient()).shouldOverrideUrlLoading(activity.webView, url);
	}

	IntentForResult choose(final boolean capture) {
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return capture; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
		};
		shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, params);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Writes through the content resolver, so the bytes reach the activity's capture file by way
	 * of its provider, as a camera app would.
	 */
	void takePhoto(byte[] photo) throws Exception {
		OutputStream out = activity.getContentResolver().openOutputStream(CAPTURE);
		out.write(photo);
		out.close();
	}

	@Test
	public void opensBundledPage() throws Exception {
		assertEquals("file:///android_asset/index.html", lastUrl());
		InputStream page = activity.getAssets().open("index.html");
		// The bundled page must define egrepHostReady, the function the activity calls once a page
		// load finishes.
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("egrepHostReady"));
	}

	@Test
	public void signsShortcutOpensSigns() {
		ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
		assertEquals("signs", shortcut.getId());
		assertEquals("egrep://signs", shortcut.getIntent().getDataString());
		assertNotNull(shortcut.getIcon().loadDrawable(activity));
		// On a running activity the shortcut intent calls into the loaded page, while a cold start
		// with the same intent carries the command as the #signs fragment of the first page load.
		controller.newIntent(shortcut.getIntent());
		assertEquals("javascript:window.egrepOpenSigns&&window.egrepOpenSigns()", lastUrl());
		activity = Robolectric.buildActivity(MainActivity.class, shortcut.getIntent()).setup().get();
		assertEquals("file:///android_asset/index.html#signs", lastUrl());
	}

	@Test
	public void backGoesToPage() {
		activity.onBackPressed();
		assertEquals("javascript:window.egrepBack&&window.egrepBack()", lastUrl());
	}

	@Test
	public void choosePhotoAnswersEachCallbackOnce() {
		Uri photo = Uri.parse("content://media/1");
		// Request code 41 is the picker; a second chooser opened before the first is answered must
		// answer the first callback with null, so after three choosers answers holds null, the
		// photo, and null.
		assertEquals(41, choose(false).requestCode);
		IntentForResult second = choose(false);
		assertNull(answers.get(0));
		shadowOf(activity).receiveResult(second.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(photo, ((Uri[]) answers.get(1))[0]);
		shadowOf(activity).receiveResult(choose(false).intent, Activity.RESULT_CANCELED, null);
		assertEquals(3, answers.size());
		assertNull(answers.get(2));
	}

	@Test
	public void lineupPhotoTakenThroughCaptureProvider() throws Exception {
		// The camera path uses request code 42; the camera returns no data intent, so the answer
		// comes from the file written through CAPTURE.
		IntentForResult camera = choose(true);
		assertEquals(42, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(CAPTURE, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		takePhoto(new byte[] { 1, 2, 3 });
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(CAPTURE, ((Uri[]) answers.get(0))[0]);
		// A repeated result for 42 must not answer again, because the callback was already used;
		// answers stays at size 1.
		activity.onActivityResult(42, Activity.RESULT_OK, null);
		assertEquals(1, answers.size());
	}

	@Test
	public void emptyCancelledOrFailedCameraGivesNull() {
		// A camera result with no chooser pending answers nothing.
		activity.onActivityResult(42, Activity.RESULT_OK, null);
		assertEquals(0, answers.size());
		// RESULT_OK with no bytes written counts as no photo: a null answer plus a toast.
		shadowOf(activity).receiveResult(choose(true).intent, Activity.RESULT_OK, null);
		assertEquals("Kein Foto gespeichert. Bitte erneut aufnehmen oder ein Foto auswaehlen.", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).receiveResult(choose(true).intent, Activity.RESULT_CANCELED, null);
		// A cancelled capture leaves no capture file behind.
		assertFalse(activity.captureFile().exists());
		// With checkActivities(true) starting an intent that no activity resolves fails, so
		// choose(true) starts nothing and returns null; the activity must still answer null and
		// clear cameraPending.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertNull(choose(true));
		assertEquals("Kamera oder Fotoauswahl nicht verfuegbar. Bitte Foto auswaehlen versuchen.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.cameraPending);
		assertEquals(3, answers.size());
		// Three failed attempts give three null answers, one per callback.
		assertTrue(answers.get(0) == null && answers.get(1) == null && answers.get(2) == null);
	}

	@Test
	public void photoAfterRecreationHandedOverOnceWhenPageReady() throws Exception {
		// The photo is written but the callback belongs to the old instance; after recreate the
		// result reaches a new activity that has no callback.
		choose(true);
		takePhoto(new byte[] { 1 });
		activity = controller.recreate().get();
		activity.onActivityResult(42, Activity.RESULT_OK, null);
		// The result must not be handed over while the page is still loading, so the last URL is
		// still the page load itself.
		assertEquals("file:///android_asset/index.html", lastUrl());
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		// The first onPageFinished hands the file URI to egrepCameraRecovered; the second finds
		// nothing pending and only calls egrepHostReady, so the photo is handed over exactly once.
		client.onPageFinished(activity.webView, lastUrl());
		assertEquals("javascript:window.egrepCameraRecovered&&window.egrepCameraRecovered('" + Uri.fromFile(activity.captureFile()) + "')", lastUrl());
		client.onPageFinished(activity.webView, lastUrl());
		assertEquals("javascript:window.egrepHostReady&&window.egrepHostReady()", lastUrl());
	}

	@Test
	public void backupWrittenToChosenDocument() throws Exception {
		// The part after backup? is two &-separated, URL-encoded parts, file name then content:
		// %20 makes the name "spiel 1.json", and %26 turns into an & inside the JSON, so the split
		// must happen before decoding.
		assertTrue(open("egrep://backup?spiel%201.json&%7B%22a%22%3A%22b%26c%22%7D"));
		IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
		// 43 is the create-document request; the pending content is written to whatever URI comes
		// back.
		assertEquals(43, create.requestCode);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
		assertEquals("spiel 1.json", create.intent.getStringExtra(Intent.EXTRA_TITLE));
		File document = new File(activity.getCacheDir(), "backup.json");
		shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
		assertEquals("{\"a\":\"b&c\"}", new String(Files.readAllBytes(document.toPath()), "UTF-8"));
		assertEquals("javascript:window.egrepBackupSaved&&window.egrepBackupSaved(true)", lastUrl());
	}

	@Test
	public void backupWithoutDataOrCancelledFails() {
		// Without a second part there is nothing to save: no document picker starts and false is
		// reported at once.
		open("egrep://backup?a.json");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("javascript:window.egrepBackupSaved&&window.egrepBackupSaved(false)", lastUrl());
		open("egrep://backup?a.json&x");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:window.egrepBackupSaved&&window.egrepBackupSaved(false)", lastUrl());
		// Cancelling drops the pending data instead of keeping it for a later result.
		assertNull(activity.backupData);
		// Full storage: the failed write is reported and the stream still closed.
		Uri full = Uri.parse("content://documents/a.json");
		// An array lets the anonymous stream record close() from inside the inner class.
		boolean[] closed = { false };
		shadowOf(activity.getContentResolver()).registerOutputStream(full, new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("full");
			}

			public void close() {
				closed[0] = true;
			}
		});
		open("egrep://backup?a.json&x");
		// Every write throws, yet false must be reported and the stream still closed.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(full));
		assertEquals("javascript:window.egrepBackupSaved&&window.egrepBackupSaved(false)", lastUrl());
		assertTrue(closed[0]);
	}

	@Test
	public void captureProviderServesOnlyCaptureFile() throws Exception {
		ContentResolver resolver = activity.getContentResolver();
		takePhoto(new byte[] { 7, 8 });
		// Index 1 of the written bytes {7, 8} is 8, so the same bytes come back.
		assertEquals(8, resolver.openInputStream(CAPTURE).readAllBytes()[1]);
		assertEquals("image/jpeg", resolver.getType(CAPTURE));
		Cursor cursor = resolver.query(CAPTURE, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		// Column 0 holds the file name and column 1 the byte count: two bytes written gives 2.
		assertEquals("aufstellung.jpg", cursor.getString(0));
		assertEquals(2, cursor.getLong(1));
		ContentProvider provider = resolver.acquireContentProviderClient(CAPTURE).getLocalContentProvider();
		// Any other file name and a null URI are refused, and callers cannot change data: insert,
		// delete and update throw.
		assertThrows(IllegalArgumentException.class, () -> provider.openFile(Uri.parse("content://de.ixdavia.egrepnotes.capture/capture/x.jpg"), "r"));
		assertThrows(IllegalArgumentException.class, () -> provider.query(null, null, null, null, null));
		assertThrows(UnsupportedOperationException.class, () -> provider.insert(CAPTURE, null));
		assertThrows(UnsupportedOperationException.class, () -> provider.delete(CAPTURE, null, null));
		assertThrows(UnsupportedOperationException.class, () -> provider.update(CAPTURE, null, null, null));
	}

	@Test
	public void pageReadyNotifiesPage() {
		// pageReady is set when the page finishes, the same event the recreation test waits for
		// before handing over a photo.
		shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, lastUrl());
		assertEquals("javascript:window.egrepHostReady&&window.egrepHostReady()", lastUrl());
		assertTrue(activity.pageReady);
	}

	@Test
	public void screenKeptOnAndOff() {
		open("egrep://screen/on");
		assertTrue(activity.webView.getKeepScreenOn());
		open("egrep://screen/off");
		assertFalse(activity.webView.getKeepScreenOn());
	}

	@Test
	public void chargingStateFromBatteryBroadcast() {
		// With no battery broadcast yet the answer is false; a sticky one with EXTRA_PLUGGED set
		// to USB gives true, and a later one with 0 gives false again, so the newest sticky
		// broadcast decides.
		open("egrep://power");
		assertEquals("javascript:window.egrepPower&&window.egrepPower(false)", lastUrl());
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		open("egrep://power");
		assertEquals("javascript:window.egrepPower&&window.egrepPower(true)", lastUrl());
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		open("egrep://power");
		assertEquals("javascript:window.egrepPower&&window.egrepPower(false)", lastUrl());
	}

	@Test
	public void printsMatchReport() {
		// The print call is caught by the ShadowPrintManager stub, which records job name to
		// attributes.
		ShadowPrintManager printer = Shadow.extract(activity.getSystemService(PrintManager.class));
		assertTrue(open("egrep://print"));
		PrintAttributes attributes = printer.jobs.get("eGrep Notes - Spielbericht");
		// A4 with a minimum margin of 500 mils, half an inch, on each side checked.
		assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes.getMediaSize());
		assertEquals(500, attributes.getMinMargins().getLeftMils());
		assertEquals(500, attributes.getMinMargins().getBottomMils());
		printer.jobs.clear();
		// The second URL form must also start exactly one print job.
		open("nevprint://report");
		assertEquals(1, printer.jobs.size());
	}

	@Test
	public void photoClearedAndExit() throws Exception {
		takePhoto(new byte[] { 1 });
		open("egrep://photo/clear");
		// Clearing deletes the capture file, and exit finishes the activity.
		assertFalse(activity.captureFile().exists());
		open("egrep://exit");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyAppSiteOpensOutside() {
		// Links to the app's own site are started in an outside viewer; other https links are
		// taken (true) without starting anything or navigating the WebView, which stays on the
		// bundled page.
		assertTrue(open("https://egrep-notes.example/hilfe"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://egrep-notes.example/hilfe", view.getDataString());
		assertTrue(open("https://example.org/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("file:///android_asset/index.html", lastUrl());
	}
}
