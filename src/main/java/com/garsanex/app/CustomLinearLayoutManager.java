/*
 * A LinearLayoutManager that adds nothing; its context constructor gives vertical, non-reversed
 * layout.
 */
package com.garsanex.app;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list layout used by the app's list screens.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
