/*
 * Runs PlayerTestBase's shared tests on Audioplayer_1614441004_80269c6894, whose track error is
 * kept in lastError.
 */
package com.draratro.djnofinasiaremix.offline;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1614441004_80269c6894Test extends PlayerTestBase<Audioplayer_1614441004_80269c6894> {
    public Audioplayer_1614441004_80269c6894Test() {
        super(Audioplayer_1614441004_80269c6894.class, a -> a.lastError, a -> a.screen);
    }
}
