/*
 * Holds the Application given at construction and exposes it to the graph as both Context and
 * Application, so both bindings resolve to the same object. Construction also creates a GoBackend
 * for that context. In debug mode it plants a Timber tree whose log tags carry the calling line
 * number.
 */
package com.lorrovia.sdk.android.di.modules;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.lorrovia.sdk.android.common.Common;
import com.lorrovia.sdk.android.di.scopes.Singleton;
import com.wireguard.android.backend.GoBackend;

import dagger.Provides;

import timber.log.Timber;

@dagger.Module
public final class AtomApplicationModule {
    private final Application context;
    private final GoBackend goBackend;

    public AtomApplicationModule(Application context) {
        this.context = context;
        goBackend = new GoBackend(context);

        // Timber.plant adds to a global list, so each module built in debug mode adds another
        // tree.
        if (Common.isDebugMode()) {
            Timber.plant(new Timber.DebugTree() {
                @Override
                protected String createStackElementTag(@NonNull StackTraceElement element) {
                    return super.createStackElementTag(element) + " | " + element.getLineNumber();
                }
            });
        }
    }

    @Singleton
    @Provides
    Context context() {
        // Returns the Application itself, not a separate Context.
        return context;
    }

    @Singleton
    @Provides
    Application application() {
        return context;
    }
}
