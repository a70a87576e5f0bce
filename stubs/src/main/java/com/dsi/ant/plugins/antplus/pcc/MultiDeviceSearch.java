/*
 * Stand-in for the ANT+ plugin library (not served): a search for every sensor in range of the
 * given types. A run places the sensors in devicesInRange; each one of a wanted type is reported
 * to the callbacks on the main looper until the search is closed.
 */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MultiDeviceSearch {

    public static final List<MultiDeviceSearchResult> devicesInRange = new ArrayList<>();

    private boolean closed;

    public interface SearchCallbacks {
        void onDeviceFound(MultiDeviceSearchResult deviceFound);
    }

    public static class MultiDeviceSearchResult {
        private final String deviceDisplayName;
        private final DeviceType antDeviceType;
        private final int antDeviceNumber;

        public MultiDeviceSearchResult(String deviceDisplayName, DeviceType antDeviceType, int antDeviceNumber) {
            this.deviceDisplayName = deviceDisplayName;
            this.antDeviceType = antDeviceType;
            this.antDeviceNumber = antDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return deviceDisplayName;
        }

        public DeviceType getAntDeviceType() {
            return antDeviceType;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }
    }

    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, final SearchCallbacks callbacks) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final MultiDeviceSearchResult device : devicesInRange) {
            if (deviceTypes.contains(device.getAntDeviceType())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed) callbacks.onDeviceFound(device);
                    }
                });
            }
        }
    }

    public void close() {
        closed = true;
    }
}
