/*
 * Checks, under Robolectric, that MouseLockUtils broadcasts lock and unlock intents from
 * UnityPlayer.currentActivity with the package name and task id it was given. It also checks that
 * both calls return false when there is no current activity.
 */
package com.evvemex.mumurawinput

import android.app.Activity
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MouseLockUtilsTest {
    @Test
    fun lockAndUnlockBroadcastFromTheUnityActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // MouseLockUtils is expected to take its activity from here.
        UnityPlayer.currentActivity = activity
        assertTrue(MouseLockUtils.lockMouseCursor("Game", "com.game", 7))
        assertTrue(MouseLockUtils.unlockMouseCursor("Game", "com.game", 7))
        // Robolectric's shadow application records every broadcast sent, in the order sent.
        val sent = shadowOf(activity.application).broadcastIntents
        assertEquals(listOf("nemu.intent.action.MOUSE_INPUT_LOCK_CURSOR", "nemu.intent.action.MOUSE_INPUT_UNLOCK_CURSOR"), sent.map { it.action })
        // The lock broadcast carries the package name, and the unlock broadcast carries the task
        // id.
        assertEquals("com.game", sent[0].getStringExtra("packageName"))
        assertEquals(7, sent[1].getIntExtra("taskId", 0))
    }

    @Test
    fun noUnityActivityReturnsFalse() {
        // Clears the activity the first test set, so both calls find none.
        UnityPlayer.currentActivity = null
        assertFalse(MouseLockUtils.lockMouseCursor("Game", "com.game", 7))
        assertFalse(MouseLockUtils.unlockMouseCursor("Game", "com.game", 7))
    }
}
