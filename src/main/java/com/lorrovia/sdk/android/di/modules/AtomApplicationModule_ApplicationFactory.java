/*
 * Supplies the Application binding by calling AtomApplicationModule.application on the module
 * given at construction. get() and the static helper share that call and its null check. The
 * module is held, not copied, so every call returns whatever Application that module holds.
 */
package com.lorrovia.sdk.android.di.modules;

import android.app.Application;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("com.lorrovia.sdk.android.di.scopes.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AtomApplicationModule_ApplicationFactory implements Factory<Application> {
  private final AtomApplicationModule module;

  public AtomApplicationModule_ApplicationFactory(AtomApplicationModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    // Delegates to the static helper so the null check is written once.
    return application(module);
  }

  public static AtomApplicationModule_ApplicationFactory create(AtomApplicationModule module) {
    return new AtomApplicationModule_ApplicationFactory(module);
  }

  public static Application application(AtomApplicationModule instance) {
    // Throws a NullPointerException if the module returns null, which happens only when the module
    // was built with a null Application.
    return Preconditions.checkNotNullFromProvides(instance.application());
  }
}
