/*
 * Shows a URL in a WebView with its own back/forward history, an idle timeout and a close call
 * that page scripts can make. onCreate first loads about:blank; when that finishes,
 * NavigationClient sees pendingInitialLoad and calls configureAndLoadPage to load the target URL.
 * Closing goes through navigateToBlank, whether it comes from the timeout, the home button or
 * script calling closeWebView. navigateToBlank sets finishRequested and loads about:blank again,
 * so the next finished blank page ends the activity. Losing window focus posts a check that
 * dismisses the system recents screen when it is on top.
 */
package com.galmelin.drivedownload;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import appresources.Ids;
import appresources.Layouts;
import appresources.Menus;
import appresources.Strings;

import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Only the latest pending tick is kept; every write is inside a synchronized method.
     */
    private ScheduledFuture timeoutTask;
    /**
     * backStack holds URLs visited before currentUrl, and forwardStack holds URLs left by going
     * back; both are raw stacks of Strings, cast on pop.
     */
    private Stack backStack, forwardStack;
    private long lastInteractionTime;
    /**
     * Replaced in onCreate by the timeout extra, which reads as 0 when the key is absent and then
     * disables the timer.
     */
    private int timeoutSeconds = 30;
    private String currentUrl;
    private Menu menu;
    private String exitUrl = null;
    /**
     * Runs the timeout ticks off the UI thread and is shut down in onDestroy.
     */
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public class JsBridge {
        WebViewActivity activity;
        WebView webView;

        JsBridge(final WebViewActivity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        @JavascriptInterface
        public void closeWebView() {
            // Script-interface calls arrive on a WebView background thread, and navigateToBlank
            // posts its page load back to the UI thread.
            navigateToBlank();
        }
    }

    private class NavigationClient extends WebViewClient {
        @Override // android.webkit.WebViewClient
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Following any link cancels a pending first load or close, so a later blank page
            // neither reloads the target nor ends the activity.
            pendingInitialLoad = false;
            finishRequested = false;

            // Loading the URL here and returning true stops the WebView from loading it itself, so
            // every link passes through this history bookkeeping.
            view.loadUrl(url);

            backStack.push(currentUrl);
            currentUrl = url;
            // A new page ends the forward history
            forwardStack.clear();
            if (menu != null) {
                // Item 0 is treated as back and item 1 as forward throughout; after a new page,
                // back is possible and forward is not.
                menu.getItem(0).setEnabled(true);
                menu.getItem(1).setEnabled(false);
            }

            return true;
        }

        @Override // android.webkit.WebViewClient
        public void onPageFinished(WebView view, String url) {
            // Only blank pages matter here, and pendingInitialLoad is checked first, so the first
            // blank load never ends the activity.
            if (url.equalsIgnoreCase("about:blank")) {
                if (pendingInitialLoad) {
                    pendingInitialLoad = false;
                    configureAndLoadPage();
                } else if (finishRequested) {
                    finishActivity();
                }
            }
        }

        @Override // android.webkit.WebViewClient
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error clears both flags, so a blank page finishing afterwards neither reloads
            // nor closes.
            pendingInitialLoad = false;
            finishRequested = false;
        }
    }

    boolean pendingInitialLoad = true;
    boolean finishRequested = false;

    /**
     * Shares its lock with scheduleTimeout, so cancelling and replacing timeoutTask cannot
     * interleave between the timer thread and the script thread.
     */
    private synchronized void navigateToBlank() {
        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // The flag is set on the UI thread just before the load, so onPageFinished, also
                // on the UI thread, sees it set.
                finishRequested = true;
                webView.loadUrl("about:blank");
            }
        });
    }

    public void finishActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    public void configureAndLoadPage() {
        runOnUiThread(new Runnable() {
            public void run() {
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setMediaPlaybackRequiresUserGesture(false);
                settings.setCacheMode(2);
                settings.setDomStorageEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowFileAccessFromFileURLs(false);

                webView.loadUrl(currentUrl);
            }
        });
    }

    /**
     * Any pending tick is replaced. The timeout is in seconds. Nothing is scheduled when
     * timeoutSeconds is 0 or less, or once the activity is destroyed.
     */
    synchronized void scheduleTimeout(int timeout) {
        // Cancelling with false lets a tick that is already running finish.
        if (timeoutTask != null) {
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
        // This check reads the field timeoutSeconds while the delay uses the timeout parameter;
        // after shutdownNow no task is scheduled.
        if (timeoutSeconds > 0 && !scheduler.isShutdown()) {
            timeoutTask = scheduler.schedule(() -> {
                onTimeoutTick();
            }, timeout * 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void onTimeoutTick() {
        // The check hops to the UI thread, where onUserInteraction writes lastInteractionTime.
        runOnUiThread(() -> {
            checkIdleTimeout();
        });
    }

    private void checkIdleTimeout() {
        long lastDiff = System.currentTimeMillis() - lastInteractionTime;

        // With a 30 s timeout and 12,500 ms idle, it reschedules for 30 - 12 = 18 s. That tick
        // lands at 30.5 s idle and closes, because the integer division drops the half second.
        if (lastDiff >= timeoutSeconds * 1000) {
            try {
                // Failures while closing are swallowed, so the timer thread ends quietly.
                navigateToBlank();
            } catch (Exception e) {
            }
        } else {
            scheduleTimeout((int) (timeoutSeconds - lastDiff / 1000));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is false, the action bar is hidden and immersive flags are set;
        // FLAG_FULLSCREEN is applied either way.
        boolean fullScreen = true;

        backStack = new Stack();
        forwardStack = new Stack();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            fullScreen = b.getBoolean(getString(Strings.key_full_screen), true);
        }

        // Failures while setting up the action bar are ignored so the page still loads.
        try {
            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                if (!fullScreen) {
                    actionBar.hide();
                }
            }
        } catch (Exception e) {
        }

        if (!fullScreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(Layouts.activity_web_view);

        webView = findViewById(Ids.web_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(2);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new NavigationClient());

        String startUrl = null;

        // Everything from here needs the extras; without them no URL loads, no timer starts and no
        // script bridge is added.
        if (b != null) {
            startUrl = b.getString(getString(Strings.key_url));

            // A missing key reads as 0, and scheduleTimeout then schedules nothing.
            timeoutSeconds = b.getInt(getString(Strings.key_timeout));
            exitUrl = b.getString(getString(Strings.key_exit_url));

            // The idle clock starts now, so the first check measures time since the activity was
            // created.
            lastInteractionTime = System.currentTimeMillis();
            scheduleTimeout(timeoutSeconds);

            // Store the URL so it can be loaded when the blank page finishes first
            currentUrl = startUrl;

            // Page scripts reach closeWebView as VideoKiosk.closeWebView().
            webView.addJavascriptInterface(new JsBridge(this, webView), "VideoKiosk");

            runOnUiThread(new Runnable() {
                public void run() {
                    // First load a blank page; once that completes, onPageFinished will configure JS and load the target URL
                    pendingInitialLoad = true;
                    webView.loadUrl("about:blank");
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.web_view_menu, menu);

        // Every item starts disabled; the navigation code enables back and forward as the stacks
        // fill.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(false);
        }

        // Kept so navigation can toggle the items; until the menu exists, the null checks skip
        // toggling.
        this.menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home closes through the blank page, like the timeout and script paths.
            navigateToBlank();
            return true;
        }

        if (id == Ids.menu_back) {
            if (!backStack.isEmpty()) {
                // For example, with back=[A] and current B, after this step current is A,
                // forward=[B] and back is empty, so the back item is disabled.
                forwardStack.push(currentUrl);

                if (menu != null) {
                    menu.getItem(1).setEnabled(true);
                }

                String url = (String) backStack.pop();
                currentUrl = url;

                // Calling loadUrl directly does not go through shouldOverrideUrlLoading, so the
                // stacks are not changed a second time and forward history survives.
                webView.loadUrl(url);

                if (backStack.isEmpty()) {
                    if (menu != null) {
                        menu.getItem(0).setEnabled(false);
                    }
                }
            }

            return true;
        } else if (id == Ids.menu_forward) {
            if (!forwardStack.isEmpty()) {
                // Mirror of back: the current URL goes onto the back stack and the forward stack's
                // top becomes current.
                backStack.push(currentUrl);

                if (menu != null) {
                    menu.getItem(0).setEnabled(true);
                }

                String url = (String) forwardStack.pop();
                currentUrl = url;

                webView.loadUrl(url);

                if (forwardStack.isEmpty()) {
                    if (menu != null) {
                        menu.getItem(1).setEnabled(false);
                    }
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private Handler handler = new Handler();
    /**
     * Held in a field so onDestroy can remove this same Runnable from the handler.
     */
    private Runnable recentsCheck = () -> {
        checkRecentsShown();
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks and the recents check end with the activity.
        scheduler.shutdownNow();
        handler.removeCallbacks(recentsCheck);
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key event resets the idle clock that checkIdleTimeout measures.
        lastInteractionTime = System.currentTimeMillis();
    }

    private void checkRecentsShown() {
        ComponentName componentName = null;
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (am != null) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            componentName = tasks.get(0).topActivity;
        }

        // Only this exact class name counts as the recents screen; any other top activity is left
        // alone.
        if (componentName != null && componentName.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
            toggleRecents();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (!z) {
            // The check is posted to run after this focus callback returns rather than inside it.
            handler.postDelayed(recentsCheck, 1);
        }
    }

    private void toggleRecents() {
        // Sending the toggle action to the recents activity while it is on top dismisses it,
        // returning the user to this page.
        Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeRecents.setComponent(recents);
        startActivity(closeRecents);
    }
}
