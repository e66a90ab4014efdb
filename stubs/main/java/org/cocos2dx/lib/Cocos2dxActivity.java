package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine and its renderer are not part of this
 * project): an Activity that hands itself to Cocos2dxHelper and keeps the static context the game
 * code reads.
 */
public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        // Unlike the engine's onCreate, this loads no native library and builds no GL view.
        Cocos2dxHelper.init(this);
    }
}
