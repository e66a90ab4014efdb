package org.cocos2dx.cpp.game;

import com.eldatec.libs.jni.HttpClientWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The C++ game's side of HttpClientWrapper (see Game). */
@Implements(HttpClientWrapper.class)
public class ShadowHttpClientWrapper {

    @Implementation
    protected void notifyResponse(int statusCode, byte[] body, String statusMessage, String cookie, int id, int index) {
        // Records the body decoded as a String in the platform charset, not the bytes.
        Game.record("notifyResponse", statusCode, new String(body), statusMessage, cookie, id, index);
    }
}
