package slide.watchFrenzy

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.util.Log
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WatchMakerWebView3(
    private val context: Context,
    private val owner: WatchMakerWebView
) : WebChromeClient() {

    override fun onJsBeforeUnload(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        result?.confirm()
        return true
    }

    /**
     * Handles `window.open()` calls from the JS app by showing the popup WebView
     * in a full-screen Dialog.
     *
     * @return `true` if the popup was created.
     */
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false

        val popupWebView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true

            webViewClient = object : WebViewClient() {
                /**
                 * Intercepts URL navigations in the popup. HTTP(S) URLs load normally.
                 * Other URIs (e.g. `intent://` or app-specific schemes) are forwarded
                 * to Android, and the popup is dismissed.
                 *
                 * @return `true` if the URL was handled (popup is dismissed).
                 */
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val scheme = request.url.scheme ?: return false
                    if (scheme != "http" && scheme != "https") {
                        // `intent://` URIs are parsed into an Intent; any other
                        // scheme is opened with ACTION_VIEW.
                        val intent = if (scheme.equals("intent", ignoreCase = true)) {
                            try {
                                Intent.parseUri(
                                    request.url.toString(), Intent.URI_INTENT_SCHEME
                                ).apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }
                            } catch (e: Exception) {
                                Log.w(owner.TAG, "Bad intent:// URI: ${request.url}", e)
                                owner.dismissPopup()
                                return true
                            }
                        } else {
                            Intent(Intent.ACTION_VIEW, request.url)
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            this@WatchMakerWebView3.context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            Log.w(owner.TAG, "No app for ${request.url}", e)
                        }
                        // Close the popup after handing the URI off.
                        owner.dismissPopup()
                        return true
                    }
                    return false
                }

                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail
                ): Boolean {
                    Log.w(owner.TAG, "Popup WebView renderer gone: didCrash=${detail.didCrash()}")
                    owner.dismissPopup()
                    // Recreate the Activity so the WebView is rebuilt in a new renderer process.
                    (this@WatchMakerWebView3.context as? MainActivity)?.recreate()
                    return true
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    owner.dismissPopup()
                }
            }
        }

        owner.popupWebView = popupWebView

        // Show the popup as the full-screen content of its own Dialog window.
        val popupDialog = Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar)
        popupDialog.setContentView(popupWebView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        popupDialog.setOnDismissListener { owner.dismissPopup() }
        popupDialog.show()
        owner.popupDialog = popupDialog

        // Bind the shown WebView to the JS window.open() call
        transport.webView = popupWebView
        resultMsg?.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        owner.dismissPopup()
    }

    /**
     * Handles `<input type="file">` elements in the web app by launching the
     * system file picker.
     */
    override fun onShowFileChooser(
        webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        owner.fileChooserCallback?.onReceiveValue(null)
        owner.fileChooserCallback = filePathCallback
        (context as? MainActivity)?.launchFileChooser(fileChooserParams)
        return true
    }
}
