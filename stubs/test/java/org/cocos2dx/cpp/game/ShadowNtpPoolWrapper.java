package org.cocos2dx.cpp.game;

import com.eldatec.libs.jni.NtpPoolWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The C++ game's side of NtpPoolWrapper (see Game). */
@Implements(NtpPoolWrapper.class)
public class ShadowNtpPoolWrapper {

    @Implementation
    protected void onRequestFinished(String requestId, boolean success, long clockOffset) {
        Game.record("onRequestFinished", requestId, success, clockOffset);
    }
}
