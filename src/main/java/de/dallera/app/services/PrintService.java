/*
 * Turns a parcel label into HTML by filling placeholders in a template read from the app's assets,
 * loads it into an offscreen WebView, and when the page has finished loading gives that WebView to
 * the system PrintManager. The resulting PrintJob, which may be null, is posted to the caller's
 * PrintCallback on the thread that built the service. The printWebView field passes the view from
 * printParcelLabel through onPageFinished to createWebPrintJob. Pending callbacks stay in the list
 * until delivered, and a cancelled callback is removed without being called.
 */
package de.dallera.app.services;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.dallera.app.models.Address;
import de.dallera.app.models.parcel.ParcelClass;
import de.dallera.app.models.parcel.ParcelLabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.text.Regex;

public final class PrintService {

	private static final String LOG_TAG;

	public static final Companion Companion = new Companion();

	private final Activity activity;

	final List<PrintCallback> callbacks;

	final Handler handler;

	WebView printWebView;

	/**
	 * The flag is volatile so a cancel() from one thread is seen by the runnable on the handler
	 * thread.
	 */
	public static abstract class PrintCallback {
		private volatile boolean isCancelled;

		public final void cancel() {
			this.isCancelled = true;
		}

		public final boolean isCancelled() {
			return this.isCancelled;
		}

		public abstract void printJobCreated(PrintJob printJob);
	}

	public static final class Companion {

		private Companion() {
		}
	}

	static {
		String className = PrintService.class.getName();
		LOG_TAG = className;
	}
	public PrintService(Activity activity) {
		this.activity = activity;
		if (activity != null) {
			// Handler() binds to the looper of the constructing thread, which is where print
			// callbacks later run.
			this.handler = new Handler();
			this.callbacks = new ArrayList<>();
			return;
		}
		throw new IllegalArgumentException("activity must not be null");
	}

	/**
	 * Keeps only protocol, "://", host and "/", dropping port, path and query; a null or malformed
	 * URL yields a null base.
	 */
	private final String calculateBaseUrl(String url) {
		String baseUrl = null;
		if (url != null) {
			try {
				URL parsedUrl = new URL(url);
				baseUrl = parsedUrl.getProtocol() + "://" + parsedUrl.getHost() + "/";
			} catch (MalformedURLException unused) {
				baseUrl = null;
			}
		}
		return baseUrl;

	}

	private final String createParcelLabelHtml(ParcelLabel parcelLabel) {
		return fillTemplate(readTemplate(), parcelLabel);
	}

	/**
	 * Expects printWebView to hold the loaded label; returns null when no print manager is
	 * available.
	 */
	final PrintJob createWebPrintJob() {
		PrintManager printManager = getPrintManager();
		if (printManager == null) {
			return null;
		}
		WebView webView = this.printWebView;
		PrintDocumentAdapter printDocumentAdapter;
		// Both branches build an adapter from the WebView; from API 21 it carries the job name.
		if (Build.VERSION.SDK_INT < 21) {
			printDocumentAdapter = webView.createPrintDocumentAdapter();
		} else {
			printDocumentAdapter = webView.createPrintDocumentAdapter("Hermes Paketschein");
		}
		return printManager.print("Hermes Paketschein", printDocumentAdapter, new PrintAttributes.Builder().build());

	}

	/**
	 * Each ${name} placeholder is replaced at every occurrence with its HTML-escaped value;
	 * missing addresses or parcel class become empty strings. The two address lines are escaped
	 * separately and joined with a literal <br>, so the line break survives the escaping.
	 */
	private final String fillTemplate(String template, ParcelLabel parcelLabel) {
		Address senderAddress = parcelLabel.getSenderAddress();
		String senderAddressText = senderAddress == null ? "" : escapeHtml(String.valueOf(senderAddress.getFullStreet())) + "<br>" + escapeHtml(String.valueOf(senderAddress.getPostalCodeAndCity()));
		Address receiverAddress = parcelLabel.getReceiverAddress();
		String receiverAddressText = receiverAddress == null ? "" : escapeHtml(String.valueOf(receiverAddress.getFullStreet())) + "<br>" + escapeHtml(String.valueOf(receiverAddress.getPostalCodeAndCity()));
		ParcelClass parcelClass = parcelLabel.getParcelClass();
		String priceText = parcelClass == null ? "" : escapeHtml(parcelClass.getFormattedPrice());
		ParcelClass labelParcelClass = parcelLabel.getParcelClass();
		String parcelClassText = labelParcelClass == null || labelParcelClass.getName() == null ? "" : escapeHtml(labelParcelClass.getName());
		String qrCodeUrl = escapeHtml(parcelLabel.getQrCodeUrl());
		String withQrCode = new Regex("\\$\\{qrcode_url\\}").replace(template, qrCodeUrl);
		String trackingId = escapeHtml(parcelLabel.getTrackingId());
		String withTrackingId = new Regex("\\$\\{tracking_id\\}").replace(withQrCode, trackingId);
		String senderName = escapeHtml(parcelLabel.getSenderName());
		String withSenderName = new Regex("\\$\\{sender_name\\}").replace(withTrackingId, senderName);
		String withSenderAddress = new Regex("\\$\\{sender_address\\}").replace(withSenderName, senderAddressText);
		String receiverName = escapeHtml(parcelLabel.getReceiverName());
		String withReceiverName = new Regex("\\$\\{receiver_name\\}").replace(withSenderAddress, receiverName);
		String withReceiverAddress = new Regex("\\$\\{receiver_address\\}").replace(withReceiverName, receiverAddressText);
		String withParcelClass = new Regex("\\$\\{parcel_class\\}").replace(withReceiverAddress, parcelClassText);
		return new Regex("\\$\\{price\\}").replace(withParcelClass, priceText);

	}

	private final PrintManager getPrintManager() {
		Activity currentActivity = this.activity;
		// "print" is the print service name; any non-PrintManager result becomes null.
		Object systemService = currentActivity != null ? currentActivity.getSystemService("print") : null;
		if (!(systemService instanceof PrintManager)) {
			systemService = null;
		}
		return (PrintManager) systemService;
	}

	private final String nullSafeString(String value) {
		return value != null ? value : "";
	}

	private final String escapeHtml(String value) {
		// Null is turned into an empty string before encoding, so placeholders never receive null.
		return TextUtils.htmlEncode(nullSafeString(value));
	}

	/**
	 * Reads the template asset line by line; readLine drops line endings, so lines are joined with
	 * no separator. On an IOException it returns whatever was read, possibly an empty string.
	 */
	private final String readTemplate() {
		StringBuilder sb = new StringBuilder();
		BufferedReader bufferedReader = null;

		try {
			InputStream inputStream = null;
			Activity currentActivity = this.activity;
			if (currentActivity != null) {
				AssetManager assets = currentActivity.getAssets();
				if (assets != null) {
					inputStream = assets.open("html/parcel_label_print_template.html");
				}
			}
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			while (true) {
				String readLine = bufferedReader.readLine();
				if (readLine != null) {
					sb.append(readLine);
				} else {
					break;
				}
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error loading template for printing a parcel label", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error close stream after reading the  template for printing a parcel label", e);
				}
			}
		}
		String template = sb.toString();
		return template;
	}

	public final PrintJob findPrintJob(PrintJobId printJobId) {
		PrintJob printJob = null;
		PrintManager printManager = getPrintManager();
		if (printManager != null) {
			List<PrintJob> printJobs = printManager.getPrintJobs();
			Iterator<PrintJob> it = printJobs.iterator();
			// Stops at the first job whose id matches; returns null without a print manager or a
			// match.
			while (printJob == null && it.hasNext()) {
				PrintJob next = it.next();
				if (printJobId.equals(next.getId())) {
					printJob = next;
				}
			}
		}
		return printJob;
	}

	/**
	 * A null label throws at once, before a callback is registered or a WebView created.
	 */
	public final synchronized void printParcelLabel(ParcelLabel parcelLabel, final PrintCallback printCallback) {
		if (parcelLabel == null) {
			throw new IllegalArgumentException("parcelLabel must not be null");
		}

		if (printCallback != null) {
			this.callbacks.add(printCallback);
		}

		// Each call creates a new WebView and overwrites the field.
		this.printWebView = new WebView(this.activity);

		WebView webView = this.printWebView;
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					// The finished view is put back into the field so createWebPrintJob prints
					// exactly this page, and it is cleared straight after.
					PrintService.this.printWebView = view;
					final PrintJob printJob = PrintService.this.createWebPrintJob();
					PrintService.this.printWebView = null;
					if (printCallback != null) {
						// Delivery is posted to the handler so the callback runs on the service's
						// thread, and the callback is removed from the list whether or not it was
						// cancelled.
						PrintService.this.handler.post(new Runnable() {
							@Override
							public final void run() {
								if (!printCallback.isCancelled()) {
									printCallback.printJobCreated(printJob);
								}
								synchronized (PrintService.this.callbacks) {
									PrintService.this.callbacks.remove(printCallback);
								}
							}
						});
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false lets the WebView load any navigation itself instead of
					// passing it elsewhere.
					return false;
				}
			});

			// The base is taken from the QR code URL so relative references in the template
			// resolve against that host.
			String calculateBaseUrl = calculateBaseUrl(parcelLabel.getQrCodeUrl());
			String createParcelLabelHtml = createParcelLabelHtml(parcelLabel);
			WebView loadingView = this.printWebView;
			loadingView.loadDataWithBaseURL(calculateBaseUrl, createParcelLabelHtml, "text/HTML", "UTF-8", null);
		}
	}
}
