/*
 * Tests a small reactive-streams library. Recorder is a subscriber that logs each signal as a
 * string, requests a fixed amount in onSubscribe and can cancel after the first item. Results are
 * read right after subscribe returns, so these checks depend on sources that emit synchronously
 * inside subscribe. The tests cover fromCallable with map, single delivery and cancellation, the
 * Subscriptions helpers for once-only assignment and request counting, and ErrorHandler's split
 * between fatal and ordinary errors.
 */
package com.smaato.sdk.flow

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowTest {
    private class Recorder<T>(private val request: Long, private val cancelOnNext: Boolean = false) : Subscriber<T> {
        val events = mutableListOf<String>()
        lateinit var subscription: Subscription
        /**
         * Requesting inside onSubscribe lets a synchronous source emit before subscribe returns.
         */
        override fun onSubscribe(s: Subscription) { subscription = s; s.request(request) }
        override fun onNext(t: T & Any) { events += "next $t"; if (cancelOnNext) subscription.cancel() }
        override fun onError(t: Throwable) { events += "error ${t.message}" }
        override fun onComplete() { events += "complete" }
    }

    /**
     * Returns the live event list, which by then already holds every synchronously delivered
     * signal.
     */
    private fun <T> Flow<T>.record(request: Long = 1) = Recorder<T>(request).also { subscribe(it) }.events

    @Test
    fun mappedCallableDeliversItsValueOrEndsWithAnError() {
        assertEquals(listOf("next 42", "complete"), Flow.fromCallable { "21" }.map { it.toInt() * 2 }.record())
        // A null result from the callable ends with completion alone, and map is never applied.
        assertEquals(listOf("complete"), Flow.fromCallable<String> { null }.map { it.length }.record())
        assertEquals(listOf("error no value"), Flow.fromCallable<String> { throw IllegalStateException("no value") }.map { it }.record())
        assertEquals(listOf("error bad"), Flow.fromCallable { "x" }.map<Int> { throw IllegalArgumentException("bad") }.record())
        // Requesting 0 breaks the positive-request rule and ends the flow with an error instead of
        // an item.
        assertEquals(listOf("error n > 0 required but it was 0"), Flow.fromCallable { "x" }.map { it }.record(0))
    }

    @Test
    fun callableEndsOnceAndNotAfterCancel() {
        val calls = AtomicInteger()
        val flow = Flow.fromCallable { calls.incrementAndGet() }
        val twice = Recorder<Int>(1).also { flow.subscribe(it) }
        // A further request after the single value has completed delivers nothing more.
        twice.subscription.request(1)
        assertEquals(listOf("next 1", "complete"), twice.events)
        // Cancelling inside onNext suppresses the completion signal. The callable runs once per
        // subscription, so this second subscriber gets 2.
        assertEquals(listOf("next 2"), Recorder<Int>(1, cancelOnNext = true).also { flow.subscribe(it) }.events)
        assertEquals(2, calls.get())
    }

    @Test
    fun subscriptionRulesHold() {
        val cancelled = mutableListOf<String>()
        val subscription = { name: String -> object : Subscription {
            override fun request(n: Long) {}
            override fun cancel() { cancelled += name }
        } }
        val reported = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // setOnce reports a duplicate assignment through the current thread's uncaught exception
        // handler. A collecting handler is installed here and restored in finally.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> reported += e }
        try {
            val reference = AtomicReference<Subscription>()
            val first = subscription("first")
            assertTrue(Subscriptions.setOnce(reference, first))
            // A second setOnce keeps the first subscription, cancels the newcomer and returns
            // false.
            assertFalse(Subscriptions.setOnce(reference, subscription("second")))
            assertSame(first, reference.get())
            assertEquals(listOf("second"), cancelled)
            assertEquals("Subscription already set!", reported.single().message)
            assertTrue(Subscriptions.cancel(reference))
            // cancel returns true only for the call that actually cancels; a repeat returns false.
            assertFalse(Subscriptions.cancel(reference))
            assertEquals(listOf("second", "first"), cancelled)

            val requested = AtomicLong(Long.MAX_VALUE - 1)
            // The sum saturates instead of overflowing: Long.MAX_VALUE - 1 + 5 stays at
            // Long.MAX_VALUE.
            Subscriptions.addRequested(requested, 5)
            assertEquals(Long.MAX_VALUE, requested.get())
            // Long.MAX_VALUE means unbounded demand, so produced leaves it unchanged instead of
            // subtracting.
            assertEquals(Long.MAX_VALUE, Subscriptions.produced(requested, 1))
            requested.set(2)
            // A bounded count goes down by the amount produced: 2 - 1 = 1.
            assertEquals(1, Subscriptions.produced(requested, 1))
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        ErrorHandler.throwIfFatal(RuntimeException("ordinary"))
        // Ordinary exceptions pass through throwIfFatal, while OutOfMemoryError is rethrown.
        assertTrue(runCatching { ErrorHandler.throwIfFatal(OutOfMemoryError("fatal")) }.exceptionOrNull() is OutOfMemoryError)
    }
}
