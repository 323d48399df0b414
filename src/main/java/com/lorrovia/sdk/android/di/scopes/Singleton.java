package com.lorrovia.sdk.android.di.scopes;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;

import javax.inject.Scope;

/**
 * One instance per SDK component.
 */
@Scope
@Documented
@Retention(RUNTIME)
public @interface Singleton {
}
