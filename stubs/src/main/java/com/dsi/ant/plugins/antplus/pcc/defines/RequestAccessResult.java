/* Stand-in for the ANT+ plugin library (not served): answers to an access request. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS, CHANNEL_NOT_AVAILABLE, ADAPTER_NOT_DETECTED, BAD_PARAMS, OTHER_FAILURE,
    DEPENDENCY_NOT_INSTALLED, USER_CANCELLED, UNRECOGNIZED, SEARCH_TIMEOUT
}
