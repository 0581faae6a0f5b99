/*
 * Base of a small reactive-streams style library: the factory and the operator return new Flow
 * subclasses wrapping their source, and subscribe passes straight to subscribeActual, which each
 * subclass supplies.
 */
package com.smaato.sdk.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

/**
 * A publisher of values with its operators. Nothing runs until a subscriber requests.
 */
public abstract class Flow<T> implements Publisher<T> {

    @NonNull
    public static <T> Flow<T> fromCallable(@NonNull Callable<? extends T> callable) {
        return new CallableFlow<>(callable);
    }

    @NonNull
    public final <U> Flow<U> map(@NonNull Function1<? super T, ? extends U> mapper) {
        return new MapFlow<>(this, mapper);
    }

    @Override
    public final void subscribe(@NonNull Subscriber<? super T> s) {
        subscribeActual(s);
    }

    abstract void subscribeActual(@NonNull Subscriber<? super T> s);
}
