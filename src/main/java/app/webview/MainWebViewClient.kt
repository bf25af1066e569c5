/*
 * Drives the main WebView: tracks load errors, keeps navigation on the configured server host, and
 * wires the page to the native bridge. Each finished page gets four injected scripts that install
 * interaction styles, a route observer, a login submit watcher and a preferences bridge, each
 * guarded by a window flag so a repeat injection on the same document adds no second copy of its
 * hooks. After the scripts it triggers token registration, presence, the login card and an update
 * check on the activity.
 */
package app.webview

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.AppForeground
import app.core.AppSession
import ru.elmelia.mobile.MainActivity

class MainWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, finishedUrl: String?) {
        super.onPageFinished(view, finishedUrl)
        // A loadError set by an error callback during this load keeps the error panel showing;
        // otherwise the overlay and panel are hidden and startup mode ends.
        if (!activity.loadError) {
            activity.binding.loadingOverlay.visibility = View.GONE
            activity.showingStartup = false
            activity.binding.errorPanel.visibility = View.GONE
        }
        // Adds a style element once per document that clears tap highlights, the touch callout and
        // focus outlines; exceptions inside the page are swallowed.
        activity.binding.webView.evaluateJavascript(
            """
            (function() {
              try {
                if (window.__blypAppInteractionTweaksInstalled) return;
                window.__blypAppInteractionTweaksInstalled = true;
                var style = document.createElement('style');
                style.id = 'blyp-app-interaction-tweaks';
                style.textContent = `
                  html, body, * {
                    -webkit-tap-highlight-color: rgba(0, 0, 0, 0) !important;
                    -webkit-touch-callout: none;
                  }
                  a, button, input, textarea, select, summary, [role="button"], [tabindex] {
                    outline: none !important;
                    box-shadow: none !important;
                  }
                  a:focus, a:active,
                  button:focus, button:active,
                  input:focus, input:active,
                  textarea:focus, textarea:active,
                  select:focus, select:active,
                  summary:focus, summary:active,
                  [role="button"]:focus, [role="button"]:active,
                  [tabindex]:focus, [tabindex]:active {
                    outline: none !important;
                    box-shadow: none !important;
                  }
                `;
                (document.head || document.documentElement).appendChild(style);
              } catch (error) {}
            })();
            """.trimIndent(), null
        )
        // Wraps history.pushState and replaceState and listens for popstate so in-page route
        // changes reach BlypNative.onRouteChanged; the flag prevents wrapping twice, which would
        // report each change twice, while the current URL is still reported on every finish.
        activity.binding.webView.evaluateJavascript(
            """
            (function() {
              try {
                function notifyRoute() {
                  window.BlypNative.onRouteChanged(window.location.href);
                }
                if (!window.__blypRouteObserverInstalled) {
                  window.__blypRouteObserverInstalled = true;
                  var originalPushState = history.pushState;
                  var originalReplaceState = history.replaceState;
                  history.pushState = function() {
                    var result = originalPushState.apply(this, arguments);
                    notifyRoute();
                    return result;
                  };
                  history.replaceState = function() {
                    var result = originalReplaceState.apply(this, arguments);
                    notifyRoute();
                    return result;
                  };
                  window.addEventListener('popstate', notifyRoute);
                }
                notifyRoute();
              } catch (error) {}
            })();
            """.trimIndent(), null
        )
        // A capture-phase submit listener treats a form as a login when its action contains /login
        // or the page path is /login, then calls onLoginSuccess at 1.2, 3.5 and 7 seconds,
        // checking each time that the bridge method exists.
        activity.binding.webView.evaluateJavascript(
            """
            (function() {
              try {
                function notifyLoginSync() {
                  if (window.BlypNative && typeof window.BlypNative.onLoginSuccess === 'function') {
                    window.BlypNative.onLoginSuccess();
                  }
                }
                if (!window.__blypLoginObserverInstalled) {
                  window.__blypLoginObserverInstalled = true;
                  document.addEventListener('submit', function(event) {
                    var form = event && event.target;
                    if (!form || form.tagName !== 'FORM') return;
                    var action = String(form.getAttribute('action') || '');
                    var isLoginForm = action.indexOf('/login') !== -1 || window.location.pathname === '/login';
                    if (!isLoginForm) return;
                    window.setTimeout(notifyLoginSync, 1200);
                    window.setTimeout(notifyLoginSync, 3500);
                    window.setTimeout(notifyLoginSync, 7000);
                  }, true);
                }
              } catch (error) {}
            })();
            """.trimIndent(), null
        )
        // Builds defaults, overlays whatever SupportDeskPrefs.getState returns and sends the JSON
        // to onPreferencesSync, now and on each preferences-change event. Example: page state
        // {quietHoursEnabled: true} yields the defaults with only that key switched. The keys
        // match AppNotificationPreferenceState's fields.
        activity.binding.webView.evaluateJavascript(
            """
            (function() {
              try {
                function pushPreferences() {
                  var state = {
                    notificationsEnabled: true,
                    notificationSound: true,
                    quietHoursEnabled: false,
                    quietHoursStart: '22:00',
                    quietHoursEnd: '08:00'
                  };
                  if (window.SupportDeskPrefs && typeof window.SupportDeskPrefs.getState === 'function') {
                    var prefs = window.SupportDeskPrefs.getState();
                    if (prefs && typeof prefs === 'object') {
                      Object.assign(state, prefs);
                    }
                  }
                  if (window.BlypNative && typeof window.BlypNative.onPreferencesSync === 'function') {
                    window.BlypNative.onPreferencesSync(JSON.stringify(state));
                  }
                }
                if (!window.__blypPreferencesBridgeInstalled) {
                  window.__blypPreferencesBridgeInstalled = true;
                  window.addEventListener('supportdesk-preferences-change', pushPreferences);
                }
                pushPreferences();
              } catch (error) {}
            })();
            """.trimIndent(), null
        )
        activity.registerPushToken(false)
        // Presence is online or away depending on AppForeground.isForeground at the moment the
        // page finishes.
        activity.sendPresence(if (AppForeground.isForeground) "online" else "away")
        MainActivity.updateLoginCard(finishedUrl, activity)
        activity.checkForUpdate(false)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Each new load starts with no error so onPageFinished can hide the overlay unless an
        // error arrives meanwhile.
        activity.loadError = false
        // Only non-blank URLs on the allowed host are remembered, so the retry button, which
        // reloads currentUrl, stays on the server.
        if (url != null && !url.isBlank() && ServerUrls.isAllowedHost(Uri.parse(url))) {
            activity.currentUrl = url
        }
        AppSession.onPageStarted(url)
        MainActivity.updateLoginCard(url, activity)
    }

    override fun onReceivedError(
        view: WebView, request: WebResourceRequest, error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored; a main-frame failure stops the load and shows the
        // error state.
        if (request.isForMainFrame) {
            activity.loadError = true
            view.stopLoading()
            MainActivity.showErrorState(activity)
        }
    }

    override fun onReceivedHttpError(
        view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Only main-frame 5xx responses count as errors; 4xx pages stay visible, and loading is
        // not stopped here.
        if (request.isForMainFrame && errorResponse.statusCode >= 500) {
            activity.loadError = true
            MainActivity.showErrorState(activity)
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error cancels the request; there is no path that proceeds past it.
        handler.cancel()
        activity.loadError = true
        view.stopLoading()
        MainActivity.showErrorState(activity)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (ServerUrls.isAllowedHost(uri)) {
            // Main-frame GETs on the allowed host are cancelled here and reloaded through
            // activity.loadUrl; other methods and subframes return false so the WebView loads them
            // itself.
            if (request.isForMainFrame && request.method.equals("GET", ignoreCase = true)) {
                activity.loadUrl(uri.toString(), false)
                return true
            }
            return false
        }
        // A main-frame jump to another host without a user gesture, such as a redirect, shows the
        // error state instead of opening anything; gestured or subframe links open in the external
        // browser.
        if (request.isForMainFrame && !request.hasGesture()) {
            activity.loadError = true
            MainActivity.showErrorState(activity)
            return true
        }
        activity.openInBrowser(uri)
        return true
    }
}
