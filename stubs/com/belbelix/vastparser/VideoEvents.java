// Stand-in for the VAST parser library: the VAST tracking event names used by the SDK.
package com.belbelix.vastparser;

public enum VideoEvents {
    pause, resume
}
