/*
 * A CheckBoxPreference with the same four constructor forms, except that each bind lets the title
 * wrap over several lines instead of staying on one.
 */
package com.draratro.djnofinasiaremix.offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title is found by the platform id android.R.id.title; the null check covers layouts
        // that have no such view.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        if (titleView != null) {
            // Runs after the superclass has bound the title, on every bind of the holder.
            titleView.setSingleLine(false);
        }
    }
}
