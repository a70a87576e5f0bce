/* Stand-in for the ANT+ plugin library (not served): outcomes of a request sent to a sensor. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus {
    SUCCESS, FAIL_PLUGINS_SERVICE_VERSION
}
