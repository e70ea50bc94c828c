package app.ralbedor;

import java.util.Map;

/**
 * How the in-app web view loads a page.
 */
public final class WebViewOptions {
    public boolean enableJavaScript;
    public boolean enableDomStorage;
    public Map<String, String> headers;
}
