/*
 * Transforms each value from a source Publisher through a mapper function before passing it
 * downstream. Subscribing wraps the downstream subscriber in a MapSubscriber and subscribes that
 * to the source. The MapSubscriber acts both as the source's subscriber and as the downstream's
 * subscription. Requests are counted and forwarded upstream, and cancel goes to the stored
 * upstream subscription. The completed and cancelled flags make the first terminal signal final.
 * After it, values and completion are dropped, and errors go to FlowPlugins.onError instead of
 * downstream.
 */
package com.smaato.sdk.flow;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class MapFlow<T, U> extends Flow<U> {

    private final Publisher<T> source;

    private final Function1<? super T, ? extends U> mapper;

    MapFlow(final Publisher<T> source, final Function1<? super T, ? extends U> mapper) {
        this.source = source;
        this.mapper = mapper;
    }


    @Override
    final void subscribeActual(@NonNull Subscriber<? super U> s) {
        Objects.requireNonNull(s, "'s' specified as non-null is null");
        source.subscribe(new MapSubscriber<>(s, this.mapper));
    }

    static final class MapSubscriber<T, U> implements Subscriber<T>, Subscription {

        private final Subscriber<? super U> downstream;
        private final Function1<? super T, ? extends U> mapper;

        private volatile boolean completed;
        private volatile boolean cancelled;

        /**
         * Holds the upstream subscription. Through setOnce in onSubscribe, downstream.onSubscribe
         * runs only when this is first stored, and request and cancel act on it.
         */
        private final AtomicReference<Subscription> subscription = new AtomicReference<>();

        /**
         * Demand from downstream. request adds n to it, and each mapped value emitted is recorded
         * through Subscriptions.produced.
         */
        private final AtomicLong requested = new AtomicLong();

        MapSubscriber(Subscriber<? super U> downstream, Function1<? super T, ? extends U> mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
        }

        @Override
        public final void cancel() {
            Subscriptions.cancel(subscription);
            this.cancelled = true;
        }

        @Override
        public final void onComplete() {
            if (this.cancelled || this.completed) {
                return;
            }
            downstream.onComplete();
            this.completed = true;
        }

        @Override
        public final void onError(@NonNull Throwable t) {
            Objects.requireNonNull(t, "'e' specified as non-null is null");

            // An error after termination or cancel cannot reach downstream, so it is routed to
            // FlowPlugins.onError rather than silently lost.
            if (this.cancelled || this.completed) {
                FlowPlugins.onError(t);
            } else {
                downstream.onError(t);
                this.completed = true;
            }
        }

        @Override
        public final void onNext(@NonNull T t) {
            Objects.requireNonNull(t, "'value' specified as non-null is null");

            if (this.cancelled || this.completed) {
                return;
            }

            U mapped;
            try {
                mapped = mapper.apply(t);
            } catch (Throwable e) {
                ErrorHandler.throwIfFatal(e);
                Subscriptions.cancel(subscription);
                downstream.onError(e);
                this.completed = true;
                return;
            }

            downstream.onNext(mapped);
            Subscriptions.produced(requested, 1);
        }

        @Override
        public final void onSubscribe(@NonNull Subscription s) {
            Objects.requireNonNull(s, "'s' specified as non-null is null");

            if (Subscriptions.setOnce(subscription, s)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public final void request(long n) {
            if (Subscriptions.validate(downstream, n)) {
                Subscriptions.addRequested(requested, n);
                // The same amount is passed upstream unchanged, because every source value yields
                // exactly one mapped value.
                subscription.get().request(n);
            }
        }
    }
}
