/*
 * Wraps a Callable as a Flow that emits at most one value. Subscribing only hands the subscriber a
 * CallableSubscription. The callable runs later, on the thread making the first valid request that
 * comes before cancel. A non-null result goes to onNext and is then followed by onComplete. A
 * non-fatal exception from the callable goes to onError instead.
 */
package com.smaato.sdk.flow;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.Callable;

final class CallableFlow<T> extends Flow<T> {

    private final Callable<? extends T> callable;

    CallableFlow(final Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    final void subscribeActual(@NonNull Subscriber<? super T> s) {
        Objects.requireNonNull(s, "'s' specified as non-null is null");
        s.onSubscribe(new CallableSubscription<>(s, callable));
    }

    static final class CallableSubscription<T> implements Subscription {

        private final Subscriber<? super T> downstream;
        private final Callable<? extends T> callable;

        private volatile boolean done;
        private volatile boolean cancelled;

        CallableSubscription(Subscriber<? super T> downstream, Callable<? extends T> callable) {
            this.downstream = downstream;
            this.callable = callable;
        }

        @Override
        public void request(long n) {
            // Beyond validation the requested amount is unused, since at most one value is
            // produced, by the first request that comes before cancel.
            if (!done && !cancelled && Subscriptions.validate(downstream, n)) {
                // Set before the call so that a second request, including one made from inside
                // onNext, does not run the callable again.
                done = true;
                T t;
                try {
                    t = callable.call();
                } catch (Throwable e) {
                    ErrorHandler.throwIfFatal(e);
                    downstream.onError(e);
                    return;
                }

                // A null result completes without emitting a value
                if (t != null) {
                    downstream.onNext(t);
                }

                // Checked again because cancel may arrive while the callable or onNext runs, and a
                // subscriber that cancelled then gets no completion.
                if (!cancelled) {
                    downstream.onComplete();
                }
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
