/*
 * Keeps one process-wide registry from each supported button device name to a shared handler
 * instance, filled once when the class loads.
 */
package com.melmelix.wbg.roadsafety.application;

import android.app.Application;

import com.melmelix.wbg.roadsafety.bean.device.FlicDevice;
import com.melmelix.wbg.roadsafety.bean.device.MinewDevice;
import com.melmelix.wbg.roadsafety.bean.device.ParticularDevice;
import com.melmelix.wbg.roadsafety.bean.device.TenPiDevice;
import com.melmelix.wbg.roadsafety.util.ApplicationStringHolder;

import java.util.HashMap;

public class RoadSafetyApplication extends Application {

    public static HashMap<String, ParticularDevice> typeDeviceMap = new HashMap<>();

    /**
     * Creating each handler also runs that class's static block, which registers its service and
     * characteristic UUIDs in ParticularDevice.combination, so both maps are filled together.
     */
    static
    {
        typeDeviceMap.put(ApplicationStringHolder.TENPI_DEVICE_NAME, new TenPiDevice());
        typeDeviceMap.put(ApplicationStringHolder.FLIC_DEVICE_NAME, new FlicDevice());
        typeDeviceMap.put(ApplicationStringHolder.MINEW_DEVICE_NAME, new MinewDevice());
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
