package com.smaato.sdk.flow;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The reactive-streams rules shared by the operators. CANCELLED marks a cancelled reference.
 */
enum Subscriptions implements Subscription {
    CANCELLED;

    @Override
    public void request(long n) {
    }

    @Override
    public void cancel() {
    }

    /** A request must be positive; otherwise the subscriber gets onError. */
    static boolean validate(@NonNull Subscriber<?> subscriber, long n) {
        if (n <= 0) {
            subscriber.onError(new IllegalArgumentException("n > 0 required but it was " + n));
            return false;
        }
        return true;
    }

    static boolean cancel(@NonNull AtomicReference<Subscription> reference) {
        Subscription current = reference.getAndSet(CANCELLED);
        if (current == CANCELLED) {
            return false;
        }
        if (current != null) {
            current.cancel();
        }
        return true;
    }

    /** Keeps the first subscription only; a later one is cancelled. */
    static boolean setOnce(@NonNull AtomicReference<Subscription> reference, @NonNull Subscription s) {
        if (reference.compareAndSet(null, s)) {
            return true;
        }
        s.cancel();
        if (reference.get() != CANCELLED) {
            FlowPlugins.onError(new IllegalStateException("Subscription already set!"));
        }
        return false;
    }

    /** Adds to the demand, capped at Long.MAX_VALUE; returns the demand before. */
    static long addRequested(@NonNull AtomicLong requested, long n) {
        while (true) {
            long current = requested.get();
            if (current == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            long next = current + n;
            if (requested.compareAndSet(current, next < 0 ? Long.MAX_VALUE : next)) {
                return current;
            }
        }
    }

    /** Counts delivered items down from the demand; an unbounded demand stays unbounded. */
    static long produced(@NonNull AtomicLong requested, long n) {
        while (true) {
            long current = requested.get();
            if (current == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            long next = current - n;
            if (next < 0) {
                FlowPlugins.onError(new IllegalStateException("More produced than requested: " + next));
                next = 0;
            }
            if (requested.compareAndSet(current, next)) {
                return next;
            }
        }
    }
}
