/*
 * Stand-in for the WebView provider's message channel between a page and the app: keeps the
 * objects that the app adds to each WebView, and lets a page post to them.
 */
package webview;

import android.net.Uri;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    private record Channel(Set<String> origins, WebViewCompat.WebMessageListener listener) {}

    private static final Map<WebView, Map<String, Channel>> channels = new WeakHashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView web, String name, Set<String> allowedOriginRules,
            WebViewCompat.WebMessageListener listener) {
        channels.computeIfAbsent(web, w -> new HashMap<>())
                .put(name, new Channel(Set.copyOf(allowedOriginRules), listener));
    }

    /**
     * The page at pageUrl, as main frame or not, posts a string to the object name. Returns the
     * page's reply channel, or null where the page's origin doesn't get that object.
     */
    public static PageReply post(WebView web, String name, String pageUrl, boolean mainFrame, String message) {
        Channel channel = channels.getOrDefault(web, Map.of()).get(name);
        Uri page = Uri.parse(pageUrl);
        Uri origin = Uri.parse(page.getScheme() + "://" + page.getHost()
                + (page.getPort() == -1 ? "" : ":" + page.getPort()));
        if (channel == null || !(channel.origins.contains("*") || channel.origins.contains(origin.toString()))) {
            return null;
        }
        PageReply reply = new PageReply();
        channel.listener.onPostMessage(web, new WebMessageCompat(message), origin, mainFrame, reply);
        return reply;
    }

    /** The page's end of a reply channel: keeps what the app posts back. */
    public static class PageReply extends JavaScriptReplyProxy {
        public final List<String> messages = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            messages.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            messages.add(new String(message, StandardCharsets.UTF_8));
        }
    }
}
