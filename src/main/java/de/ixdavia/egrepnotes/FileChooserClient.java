/*
 * Passes the page's file-input requests to the owning MainActivity, which keeps the callback and
 * answers it later through deliver.
 */
package de.ixdavia.egrepnotes;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserClient extends WebChromeClient {
	public MainActivity owner;

	public FileChooserClient(MainActivity activity) {
		owner = activity;
	}

	public boolean onShowFileChooser(WebView webView, ValueCallback callback, WebChromeClient.FileChooserParams params) {
		owner.openChooser(callback, params);
		return true;
	}
}
