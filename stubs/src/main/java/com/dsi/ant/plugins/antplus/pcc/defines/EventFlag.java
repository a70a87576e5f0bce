/* Stand-in for the ANT+ plugin library (not served): flags that come with a data page. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
