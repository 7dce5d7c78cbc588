// Stand-in for Unity's com.unity3d.player.UnityPlayer, the engine that loads this plug-in (not rebuilt here).
// It prints each message that the plug-in sends to the game's C# side and keeps it, in order, for the example and the tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message sent: {gameObject, methodName, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + "." + methodName + ": " + message);
        messages.add(new String[] {gameObject, methodName, message});
    }
}
