/*
 * Supplies the Context binding by calling AtomApplicationModule.context on the held module. The
 * module returns its Application, so this binding and the Application binding yield the same
 * object.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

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
public final class AtomApplicationModule_ContextFactory implements Factory<Context> {
  private final AtomApplicationModule module;

  public AtomApplicationModule_ContextFactory(AtomApplicationModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // Delegates to the static helper so the null check is shared.
    return context(module);
  }

  public static AtomApplicationModule_ContextFactory create(AtomApplicationModule module) {
    return new AtomApplicationModule_ContextFactory(module);
  }

  public static Context context(AtomApplicationModule instance) {
    // A null Context from the module causes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(instance.context());
  }
}
