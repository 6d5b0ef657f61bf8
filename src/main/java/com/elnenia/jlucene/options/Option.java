/*
 * Marks a field for the reflective binder and carries its aliases, numeric bounds and handshake
 * eligibility; runtime retention lets reflection read it.
 */
package com.elnenia.jlucene.options;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
    String[] aliases() default {};
    long min() default 0;
    long max() default Integer.MAX_VALUE;
    boolean handshake() default false;
}
