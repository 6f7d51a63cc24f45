// Stand-in for io.github.kbiakov.codeview (not served): what a CodeView shows and how.
package io.github.kbiakov.codeview.adapters;

import android.content.Context;

import io.github.kbiakov.codeview.highlight.ColorTheme;

public class Options {
    public static final Default Default = new Default();

    public static final class Default {
        public Options get(Context context) {
            return new Options(context);
        }
    }

    public final Context context;
    public String language = "", code = "";
    public ColorTheme theme = ColorTheme.MONOKAI;

    private Options(Context context) {
        this.context = context;
    }

    public Options withLanguage(String language) {
        this.language = language;
        return this;
    }

    public Options withCode(String code) {
        this.code = code;
        return this;
    }

    public Options withTheme(ColorTheme theme) {
        this.theme = theme;
        return this;
    }
}
