/*
 * Stand-in for the ANT+ plugin library (not served), which talks to an ANT radio and its sensors.
 * A device can't be had here, so a run or a test plays the sensor: it chooses each access result
 * (accessResults, SUCCESS when none is set), calls the receivers that the app subscribed, and
 * reads back the requests that the app sent.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.HashMap;
import java.util.Map;

public abstract class AntPluginPcc {

    /** The answer the next access request of each sensor class gets, as a run chooses it. */
    public static final Map<Class<? extends AntPluginPcc>, RequestAccessResult> accessResults = new HashMap<>();

    /** The device number the app asked for (0: any sensor in range). */
    public int deviceNumber;
    public boolean released;
    public IDeviceStateChangeReceiver deviceStateChangeReceiver;

    public interface IPluginAccessResultReceiver<T> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public void releaseAccess() {
        released = true;
    }

    /**
     * Returns the release handle at once and answers the receiver later on the main looper, as
     * the plugin does once its search ends; a handle closed before that gets no answer.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> answerAccess(final T pcc, int deviceNumber,
            final IPluginAccessResultReceiver<T> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        pcc.deviceNumber = deviceNumber;
        pcc.deviceStateChangeReceiver = stateReceiver;
        RequestAccessResult chosen = accessResults.get(pcc.getClass());
        final RequestAccessResult result = chosen == null ? RequestAccessResult.SUCCESS : chosen;
        final PccReleaseHandle<T> handle = new PccReleaseHandle<>(pcc);
        post(new Runnable() {
            @Override
            public void run() {
                if (pcc.released) return;
                boolean found = result == RequestAccessResult.SUCCESS;
                resultReceiver.onResultReceived(found ? pcc : null, result, found ? DeviceState.TRACKING : DeviceState.DEAD);
            }
        });
        return handle;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
