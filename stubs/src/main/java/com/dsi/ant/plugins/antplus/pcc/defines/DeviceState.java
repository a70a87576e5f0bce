/* Stand-in for the ANT+ plugin library (not served): states of a sensor connection. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    TRACKING, CLOSED, DEAD
}
