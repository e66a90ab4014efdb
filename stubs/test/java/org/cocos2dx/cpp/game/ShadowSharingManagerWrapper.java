package org.cocos2dx.cpp.game;

import com.eldatec.libs.jni.SharingManagerWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The C++ game's side of SharingManagerWrapper (see Game). */
@Implements(SharingManagerWrapper.class)
public class ShadowSharingManagerWrapper {

    @Implementation
    protected void notifySharingResults(int id, int result) {
        Game.record("notifySharingResults", id, result);
    }
}
