package de.ixdavia.egrepnotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalLinkClient extends WebViewClient {
	public void onPageFinished(WebView view, String url) {
		view.loadUrl("javascript:window.egrepHostReady&&window.egrepHostReady()");
		MainActivity activity = (MainActivity) view.getContext();
		activity.pageReady = true;
		// pageReady must be set first, because tryRecoverPhoto acts only when both pageReady and
		// cameraRecoveryPending are true.
		activity.tryRecoverPhoto();
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.equals("egrep://screen/on")) {
			view.setKeepScreenOn(true);
			return true;
		}
		if (url.equals("egrep://screen/off")) {
			view.setKeepScreenOn(false);
			return true;
		}
		if (url.equals("egrep://power")) {
			// Registering a null receiver returns the last sticky battery broadcast without
			// subscribing; EXTRA_PLUGGED is 0 when no power source is attached.
			Intent battery = view.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			boolean charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			view.loadUrl(charging ? "javascript:window.egrepPower&&window.egrepPower(true)" : "javascript:window.egrepPower&&window.egrepPower(false)");
			return true;
		}
		if (url.equals("egrep://print") || url.equals("nevprint://report")) {
			PrintManager printManager = (PrintManager) view.getContext().getSystemService(Context.PRINT_SERVICE);
			if (printManager != null) {
				PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("eGrep Notes - Spielbericht");
				PrintAttributes.Builder attributes = new PrintAttributes.Builder();
				attributes.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
				// Print margins are in thousandths of an inch, so 500 means half an inch on each
				// side.
				attributes.setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500));
				printManager.print("eGrep Notes - Spielbericht", adapter, attributes.build());
				return true;
			}
			// The link is still consumed without a print service, so the WebView never tries to
			// load the custom scheme.
			return true;
		}
		if (url.equals("egrep://photo/clear")) {
			((MainActivity) view.getContext()).clearCapture();
			return true;
		}
		if (url.equals("egrep://exit")) {
			((Activity) view.getContext()).finish();
			return true;
		}
		if (url.startsWith("egrep://backup?")) {
			// Everything after the '?' is passed on still encoded; saveBackup splits it into file
			// name and content at the first '&'.
			String data = url.substring("egrep://backup?".length());
			((MainActivity) view.getContext()).saveBackup(data);
			return true;
		}
		// Only this site is opened externally; every other navigation is blocked
		if (url.startsWith("https://egrep-notes.example/")) {
			try {
				Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				external.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(external);
				return true;
			} catch (Exception ignored) {
				return true;
			}
		}
		return true;
	}
}
