// Stand-in for the device's print service: under Robolectric PrintManager prints nothing and keeps no job. This one
// keeps the name and attributes of each job handed to print.
package de.ixdavia.egrepnotes.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
	public final Map<String, PrintAttributes> jobs = new LinkedHashMap<>();

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		// Records only; the adapter never runs and null replaces the PrintJob a device returns.
		jobs.put(printJobName, attributes);
		return null;
	}
}
