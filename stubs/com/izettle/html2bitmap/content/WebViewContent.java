// Stand-in for iZettle html2bitmap (renders HTML to a Bitmap; not served here): only what this app calls.
package com.izettle.html2bitmap.content;

/** The HTML to render. */
public final class WebViewContent {
    private final String html;

    private WebViewContent(String html) {
        this.html = html;
    }

    public static WebViewContent html(String html) {
        return new WebViewContent(html);
    }

    public String getHtml() {
        return html;
    }
}
