/*
 * Runs PlayerTestBase's shared tests on Audioplayer_1593944583_d8edf86d38, whose track error is in
 * lastTrackError. It adds a landscape check that the track grid's column count follows the list's
 * width.
 */
package com.draratro.djnofinasiaremix.offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1593944583_d8edf86d38Test extends PlayerTestBase<Audioplayer_1593944583_d8edf86d38> {
    public Audioplayer_1593944583_d8edf86d38Test() {
        // Passes the activity class and the readers for its error field and its PlayerScreen.
        super(Audioplayer_1593944583_d8edf86d38.class, a -> a.lastTrackError, a -> a.screen);
    }

    /** Upright the screen is 320 wide and the list has 2 columns; turned, the list is 470 wide. */
    @Test
    @Config(qualifiers = "+land")
    public void aListWiderThanTheUprightScreenGetsMoreColumns() throws Exception {
        // In landscape the list measures 470 and gets 3 columns, one more than upright.
        RecyclerView list = start().findViewById(R.id.tracks);
        assertEquals(470, list.getWidth());
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Attached again, the list keeps its count.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        // Detaching and reattaching the list must not reset the column count.
        parent.addView(list);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
