/*
 * Gives CoreActivity the three settings of this build that it asks for by override: notification
 * defaults from app resources, and the public key and debug flag from MainConfig.
 */
package org.cocos2dx.cpp;

import com.eldatec.libs.jni.CoreActivity;
import com.eldatec.libs.notifications.NotificationConfig;
import com.fungames.blockcraft.R;

/**
 * The game's activity, which Android starts: CoreActivity builds the bridges that the C++ game
 * calls, with the settings of this build.
 */
public class AppActivity extends CoreActivity {

    @Override
    protected NotificationConfig getNotificationConfig() {
        // The push icon and the app name are used as the notification defaults.
        return new NotificationConfig()
                .setDefaultIcon(R.drawable.push_icon)
                .setDefaultTitle(getString(R.string.app_name));
    }

    @Override
    protected String getPublicKey() {
        return MainConfig.getPublicKey();
    }

    @Override
    protected boolean isDebugMode() {
        return MainConfig.isDebug();
    }
}
