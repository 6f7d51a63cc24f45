// Stand-in for io.github.kbiakov.codeview (not served): shows code with line numbers, coloured by the theme.
package io.github.kbiakov.codeview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.github.kbiakov.codeview.adapters.Options;
import io.github.kbiakov.codeview.highlight.ColorTheme;

/**
 * Colours text with one regex of comments, strings, numbers and a fixed keyword list shared by
 * every language, unlike the library, which highlights each language with its Prettify-based
 * highlighter.
 */
public class CodeView extends ScrollView {
    private static final List<String> HASH_COMMENTS = Arrays.asList("py", "sh", "bash", "rb", "pl", "pm", "r", "R", "yaml", "yml", "tcl", "coffee");
    private static final List<String> PLAIN = Arrays.asList("txt", "md", "markdown", "wiki.meta");
    private static final String OTHER_TOKENS = "|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*')|(\\b\\d+(?:\\.\\d+)?\\b)"
            + "|\\b(if|else|elif|for|while|do|return|function|def|class|import|from|package|public|private|protected|static"
            + "|final|void|var|let|const|new|try|catch|finally|throw|throws|switch|case|break|continue|true|false|null|None"
            + "|True|False|and|or|not|in|is|struct|enum|interface|extends|implements|this|self|fn|func|select|where|as)\\b";
    private static final Pattern TOKENS = Pattern.compile("(//[^\\n]*|/\\*[\\s\\S]*?\\*/|<!--[\\s\\S]*?-->)" + OTHER_TOKENS);
    private static final Pattern HASH_TOKENS = Pattern.compile("(#[^\\n]*)" + OTHER_TOKENS);
    private final TextView numbers, code;

    public CodeView(Context context) {
        this(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        numbers = text(context);
        numbers.setGravity(Gravity.END);
        code = text(context);
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.addView(code);
        row.addView(numbers);
        row.addView(scroller, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(row);
    }

    private static TextView text(Context context) {
        TextView view = new TextView(context);
        view.setTypeface(Typeface.MONOSPACE);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    public void setOptions(Options options) {
        ColorTheme theme = options.theme;
        String source = options.code.replace("\r\n", "\n").replace("\t", "    ");
        StringBuilder lines = new StringBuilder("1");
        int n = 1;
        for (int i = source.indexOf('\n'); i >= 0; i = source.indexOf('\n', i + 1))
            lines.append('\n').append(++n);
        numbers.setText(lines);
        numbers.setTextColor(theme.numColor);
        numbers.setBackgroundColor(theme.bgNum);

        SpannableStringBuilder text = new SpannableStringBuilder(source);
        if (!PLAIN.contains(options.language)) {
            Matcher m = (HASH_COMMENTS.contains(options.language) ? HASH_TOKENS : TOKENS).matcher(source);
            while (m.find()) {
                int color = m.group(1) != null ? theme.commentColor
                        : m.group(2) != null ? theme.stringColor
                        : m.group(3) != null ? theme.numberColor : theme.keywordColor;
                text.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        code.setText(text);
        code.setTextColor(theme.textColor);
        setBackgroundColor(theme.bgContent);
    }
}
