package com.gardazo.xpos.servicemanager;

import android.os.SystemProperties;

public class POIServiceManager {
    /**
     * Set by the device when its services keep a callback for every client rather than only the
     * newest one.
     */
    private static final String PROP_MULTI_USERS_CALLBACK = "persist.sys.pos.multi_users_callback";

    private static POIServiceManager mInstance = new POIServiceManager();

    public static POIServiceManager getDefault() {
        return mInstance;
    }

    public boolean isSupportMultiUsersCallback() {
        return SystemProperties.getBoolean(PROP_MULTI_USERS_CALLBACK, false);
    }
}
