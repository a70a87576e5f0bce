/*
 * Stand-in for the ANT+ plugin library (not served): the part common to sensors that take
 * requests. Each request is recorded in requests, as "name value ...", for a run to read back,
 * and answered SUCCESS on the main looper.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.util.ArrayList;
import java.util.List;

public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public final List<String> requests = new ArrayList<>();

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    protected boolean request(String request, final IRequestFinishedReceiver receiver) {
        requests.add(request);
        if (receiver != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    receiver.onNewRequestFinished(RequestStatus.SUCCESS);
                }
            });
        }
        return true;
    }
}
