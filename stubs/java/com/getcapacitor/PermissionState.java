// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor;

/** State of a permission alias: granted, refused after a request, or not asked yet. */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
