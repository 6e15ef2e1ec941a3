/*
 * Checks the web screen's handling of tapped links, toolbar actions, the back key, downloads and
 * the settings screen it opens. Tapped URLs go through the WebViewClient installed by the
 * activity. Dial, message, mail, map, store and video links start outside apps, and the app's own
 * scheme opens its screens by class name. Web links stay in the page, and about:blank replays
 * whatever came before it. When no app can take a link, a matching toast is shown. The test then
 * covers the refresh spinner and reload, back navigation through history, hand-off of downloads,
 * and opening and leaving the preferences screen.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private Website651904 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(Website651904.class);
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Taps the link; returns the intent it started, or null. */
    private Intent tap(String url, boolean consumed) {
        assertEquals(url, consumed, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The data string is decoded before comparing, so expected values can be written in their
     * readable form.
     */
    private void assertStarted(Intent intent, String action, String uri) {
        assertEquals(action, intent.getAction());
        assertEquals(uri, Uri.decode(intent.getDataString()));
    }

    @Test
    public void linksOpenOutsideAppsOwnScreensOrStayInThePage() {
        // Spaces, brackets and dashes are dropped from the number, while the leading plus stays:
        // "+1 (555) 010-99" dials "+155501099".
        assertStarted(tap("tel:+1 (555) 010-99", true), Intent.ACTION_DIAL, "tel:+155501099");
        assertStarted(tap("sms:5550199", true), Intent.ACTION_SENDTO, "sms:5550199");
        assertStarted(tap("smsto:5550199", true), Intent.ACTION_SENDTO, "smsto:5550199");
        assertStarted(tap("mailto:a@example.org", true), Intent.ACTION_VIEW, "mailto:a@example.org");
        assertStarted(tap("geo:52.5,13.4", true), Intent.ACTION_VIEW, "geo:52.5,13.4");
        assertStarted(tap("market://details?id=x", true), Intent.ACTION_VIEW, "market://details?id=x");
        assertStarted(tap("vnd.youtube:abc", true), Intent.ACTION_VIEW, "vnd.youtube:abc");
        // The other app reads the link's parts as the page wrote them.
        Uri market = tap("market://details?id=com.example.game", true).getData();
        assertEquals("details|com.example.game", market.getHost() + "|" + market.getQueryParameter("id"));
        // The query part must reach the mail app unchanged.
        assertEquals("mailto:team@example.com?subject=Hello", tap("mailto:team@example.com?subject=Hello", true).getDataString());

        // The part after the scheme is taken as a class name in the app's own package.
        Intent screen = tap("mivorio:Audio420995", true);
        assertEquals(activity.getPackageName() + ".Audio420995", screen.getComponent().getClassName());
        // about:blank after an app link replays that link
        assertEquals(screen.getComponent(), tap("about:blank", true).getComponent());
        // An unknown screen name starts nothing and shows a toast naming the link.
        assertNull(tap("mivorio:NoSuchScreen", true));
        assertEquals("Failed to open mivorio:NoSuchScreen", ShadowToast.getTextOfLatestToast());

        // Web links are not consumed, so the WebView loads them itself and no intent is started.
        assertNull(tap("https://example.org/a", false));
        assertNull(tap("http://example.org/b", false));
        // about:blank after a web page loads that page again
        assertNull(tap("about:blank", true));
        // The replay of the last web page goes through loadUrl, so it is the last URL loaded.
        assertEquals("http://example.org/b", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksWithNoAppToTakeThemShowAToast() {
        // With activity checking on, starting an intent no installed activity can handle throws,
        // which is the case the toasts cover.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
            {"tel:5550199", "dialer_not_available"}, {"sms:5550199", "no_app_found_to_open_url"},
            {"mailto:a@example.org", "no_email_clients_configured"},
            {"geo:52.5,13.4", "no_app_found_to_open_map_location"},
            {"market://details?id=x", "no_app_found_to_open_market_link"},
            {"vnd.youtube:abc", "no_app_found_to_open_url"}};
        for (String[] c : cases) {
            assertNull(tap(c[0], true));
            // Message names are looked up at run time; sms and video links share the same generic
            // message.
            int text = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
        }
        // the app's own screens are still found
        assertNotNull(tap("mivorio:Audio421005", true).getComponent());
    }

    @Test
    public void refreshBackAndDownloads() {
        // Drains posted work before reading the toolbar menu.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // a page load shows the spinner on the refresh item until it finishes
        client.onPageStarted(webView, "http://example.org/", null);
        // While a page loads, the refresh item shows a spinner as its action view, which is
        // removed when loading finishes.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        client.onPageFinished(webView, "http://example.org/");
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // The refresh item reloads the WebView exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no history the back key does not ask the WebView to go back.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).pushEntryToHistory("http://example.org/1");
        shadowOf(webView).pushEntryToHistory("http://example.org/2");
        // With two entries in history the key is handled by going back one page, and the activity
        // stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A download is handed to another app as a view intent carrying the URL and MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://example.org/a.mp3", "UA", "attachment", "audio/mpeg", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org/a.mp3", view.getDataString());
        assertEquals("audio/mpeg", view.getType());

        // a turn keeps the screen's views and fragments along with the page history
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // The view hierarchy state is kept under the platform's standard key.
        assertNotNull(saved.getBundle("android:viewHierarchyState"));
    }

    @Test
    public void settingsOpenFromTheMenuAndUpClosesThem() {
        ActionBar bar = activity.getSupportActionBar();
        // the web screen's only parent is itself: no Up arrow
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The menu item's title is the same text later shown as the preferences screen's title.
        assertEquals("Preferences", menu.findItem(R.id.preferences).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(MivorioPreferencesActivity.class.getName(), settings.getComponent().getClassName());

        // Built from the intent the menu started, so the preferences screen sees the same extras.
        MivorioPreferencesActivity prefs = Robolectric.buildActivity(MivorioPreferencesActivity.class, settings).setup().get();
        assertEquals("Preferences", prefs.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.pref_content);
        ListPreference player = (ListPreference) fragment.findPreference("player_type");
        assertEquals("Player", player.getTitle().toString());
        // With nothing stored yet, the player preference shows its default entry.
        assertEquals("Stream", player.getEntry().toString());
        assertTrue(fragment.getListView().getAdapter().getItemCount() > 0);
        // The home item acts as Up and must finish the preferences screen.
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());
    }
}
