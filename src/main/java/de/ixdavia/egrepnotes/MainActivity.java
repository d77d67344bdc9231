/*
 * Hosts the page from bundled assets in a WebView and acts as its native side for file picking,
 * camera capture, backups and a launcher shortcut. openChooser stores the page's callback and
 * starts either the camera, which writes through CaptureProvider into the cache file, or the
 * system picker. onActivityResult answers the callback through deliver, which hands each callback
 * out at most once. The camera flags survive recreation through the saved state, so a photo
 * returned to a rebuilt activity is offered later by tryRecoverPhoto once the page is ready.
 * Backup text waits in backupData until the create-document result arrives.
 */
package de.ixdavia.egrepnotes;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;

public class MainActivity extends Activity {
	public WebView webView;
	/**
	 * The page's unanswered chooser callback, or null when nothing is waiting.
	 */
	public ValueCallback fileCallback;
	/**
	 * True from launching the camera until its result is handled; a camera result that arrives
	 * while this is false is ignored.
	 */
	public boolean cameraPending;
	/**
	 * Set when a photo arrived but no callback exists to receive it, as happens after recreation,
	 * because fileCallback is not saved.
	 */
	public boolean cameraRecoveryPending;
	public boolean pageReady;
	public String backupData;

	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Only the two camera flags are restored; fileCallback and pageReady start empty again.
		if (state != null) {
			cameraPending = state.getBoolean("cameraPending");
			cameraRecoveryPending = state.getBoolean("cameraRecoveryPending");
		}
		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		webView.setWebViewClient(new ExternalLinkClient());
		webView.setWebChromeClient(new FileChooserClient(this));
		setContentView(webView);
		String url = "file:///android_asset/index.html";
		Intent intent = getIntent();
		if (intent != null) {
			String data = intent.getDataString();
			if (data != null && "egrep://signs".equals(data)) {
				url = "file:///android_asset/index.html#signs";
			}
		}
		webView.loadUrl(url);
		// Any failure while registering the shortcut is swallowed so startup still completes.
		try {
			ShortcutManager shortcutManager = (ShortcutManager) getSystemService(Context.SHORTCUT_SERVICE);
			if (shortcutManager != null) {
				Uri signsUri = Uri.parse("egrep://signs");
				Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, signsUri);
				shortcutIntent.setClassName(this, "de.ixdavia.egrepnotes.MainActivity");
				// With these flags a launch while the activity is on top arrives in onNewIntent
				// instead of creating a new instance.
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(this, "signs");
				shortcut.setShortLabel("Schiri-Zeichen");
				shortcut.setLongLabel("Schiri-Zeichen anzeigen");
				shortcut.setIcon(Icon.createWithResource(this, R.drawable.nev_spielnotiz));
				shortcut.setIntent(shortcutIntent);
				shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut.build()));
			}
		} catch (Exception ignored) {
		}
	}

	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String data = intent.getDataString();
			if (data != null && "egrep://signs".equals(data)) {
				if (webView != null) {
					// The page is already loaded, so the signs view is opened by calling the page
					// instead of reloading it.
					webView.loadUrl("javascript:window.egrepOpenSigns&&window.egrepOpenSigns()");
				}
			}
		}
	}


	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("cameraPending", cameraPending);
		state.putBoolean("cameraRecoveryPending", cameraRecoveryPending);
	}

	public void onBackPressed() {
		webView.loadUrl("javascript:window.egrepBack&&window.egrepBack()");
	}

	public void openChooser(ValueCallback callback, WebChromeClient.FileChooserParams params) {
		// Answers any earlier callback with null before replacing it, so that callback is not left
		// open.
		deliver(null);
		fileCallback = callback;
		cameraRecoveryPending = false;
		cameraPending = false;
		try {
			Intent intent;
			int request;
			if (params.isCaptureEnabled()) {
				// The file is deleted and recreated empty, so a length of 0 later means the camera
				// wrote nothing, and the provider has a file to open.
				clearCapture();
				captureFile().createNewFile();
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri uri = captureUri();
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The clip data carries the URI so the read and write grants reach the camera app.
				intent.setClipData(ClipData.newRawUri("Aufstellung", uri));
				cameraPending = true;
				request = 42;
			} else {
				intent = params.createIntent();
				request = 41;
			}
			startActivityForResult(intent, request);
		} catch (Exception ignored) {
			cameraPending = false;
			deliver(null);
			clearCapture();
			notify("Kamera oder Fotoauswahl nicht verfuegbar. Bitte Foto auswaehlen versuchen.");
		}
	}

	// Request codes: 41 file chooser, 42 camera capture, 43 backup document
	public void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == 43) {
			saveBackupResult(result, data);
			return;
		}
		if (request == 41) {
			// parseResult yields null on cancel, which tells the page that nothing was chosen.
			deliver(WebChromeClient.FileChooserParams.parseResult(result, data));
			return;
		}
		if (request == 42 && cameraPending) {
			cameraPending = false;
			// Withdraws the grants given to the camera now that it is done with the file.
			revokeUriPermission(captureUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (result == RESULT_OK) {
				if (captureFile().length() != 0L) {
					if (fileCallback != null) {
						deliver(new Uri[] {captureUri()});
					} else {
						// The activity was recreated while the camera was open; hand the photo over once the page is ready
						cameraRecoveryPending = true;
						tryRecoverPhoto();
					}
					return;
				}
				notify("Kein Foto gespeichert. Bitte erneut aufnehmen oder ein Foto auswaehlen.");
			}
			// Reached on cancel, or when OK came with an empty file: removes the file and answers
			// null.
			clearCapture();
			deliver(null);
		}
	}

	public void saveBackup(String payload) {
		try {
			// Example: "a%20b.json&%7B%7D" gives name "a b.json" and content "{}"; with no '&'
			// nothing is started and failure is reported.
			int split = payload.indexOf("&");
			if (split >= 0) {
				String name = Uri.decode(payload.substring(0, split));
				backupData = Uri.decode(payload.substring(split + 1));
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/json");
				intent.putExtra(Intent.EXTRA_TITLE, name);
				startActivityForResult(intent, 43);
				return;
			}
		} catch (Exception ignored) {
			backupDone(false);
			return;
		}
		backupDone(false);
	}

	public void saveBackupResult(int result, Intent data) {
		try {
			if (result == RESULT_OK && data != null) {
				Uri output = data.getData();
				if (output != null && backupData != null) {
					OutputStream stream = getContentResolver().openOutputStream(output);
					if (stream != null) {
						try {
							stream.write(backupData.getBytes("UTF-8"));
						} finally {
							stream.close();
						}
						// backupData is cleared on every path, so stale text is never written by a
						// later result.
						backupData = null;
						backupDone(true);
						return;
					}
				}
			}
		} catch (Exception ignored) {
			backupData = null;
			backupDone(false);
			return;
		}
		backupData = null;
		backupDone(false);
	}

	public void backupDone(final boolean ok) {
		if (webView != null) {
			webView.loadUrl(ok ? "javascript:window.egrepBackupSaved&&window.egrepBackupSaved(true)" : "javascript:window.egrepBackupSaved&&window.egrepBackupSaved(false)");
		}
	}

	public File captureFile() {
		// Must match the directory and name used by CaptureProvider.captureFile.
		return new File(getCacheDir(), "egrep-aufstellung.jpg");
	}

	public Uri captureUri() {
		// Must equal the one string CaptureProvider.checkUri accepts.
		return Uri.parse("content://de.ixdavia.egrepnotes.capture/capture/aufstellung.jpg");
	}

	public void clearCapture() {
		captureFile().delete();
	}

	public void tryRecoverPhoto() {
		if (cameraRecoveryPending && pageReady) {
			cameraRecoveryPending = false;
			webView.loadUrl("javascript:window.egrepCameraRecovered&&window.egrepCameraRecovered('" + Uri.fromFile(captureFile()).toString() + "')");
		}
	}

	public void deliver(Uri[] result) {
		// The field is cleared before the call, so each callback is answered at most once, even if
		// the page reopens the chooser while inside it.
		ValueCallback callback = fileCallback;
		fileCallback = null;
		if (callback != null) {
			callback.onReceiveValue(result);
		}
	}

	public void notify(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
