package org.cocos2dx.cpp.game;

import com.eldatec.libs.jni.RemoteConfigWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The C++ game's side of RemoteConfigWrapper (see Game). */
@Implements(RemoteConfigWrapper.class)
public class ShadowRemoteConfigWrapper {

    @Implementation
    protected void notifyFailure() {
        Game.record("notifyFailure");
    }

    @Implementation
    protected void notifySuccess() {
        Game.record("notifySuccess");
    }

    @Implementation
    protected void notifyUpdatedKey(String key, Object data) {
        Game.record("notifyUpdatedKey", key, data);
    }
}
