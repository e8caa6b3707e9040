/*
 * Stand-in for the device's WebView provider (Chromium), which Robolectric's WebView lacks: it
 * reports the message-listener feature that the contact bridge needs as supported.
 */
package webview;

import androidx.webkit.WebViewFeature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
