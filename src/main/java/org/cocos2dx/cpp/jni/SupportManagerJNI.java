/*
 * Declares native calls to configure support, show help and attach ticket data.
 */
package org.cocos2dx.cpp.jni;

public interface SupportManagerJNI {
    void setup(final String repoName, String proxyUser, String proxyKey);
    void showHelp(String category);
    void putExtraData(String key, String value);
}
