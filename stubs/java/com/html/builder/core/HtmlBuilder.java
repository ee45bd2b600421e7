// Stand-in for the HtmlBuilder library, which no registry serves: builds the small HTML snippets the
// app passes to Html.fromHtml (font colour, text, bold).
package com.html.builder.core;

import android.text.TextUtils;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    public Font font() {
        return new Font();
    }

    public HtmlBuilder text(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    public HtmlBuilder bold() {
        html.append("<b>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public class Font {
        private String color = "";
        private final StringBuilder text = new StringBuilder();

        public Font color(int color) {
            this.color = String.format("#%06X", color & 0xFFFFFF);
            return this;
        }

        public Font text(String text) {
            this.text.append(TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlBuilder close() {
            html.append("<font color=\"").append(color).append("\">").append(text).append("</font>");
            return HtmlBuilder.this;
        }
    }
}
