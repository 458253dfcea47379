/*
 * Checks that the start activity picks its first screen from the logged-in user's phone: the bind
 * screen when it is null, and the change screen when one is set.
 */
package com.game.sdk.reconstract;

import static org.junit.Assert.assertTrue;

import com.game.sdk.reconstract.ui.NewBindPhoneFragment;
import com.game.sdk.reconstract.ui.NewChangeBindPhoneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void opensBindScreenWithoutPhoneAndChangeScreenWithOne() {
        assertTrue(TestSupport.screen(TestSupport.start("u1", null)) instanceof NewBindPhoneFragment);
        assertTrue(TestSupport.screen(TestSupport.start("u1", "13800138000")) instanceof NewChangeBindPhoneFragment);
    }
}
