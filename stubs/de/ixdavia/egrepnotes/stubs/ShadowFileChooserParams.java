// Stand-in for the device's WebView: Robolectric has no WebView provider, so FileChooserParams.parseResult is
// answered here, parsing the chooser's result intent as the WebView does.
package de.ixdavia.egrepnotes.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
	@Implementation
	protected static Uri[] parseResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return null;
		}
		ClipData clip = data.getClipData();
		if (clip != null) {
			Uri[] uris = new Uri[clip.getItemCount()];
			for (int i = 0; i < uris.length; i++) {
				uris[i] = clip.getItemAt(i).getUri();
			}
			return uris;
		}
		return data.getData() == null ? null : new Uri[] { data.getData() };
	}
}
