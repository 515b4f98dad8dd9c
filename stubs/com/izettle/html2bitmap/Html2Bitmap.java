// Stand-in for iZettle html2bitmap (renders HTML to a Bitmap; not served here): only what this app calls.
package com.izettle.html2bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.annotation.Nullable;

import com.izettle.html2bitmap.content.WebViewContent;

/**
 * Renders HTML to a Bitmap: the HTML's text and styling (as android.text.Html reads it) laid out in
 * a StaticLayout of the bitmap's width, drawn black on white. The width is a 3-inch receipt's 576 px.
 */
public final class Html2Bitmap {
    private static final int BITMAP_WIDTH = 576;
    private static final float TEXT_SIZE = 24f;

    private final Context context;
    private final WebViewContent content;

    private Html2Bitmap(Context context, WebViewContent content) {
        this.context = context;
        this.content = content;
    }

    /** Renders the content (blocking); null if it could not be rendered. */
    @Nullable
    public Bitmap getBitmap() {
        try {
            Spanned text = Html.fromHtml(content.getHtml(), Html.FROM_HTML_MODE_LEGACY);
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(TEXT_SIZE * context.getResources().getConfiguration().fontScale);
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, BITMAP_WIDTH).build();
            Bitmap bitmap = Bitmap.createBitmap(BITMAP_WIDTH, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            layout.draw(canvas);
            return bitmap;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static class Builder {
        private final Context context;
        private final WebViewContent content;

        public Builder(Context context, WebViewContent content) {
            this.context = context;
            this.content = content;
        }

        public Html2Bitmap build() {
            return new Html2Bitmap(context, content);
        }
    }
}
