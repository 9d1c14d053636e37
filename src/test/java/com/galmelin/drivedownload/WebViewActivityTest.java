/*
 * Drives WebViewActivity under Robolectric through one session: it opens on a blank page, loads
 * the URL passed in the intent, follows links, moves back and forward through the options menu,
 * and closes from the home button. The main looper is idled after each step that posts work. The
 * test calls onPageFinished by hand, because the shadow WebView never finishes a page on its own.
 */
package com.galmelin.drivedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String START = "file:///android_asset/start.html";
    private static final String NEXT = "file:///android_asset/next.html";
    private static final String OTHER = "file:///android_asset/other.html";

    @Test
    public void opensTheUrlGoesBackAndForwardAndClosesOnUp() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The URL and timeout extras use keys read from string resources rather than literals.
        Intent intent = new Intent(context, WebViewActivity.class)
                .putExtra(context.getString(R.string.key_url), START)
                .putExtra(context.getString(R.string.key_timeout), 120);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup().visible();
        WebViewActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The activity first shows about:blank and loads the requested URL only after that blank
        // page reports finished, as the next three lines check.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());

        // A true return means the client handled the link itself, and the next line shows it was
        // loaded into this same view.
        assertTrue(client.shouldOverrideUrlLoading(webView, NEXT));
        assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_back));
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        // Back on the first page, the first menu item is expected disabled and the second enabled,
        // so menu state follows the history after each move.
        assertFalse(shadowOf(activity).getOptionsMenu().getItem(0).isEnabled());
        assertTrue(shadowOf(activity).getOptionsMenu().getItem(1).isEnabled());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_forward));
        assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(activity).getOptionsMenu().getItem(1).isEnabled());

        // A link followed after going back ends the forward history
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_back));
        assertTrue(client.shouldOverrideUrlLoading(webView, OTHER));
        assertFalse(shadowOf(activity).getOptionsMenu().getItem(1).isEnabled());

        // Home does not finish the activity at once: it loads about:blank first, and isFinishing
        // stays false until that page's onPageFinished has run.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        client.onPageFinished(webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity is expected to shut down its scheduler field.
        assertTrue(activity.scheduler.isShutdown());
    }
}
