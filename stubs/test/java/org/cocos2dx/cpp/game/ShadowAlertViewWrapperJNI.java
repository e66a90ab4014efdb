package org.cocos2dx.cpp.game;

import com.eldatec.libs.jni.AlertViewWrapperJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The C++ game's side of AlertViewWrapperJNI (see Game). */
@Implements(AlertViewWrapperJNI.class)
public class ShadowAlertViewWrapperJNI {

    @Implementation
    protected static void dismissed(String alertID, int buttonIndex) {
        // Also records the name of the calling thread as a fourth argument.
        Game.record("dismissed", alertID, buttonIndex, Thread.currentThread().getName());
    }
}
