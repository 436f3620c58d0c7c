// Stand-in for the Unity engine's player, which the game brings: not rebuilt, only the members
// that this library calls. It logs what the game is told and keeps what the soft input hands it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    boolean inputCanceled = false;
    String inputString = null;
    boolean softInputClosed = false;

    /**
     * Only logs, whereas Unity delivers the message to the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }

    static void access$5800(UnityPlayer player) {
        Log.i(TAG, "soft input canceled");
        player.inputCanceled = true;
    }

    void nativeSetInputString(String text) {
        Log.i(TAG, "input string: " + text);
        inputString = text;
    }

    void nativeSoftInputClosed() {
        Log.i(TAG, "soft input closed");
        softInputClosed = true;
    }

    abstract class d {
        d(byte b) {
        }

        abstract void a();
    }
}
