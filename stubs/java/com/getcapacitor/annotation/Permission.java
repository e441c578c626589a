// Stand-in for Capacitor's runtime (com.getcapacitor), which can't be built here: see README.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** One permission alias of a plugin and the Android permissions behind it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
