/*
 * The consumer side of a flow: its subscription, values, then an error or completion.
 */
package com.smaato.sdk.flow;

import androidx.annotation.NonNull;

public interface Subscriber<T> {
    void onSubscribe(@NonNull Subscription s);

    void onNext(@NonNull T t);

    void onError(@NonNull Throwable t);

    void onComplete();
}
