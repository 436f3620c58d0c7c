/*
 * Checks what UnityPlayerSoftInput hands the player, from inside package com.unity3d.player so the
 * player's input fields can be read. Text passes through unless canceled, and a last argument of 1
 * closes the soft input while 0 leaves it open.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerSoftInputTest {
    @Test
    public void theTextReachesThePlayerAndStateOneClosesTheKeyboard() {
        UnityPlayer player = new UnityPlayer();
        new UnityPlayerSoftInput(player, false, "hello", 1).a();
        assertEquals("hello", player.inputString);
        assertFalse(player.inputCanceled);
        assertTrue(player.softInputClosed);
    }

    @Test
    public void aCancelOrANullTextSetsNoText() {
        UnityPlayer canceled = new UnityPlayer();
        new UnityPlayerSoftInput(canceled, true, "hello", 0).a();
        assertTrue(canceled.inputCanceled);
        // A cancel marks the player canceled and passes no text, even though one was given.
        assertNull(canceled.inputString);
        assertFalse(canceled.softInputClosed);

        UnityPlayer noText = new UnityPlayer();
        new UnityPlayerSoftInput(noText, false, null, 1).a();
        assertFalse(noText.inputCanceled);
        assertNull(noText.inputString);
        assertTrue(noText.softInputClosed);
    }
}
