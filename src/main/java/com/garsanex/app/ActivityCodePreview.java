/*
 * Downloads a text or source file and shows it with syntax highlighting. handleIntent reads a
 * ResourceRow and a UserInfo from the intent and shows the progress bar. On a background executor
 * it takes the row's stored download URL, or asks the API for one and stores it back on the row.
 * Back on the main thread, loadCodeContent sets the title, fetches the content in a second
 * background task and hands it to the CodeView. onNewIntent repeats the whole flow for a new file
 * in the same activity.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.garsanex.api.UserInfo;

import io.github.kbiakov.codeview.adapters.Options;
import io.github.kbiakov.codeview.highlight.ColorTheme;

import io.github.kbiakov.codeview.CodeView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class ActivityCodePreview extends AppCompatActivity {

    /**
     * A raw List of extension strings. Case variants such as "r" and "R" are separate entries,
     * because lookups based on String.equals, like List.contains, are case-sensitive.
     */
    static List codeExtensions = Arrays.asList(
            "c",
            "cc",
            "cpp",
            "cxx",
            "cyc",
            "m",
            "cs",
            "java",
            "bash",
            "bat",
            "bsh",
            "csh",
            "sh",
            "cv",
            "py",
            "python",
            "perl",
            "pl",
            "pm",
            "rb",
            "ruby",
            "javascript",
            "js",
            "coffee",
            "rc",
            "rs",
            "rust",
            "apollo",
            "agc",
            "aea",
            "basic",
            "cbm",
            "clj",
            "css",
            "dart",
            "erlang",
            "erl",
            "go",
            "hs",
            "cl",
            "el",
            "lisp",
            "lsp",
            "php",
            "scm",
            "ss",
            "rkt",
            "llvm",
            "ll",
            "lua",
            "matlab",
            "fs",
            "ml",
            "mumps",
            "n",
            "nemerle",
            "pascal",
            "r",
            "s",
            "R",
            "S",
            "Splus",
            "Rd",
            "rd",
            "scala",
            "sql",
            "latex",
            "tex",
            "vb",
            "vbs",
            "vhdl",
            "vhd",
            "tcl",
            "txt",
            "wiki.meta",
            "xq",
            "xquery",
            "yaml",
            "yml",
            "md",
            "markdown",
            "json",
            "xml",
            "proto",
            "regex"
    );

    /**
     * Enabled from creation and registered in onCreate; back finishes the preview.
     */
    OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ActivityCodePreview.this.finish();
        }
    };

    /**
     * Called from handleIntent's posted callback on the main thread, always with a non-null
     * downloadUrl. It sets the action bar title to the file name, using the bold typeface when
     * loaded.
     */
    private void loadCodeContent(ResourceRow row, String downloadUrl, UserInfo userInfo) {
        ActionBar actionBar = getSupportActionBar();
        String filename = row.getFilename();
        if (filename != null && actionBar != null) {
            if (ResourceMapper.boldTypeface != null) {
                SpannableString s = new SpannableString(filename);
                s.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(s);
            } else {
                actionBar.setTitle(filename);
            }
        }

        // APIRequest and the toast get the activity through a WeakReference, so get() returns null
        // once the activity has been collected.
        WeakReference<Activity> weakActivity = new WeakReference<>(this);
        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            APIRequest api = new APIRequest(userInfo);
            api.setActivity(weakActivity.get());
            String content;
            // Encrypted rows are downloaded and decrypted into bytes. Other rows are fetched as a
            // string, where null is treated as failure.
            if (row.isCrypto()) {
                byte[] bytes = api.downloadAndDecrypt(downloadUrl, row);
                // new String(byte[]) decodes with the platform default charset. A failed download or
                // decryption gives an empty array (an encrypted file is never empty).
                content = bytes.length == 0 ? null : new String(bytes);
            } else {
                content = api.httpGet(downloadUrl);
            }
            handler.post(() -> {
                if (content != null) {
                    CodeView codeView = findViewById(R.id.code_view);
                    // The extension taken from the file name selects the highlighting language,
                    // and the MONOKAI theme is applied.
                    String ext = ResourceRow.getExt(filename);
                    if (codeView != null) {
                        codeView.setOptions(Options.Default.get(weakActivity.get()).
                                withLanguage(ext).
                                withCode(content).
                                withTheme(ColorTheme.MONOKAI));
                    }
                } else {
                    AppUtils.showToast(weakActivity.get(), R.string.exception_error);
                }
                // Runs on both the success and the failure path, so the spinner is cleared after
                // every finished load.
                hideProgress();
            });
        });
    }

    /**
     * A null intent or a missing resource row returns before the progress bar is shown. A null
     * UserInfo is still passed on to APIRequest.
     */
    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        ResourceRow imageResource = intent.getParcelableExtra("com.garsanex.app.imageResource");
        UserInfo userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        if (imageResource == null) {
            return;
        }
        Executor executor = AppUtils.newCachedExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        showProgress();
        WeakReference<Activity> weakActivity = new WeakReference<>(this);
        executor.execute(() -> {
            String downloadUrl;
            // A non-empty URL already on the row is reused and no API call is made. A fetched URL
            // is stored on the row, so later uses of the same row object can reuse it.
            if (imageResource.getDownloadUrl() != null && !imageResource.getDownloadUrl().isEmpty()) {
                // use existing URL
                downloadUrl = imageResource.getDownloadUrl();
            } else {
                APIRequest api = new APIRequest(userInfo);
                api.setActivity(weakActivity.get());
                downloadUrl = api.getDownloadUrl(imageResource, false);
                imageResource.setDownloadUrl(downloadUrl);
            }
            handler.post(() -> {
                // A null URL ends the load here with a toast and hides the progress bar. A
                // non-null URL continues to loadCodeContent, which hides the bar itself.
                if (downloadUrl != null) {
                    loadCodeContent(imageResource, downloadUrl, userInfo);
                } else {
                    hideProgress();
                    AppUtils.showToast(weakActivity.get(), R.string.exception_error);
                }
            });
        });
    }

    void hideProgress() {
        ProgressBar progressBar = findViewById(R.id.imageProgressBar);
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The progress bar is optional in the layout. Its indeterminate drawable is tinted with the
     * yellow theme colour only when AppUtils.usesFileProvider() returns false.
     */
    void showProgress() {
        ProgressBar progressBar = findViewById(R.id.imageProgressBar);
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        if (!AppUtils.usesFileProvider()) {
            int progressColor = ContextCompat.getColor(this, R.color.yellowThemeColor);
            Drawable drawable = progressBar.getIndeterminateDrawable();
            drawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_preview);
        getOnBackPressedDispatcher().addCallback(backPressCallback);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ImagePreviewFragment.showSystemBars(this, false);
        // handleIntent runs last, after the layout and action bar exist, because showProgress, the
        // title and the CodeView lookup all depend on them.
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running instance loads its file in place. getIntent()
        // still returns the first intent, since setIntent is not called.
        handleIntent(intent);
    }
}
