/*
 * Checks that binding a CustomCheckboxPreference makes its title view multi-line, so a long title
 * wraps.
 */
package com.draratro.djnofinasiaremix.offline;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void bindingLetsTheTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout row = new FrameLayout(context);
        TextView title = new TextView(context);
        // The title view carries android.R.id.title and starts single-line, so only the binding
        // can clear that.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line in a narrow list");

        // createInstanceForTests wraps the row in a PreferenceViewHolder with no list around it.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        // Fails if the title stays single-line.
        assertFalse(title.isSingleLine());
    }
}
