/*
 * Exercises the coroutine machinery through SupportBase with plain functions as bodies: a body
 * returns its value, or COROUTINE_SUSPENDED after keeping its continuation to resume later. Caller
 * acts as the awaiting caller by completing a future when resumed. Tag shows through a
 * thread-local which context updates are live, and direct runs dispatched blocks at once, so
 * results can be checked without waiting. The tests cover runBlocking waiting for children and
 * rethrowing failures, eager and lazy launch, withContext on the same or another dispatcher,
 * cancellation through a context's job, resumption through a dispatcher and undispatched starts.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Tag sets and restores this per-thread value, so reading it shows which Tag is applied on the
 * current thread.
 */
private val tag = ThreadLocal<String?>()

// A ThreadContextElement that sets the thread's tag while its coroutine runs.
private class Tag(private val value: String) : ThreadContextElement {
    override val key get() = Key

    // The previous tag, null included, becomes the old state, so restoring puts back exactly what
    // was there.
    override fun updateThreadContext(context: CoroutineContext): Any? = tag.get().also { tag.set(value) }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Any?) = tag.set(oldState as String?)

    companion object Key : CoroutineContext.Key<Tag>
}

// A caller's continuation: records the result and the thread's tag when resumed.
private class Caller(override val context: CoroutineContext = EmptyCoroutineContext) : ContinuationRef {
    val result = CompletableFuture<Any?>()
    var tagSeen: String? = null

    override fun resumeWith(result: Any?) {
        tagSeen = tag.get()
        this.result.complete(result)
    }

    /**
     * The five-second limit makes a missing resumption fail the test instead of hanging it.
     */
    fun await(): Any? = result.get(5, TimeUnit.SECONDS)
}

private val direct = object : Interceptor() {
    // Runs the block inline, so dispatched work finishes before dispatch returns.
    override fun dispatch(block: Runnable) = block.run()
}

private fun scopeOf(context: CoroutineContext) = object : CoroutineScope {
    override val coroutineContext = context
}

class CoroutinesTest {
    @Test
    fun runBlockingWaitsForChildren() {
        val done = ConcurrentLinkedQueue<String>()
        val result = SupportBase.runBlocking(EmptyCoroutineContext) { scope, _ ->
            SupportBase.launchAsync(scope as CoroutineScope, null, null, { _, _ -> done.add("loop") }, 3)
            SupportBase.launchAsync(scope, DefaultDispatchers.DEFAULT, CoroutineStart.DEFAULT, { _, _ ->
                Thread.sleep(50)
                done.add("pool")
            }, 0)
            "value"
        }
        assertEquals("value", result)
        assertEquals(setOf("loop", "pool"), done.toSet())
        assertEquals("body", assertThrows(IllegalStateException::class.java) {
            SupportBase.runBlockingDispatcher { _, _ -> throw IllegalStateException("body") }
        }.message)
        // The body returns normally, but the child's failure is expected to surface, because
        // StandardCoroutine.resumeWith cancels the parent job with any cause that is not a
        // CancellationException.
        assertEquals("child", assertThrows(IllegalStateException::class.java) {
            SupportBase.runBlockingDispatcher { scope, _ ->
                SupportBase.launchAsync(scope as CoroutineScope, null, null, { _, _ -> throw IllegalStateException("child") }, 3)
                "value"
            }
        }.message)
    }

    @Test
    fun launchRunsBodyUnlessLazy() {
        // With direct in the context, an eager body runs inside launchAsync, so its result 1 is
        // already the final state on return.
        val scope = scopeOf(SupportBase.newJob() + direct)
        val calls = AtomicInteger()
        val body: BlockFunction = { _, _ -> calls.incrementAndGet() }
        assertEquals(1, SupportBase.launchAsync(scope, null, CoroutineStart.DEFAULT, body, 0).currentState())
        val lazy = SupportBase.launchCoroutine(scope, null, CoroutineStart.LAZY, body, 0) as LazyDeferred
        // A lazy coroutine stays NEW with its body unrun until start(); the counter is still 1
        // from the eager launch.
        assertEquals(IncompleteState.NEW, lazy.currentState())
        assertEquals(1, calls.get())
        lazy.start()
        // start() activates the coroutine and runs the body through direct, so the second count,
        // 2, becomes its state.
        assertEquals(2, lazy.currentState())
    }

    @Test
    fun withContext() {
        val caller = Caller(SupportBase.newJob() + direct)
        // An empty context keeps the caller's direct interceptor, so the body runs in place and
        // its value comes back instead of COROUTINE_SUSPENDED.
        assertEquals("same", SupportBase.withContext(EmptyCoroutineContext, { _, _ -> "same" }, caller))

        val decided = CountDownLatch(1)
        // The body blocks on the latch, so withContext must return before the pool thread
        // finishes, which forces the suspended path; the caller is later resumed with the pool
        // thread.
        val suspended = SupportBase.withContext(DefaultDispatchers.DEFAULT, { _, _ ->
            decided.await()
            Thread.currentThread()
        }, caller)
        decided.countDown()
        assertSame(COROUTINE_SUSPENDED, suspended)
        assertNotSame(Thread.currentThread(), caller.await())

        tag.set("outside")
        // Tag is a ThreadContextElement, so the tag reads "inside" while the body runs and is
        // restored to "outside" afterwards.
        assertEquals("inside", SupportBase.withContext(Tag("inside"), { _, _ -> tag.get() }, caller))
        assertEquals("outside", tag.get())
    }

    @Test
    fun jobControlThroughContext() {
        val parent = SupportBase.newJob()
        // The lazy child never runs its body but is attached to parent, so cancelling the parent
        // must reach it.
        val child = SupportBase.launchAsync(scopeOf(parent), null, CoroutineStart.LAZY, { _, _ -> "never" }, 0)
        SupportBase.ensureActive(parent)
        assertSame(parent, SupportBase.requireJob(parent + direct))
        SupportBase.cancel(parent, null)
        assertThrows(CancellationException::class.java) { SupportBase.ensureActive(parent) }
        // A NEW child with no running body settles at once on cancel, into a CompletedWithError
        // carrying the cancellation.
        assertTrue((child.currentState() as CompletedWithError).cause is CancellationException)

        // A context without a job is expected to ignore cancel and ensureActive, while requireJob
        // throws IllegalStateException.
        SupportBase.cancel(EmptyCoroutineContext, null)
        SupportBase.ensureActive(EmptyCoroutineContext)
        assertThrows(IllegalStateException::class.java) { SupportBase.requireJob(EmptyCoroutineContext) }
    }

    @Test
    fun resumeHandsResultToDelegate() {
        val target = Caller(Tag("resumed"))
        // resumeWith stores 5 and dispatches run() through direct, which delivers the value inside
        // the target's Tag, so the caller sees the tag set.
        DispatchedContinuationImpl(direct, target).resumeWith(5)
        assertEquals(5, target.await())
        assertEquals("resumed", target.tagSeen)

        val error = IllegalStateException()
        val task = DispatchedContinuationImpl(direct, Caller())
        // The state is set by hand, skipping dispatch, so resume can be checked with a delegate
        // other than the task's own continuation.
        CancellableTask.STATE.set(task, CompletedWithError(false, error))
        val delegate = Caller()
        SupportBase.resume(task, delegate, false)
        assertSame(error, (delegate.await() as CompletedWithError).cause)
    }

    @Test
    fun startUndispatchedSuspends() {
        val caller = Caller()
        val job = ScopedJob(caller, caller.context)
        var continuation: ContinuationRef? = null
        // The body keeps its continuation and suspends, so startUndispatchedOrReturn returns the
        // marker while the job stays open.
        assertSame(COROUTINE_SUSPENDED, SupportBase.startUndispatchedOrReturn(job, job) { _, c ->
            continuation = c as ContinuationRef
            COROUTINE_SUSPENDED
        })
        // The later resumption completes the job with that value, and ScopedJob.afterCompletion
        // passes it on to caller.
        continuation!!.resumeWith("later")
        assertEquals("later", job.currentState())
        assertEquals("later", caller.await())
    }
}
