/*
 * A javax.inject qualifier, kept in class files but hidden from reflection, that tells apart
 * injected bindings.
 */
package com.lorrovia.sdk.android.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AtomPreVPN
