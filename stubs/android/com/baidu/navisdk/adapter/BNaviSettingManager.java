// Stand-in for the Baidu navigation SDK's BNaviSettingManager: keeps the settings in a Bundle.
package com.baidu.navisdk.adapter;

import android.os.Bundle;

public class BNaviSettingManager {
    public static final Bundle settings = new Bundle();

    public static void setShowTotalRoadConditionBar(int mode) {
        settings.putInt("roadConditionBar", mode);
    }

    public static void setVoiceMode(int mode) {
        settings.putInt("voiceMode", mode);
    }

    public static void setRealRoadCondition(int mode) {
        settings.putInt("realRoadCondition", mode);
    }

    public static void setIsAutoQuitWhenArrived(boolean quit) {
        settings.putBoolean("autoQuitWhenArrived", quit);
    }

    public static void setNaviSdkParam(Bundle params) {
        settings.putAll(params);
    }
}
