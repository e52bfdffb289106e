/*
 * Shows a web page in a full-screen WebView with JavaScript on, loading the "url" extra if given
 * and a fixed update address if not. A link whose URL does not contain the starting address is
 * stopped, the WebView steps back, and the link is handed to an outside viewer. After each page
 * finishes loading, the page's setVersion script function is called with the app's version name.
 * The home button closes the activity.
 */
package alnero.confused;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class NotAllOKActivity extends ConfusedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.update);
		String URLToLoad = "http://link.app.example/update";
		final Intent intent = getIntent();
		// The extra replaces the default only when it is non-null.
		if (intent.getExtras().getString("url") != null) {
			URLToLoad = intent.getExtras().getString("url");
		}
		final String finalURL = URLToLoad;
		final WebView webView = new WebView(this);
		setContentView(webView);
		// Zero alpha, so the page is drawn on a transparent background.
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setJavaScriptEnabled(true);
		WebViewClient wvClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A plain substring test: any URL that contains the start address, such as a
				// deeper path under it, stays in the WebView.
				if (!url.contains(finalURL)) {
					webView.stopLoading();
					webView.goBack();
					try {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					String version = pInfo.versionName;
					// The version string is placed inside the script call, between single quotes.
					webView.loadUrl("javascript:setVersion('" + version + "')");

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		};
		webView.setWebViewClient(wvClient);
		webView.loadUrl(finalURL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
