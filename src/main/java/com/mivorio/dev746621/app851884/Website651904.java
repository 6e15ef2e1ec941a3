/*
 * Hosts a WebView screen whose first page comes from one of three sources: a bundled asset named
 * by an intent extra, saved instance state, or a configured URL. ChromeClient grows web database
 * quotas and answers geolocation prompts. A prompt that needs runtime permissions parks its
 * callback in pendingGeoCallback and pendingOrigin, and onRequestPermissionsResult later resolves
 * it under request code 1. PageClient flips the loading flag that drives the refresh menu item's
 * spinner, and routes each navigation by scheme, sending special schemes to other apps through
 * intents. It records the target in lastUrl so that a later about:blank can replay it. Lifecycle
 * callbacks pause and resume the WebView by reflection and start or stop cookie syncing.
 */
package com.mivorio.dev746621.app851884;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website651904 extends MivorioActivity
{
	/**
	 * Fine and coarse location are always requested together under request code 1, and
	 * onRequestPermissionsResult approves only when every returned entry is granted.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ActivityState parentChecker = new ActivityState();

	private int pendingState = -1;
	/**
	 * While false, sms and smsto links are handed to an app directly. While true, they skip that
	 * branch and fall into the external branch of handleUrl, which reroutes every non-web link.
	 */
	private boolean externalHandling = false;
	/**
	 * Set and cleared by PageClient. onCreateOptionsMenu reads it so that a menu built in the
	 * middle of a load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler. While false,
	 * every geolocation prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's callback, together with pendingOrigin, while a rationale dialog or a
	 * runtime permission request is outstanding.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingOrigin = null;

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	WebView webView;
	/**
	 * Remains null until onCreateOptionsMenu runs, which is why every spinner update checks it
	 * first.
	 */
	MenuItem refreshItem;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website651904_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * The value -1 means not yet resolved, so TitleHelper is consulted only on the first onCreate
	 * of this instance.
	 */
	int labelRes = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		if (labelRes == -1)
		{
			labelRes = TitleHelper.getLabelRes(this);
		}

        setToolbarTitle(R.string.Website651904_activity_title);

		// Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
		// onResume, which need an existing instance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		// Both clients are installed before any URL is loaded, so the first navigation already
		// goes through PageClient routing.
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// db and storage
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// allow mixed HTTP/HTTPS content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// allow third party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)

		{
			// enable plugins in the webview
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom gestures work when enabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view the URL with its MIME type. If none is
		// found, IntentUtils.openUrl gets the raw URL instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLenght)
			{
				Intent download = new Intent(Intent.ACTION_VIEW);
				download.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					Website651904.this.startActivity(download);
				}
				catch (ActivityNotFoundException exc)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

        // A non-empty navigation extra wins over saved state. Because the launching intent
        // survives recreation, such a page is reloaded from its asset rather than restored.
        String pageFileName = "";
        Intent callingIntent = getIntent();
        if (callingIntent != null)
		{
			pageFileName = callingIntent.getStringExtra("com.mivorio.dev746621.app851884.NAVIGATION_PAGE");
        }

        if (pageFileName != null && !pageFileName.equals(""))
        {
            pageFileName = "file:///android_asset/" + "Website651904" + pageFileName;
            webView.loadUrl(pageFileName);
        }
		else if (savedInstanceState != null)
		{
			// Pairs with saveState in onSaveInstanceState and restores back history and the
			// current page.
			webView.restoreState(savedInstanceState);
		}
        else
        {
			webView.loadUrl(getString(R.string.Website651904_webview_content));
        }

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call against the same layout.
		AdHelper.loadBannerAd(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only a result under code 1 that arrives while a callback is parked is consumed here; all
		// other results go to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingOrigin != null)
		{
			boolean approved = false;
			// An empty result array counts as a denial, as does any single denied entry.
			if (grantResults.length > 0)
			{
				approved = true;
				for (int i : grantResults)
				{
					// we want them all granted
					if (i != PackageManager.PERMISSION_GRANTED)
					{
						approved = false;
						break;
					}
				}
			}

			// The third argument is false, so the WebView does not remember the decision for this
			// origin and will prompt again next time.
			pendingGeoCallback.invoke(pendingOrigin, approved, false);

			// Clearing both fields stops a later result from invoking a callback that has already
			// been answered.
			pendingGeoCallback = null;
			pendingOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class ChromeClient extends WebChromeClient
	{
		// double the database quota when it is exceeded
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// The new quota is based on the site's estimate, not on currentQuota. For example, an
			// estimated 3 MB yields a 6 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both permissions must already be held for an immediate grant.
				if (ContextCompat.checkSelfPermission(Website651904.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website651904.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// If we already have permission, then grant it
					callback.invoke(origin, true, false);
				}
				else
				{
					// Stored before either branch below, so that the dialog listeners and
					// onRequestPermissionsResult can all reach the same callback.
					pendingGeoCallback = callback;
					pendingOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Website651904.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website651904.this,
									Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String locationRationale = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// A single listener serves both buttons. OK triggers the system
								// request, and Cancel denies the origin at once without asking the
								// system.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website651904.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without pressing a button also denies the origin.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website651904.this);
						builder.setMessage(locationRationale).setPositiveButton(android.R.string.ok, okClick).setNegativeButton(android.R.string.cancel, okClick).setOnCancelListener(cancelListener);
						builder.create().show();
					}
					else
					{
						// do the request
						ActivityCompat.requestPermissions(Website651904.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Geolocation is off for this screen, so the origin is refused and the refusal is
				// not retained.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageClient extends WebViewClient
	{
		/**
		 * The most recent navigation target. The about:blank branch of handleUrl reads it to
		 * decide what to reopen.
		 */
		String lastUrl = "";

		public void onLoadResource(WebView view, String url)
		{}

		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			startRefreshAnimation();
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		public void onPageFinished(WebView view, String loadedUrl)
		{
			loading = false;
			if (refreshItem != null)
			{
				// Removing the action view restores the plain refresh icon that
				// startRefreshAnimation replaced.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			// Writes cookies from the page just loaded to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		/**
		 * This overload is reached on API 24 and later and funnels into the same handleUrl as the
		 * string overload.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri requestUri = request.getUrl();
			return handleUrl(view, requestUri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed without loading anything.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			Uri requestUri = Uri.parse(url);
			return handleUrl(view, requestUri);
		}

		/**
		 * Returns false, showing errorMsg unless it is 0, when starting the activity throws.
		 * handleUrl ignores this result and still reports the URL as handled.
		 */
		private boolean launchIntent(String action, Uri intentUri, int errorMsg)
		{
			lastUrl = intentUri.toString();

			try
			{
				Intent intent;

				intent = new Intent(action, intentUri);
				startActivity(intent);
			}
			catch (Exception e)
			{
				if (errorMsg != 0)
				{
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}

				return false;
			}

			return true;
		}

		/**
		 * Same contract as launchIntent, except that IntentUtils builds the intent from the scheme
		 * and the failure toast is fixed.
		 */
		private boolean launchUri(Uri intentUri, String scheme)
		{
			lastUrl = intentUri.toString();

			try
			{
				Intent intent = IntentUtils.createIntent(intentUri, scheme);

				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Checks run in order, and the first match wins: app URIs, tel, sms and smsto, mailto,
		 * geo, market, vnd.youtube, external handling, the webkit asset folder, about:blank, and
		 * finally the WebView itself. A true result keeps the WebView from loading the URL; false
		 * lets it load.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlUtils.isAppUri(uri))
			{
				if (!IntentUtils.handleUri(Website651904.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL only opens the dialer with the number filled in, so no call is
				// placed without the user.
				launchIntent(Intent.ACTION_DIAL, UriUtils.encode(UrlUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchUri(UriUtils.encode(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriUtils.encode(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriUtils.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriUtils.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, UriUtils.encode(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalHandling)
			{
				Uri newUri = null;
				String newUrl = null;
				try
				{
					if (UrlUtils.isWebUri(uri))
					{
						lastUrl = url;
						return false;
					}

					newUri = UriUtils.toExternalUri(uri);
					newUrl = newUri.toString();

					try
					{
						IntentUtils.openUrl(view.getContext(), newUrl);
					}
					catch (ActivityNotFoundException anfexc)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = newUrl;

					return true;
				}
				catch (Exception e)
				{
				}

				// The fallback message names the most specific URL known: the original web URL,
				// the converted URI if conversion got that far, or else the original URI.
				if (UrlUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				else if (newUri != null)
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}

				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				// let the webview handle navigation to the webkit asset folder
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				boolean replayLast = false;
				Uri lastUri = Uri.parse((lastUrl));
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					replayLast = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme));
				}

				if (replayLast)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					// load the last url again
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// everything else - use the webview
			lastUrl = url;
			return false;
		}
	}

	/**
	 * Swaps the refresh icon for the progress layout, and does nothing while no menu exists.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history. The activity only handles it once there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// onPageStarted may fire before the menu exists, so a load that is already running starts
		// the spinner here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
		{
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				// Reloading fires onPageStarted again, which restarts the spinner.
				webView.reload();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Paired with the resume call in onResume, and cookie syncing stops for as long as the
		// screen is paused.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");

		// get the cookie manager back into an active state, so that we'll sync again
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, contentAdLayout);
	}

    /**
     * Invoke the given no-argument method on the {@link WebView} by reflection, ignoring failures.
     */
    private void invokeWebViewMethod(String name)
	{
        // Does nothing until onCreate has assigned the WebView.
        WebView view = webView;

		if (view != null)
		{
			try
			{
				// getMethod finds only public no-argument methods. A missing method, or an
				// exception thrown by the invoked method, is ignored.
				WebView.class.getMethod(name).invoke(view);
			} catch (NoSuchMethodException e)
			{
			} catch (IllegalAccessException e)
			{
			} catch (InvocationTargetException e)
			{
			}
		}
    }
}
