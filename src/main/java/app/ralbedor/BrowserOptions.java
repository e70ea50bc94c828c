package app.ralbedor;

/**
 * How a custom tab shows a page.
 */
public final class BrowserOptions {
    public boolean showTitle;
}
