/*
 * Asks another component, by implicit broadcast, to lock or release the mouse cursor for a given
 * app and task. Both methods send from the current Unity activity an intent with the same three
 * extras, differing only in action, and return true once it is handed off, or false after logging
 * any exception.
 */
package com.evvemex.mumurawinput;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MouseLockUtils {
    private static final String TAG = "MouseLockUtils";

    /**
     * 锁定鼠标焦点到指定应用
     */
    public static boolean lockMouseCursor(String appName, String packageName, int taskId) {
        try {
            Log.i(TAG, "尝试锁定鼠标: appName=" + appName + ", packageName=" + packageName + ", taskId=" + taskId);
            // Read at call time; if it is null, sendBroadcast throws, the catch logs it and the
            // method returns false.
            Activity activity = UnityPlayer.currentActivity;
            
            Intent intent = new Intent("nemu.intent.action.MOUSE_INPUT_LOCK_CURSOR");
            intent.putExtra("appName", appName);
            intent.putExtra("packageName", packageName);
            intent.putExtra("taskId", taskId);
            
            activity.sendBroadcast(intent);
            Log.i(TAG, "已发送锁定鼠标广播");
            // True means only that the broadcast was sent, not that any receiver acted on it.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "锁定鼠标失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 解除鼠标焦点锁定
     */
    public static boolean unlockMouseCursor(String appName, String packageName, int taskId) {
        try {
            Log.i(TAG, "尝试解锁鼠标: appName=" + appName + ", packageName=" + packageName + ", taskId=" + taskId);
            Activity activity = UnityPlayer.currentActivity;
            
            // Only the action differs from lockMouseCursor; the extra keys and values match.
            Intent intent = new Intent("nemu.intent.action.MOUSE_INPUT_UNLOCK_CURSOR");
            intent.putExtra("appName", appName);
            intent.putExtra("packageName", packageName);
            intent.putExtra("taskId", taskId);
            
            activity.sendBroadcast(intent);
            Log.i(TAG, "已发送解锁鼠标广播");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "解锁鼠标失败: " + e.getMessage(), e);
            return false;
        }
    }
}
