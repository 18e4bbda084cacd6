/*
 * Interceptors that decide where a Runnable runs. DEFAULT hands blocks to a pool, while
 * EventLoopBase queues them for its owning thread, which drains the queue through processNextEvent
 * and is woken by unpark on each dispatch. ThreadLocalEventLoops keeps at most one loop per
 * thread, creates it on demand and drops it when its use count falls back to zero.
 * DispatchedContinuationImpl writes a result into the shared CancellableTask state and then
 * dispatches itself, so run() delivers that result on the dispatcher's thread.
 */
package unnamed

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.AbstractCoroutineContextElement

abstract class Interceptor : AbstractCoroutineContextElement(ContextKey.INTERCEPTOR) {
    abstract fun dispatch(block: Runnable)
}

object DefaultDispatchers {
    // Runs blocks on a shared pool of daemon threads.
    @JvmField
    val DEFAULT: Interceptor = object : Interceptor() {
        // The cached pool makes threads on demand and reuses idle ones; as daemons they don't keep
        // the JVM running.
        private val pool = Executors.newCachedThreadPool { block -> Thread(block, "DefaultDispatcher").apply { isDaemon = true } }

        override fun dispatch(block: Runnable) = pool.execute(block)
    }
}

// Runs the blocks dispatched to it on its thread, while that thread processes events.
class EventLoopBase(private val thread: Thread) : Interceptor() {
    private val queue = ConcurrentLinkedQueue<Runnable>()
    private var useCount = 0

    override fun dispatch(block: Runnable) {
        queue.add(block)
        LockSupport.unpark(thread)
    }

    // Runs one queued block; 0 while more wait, else Long.MAX_VALUE.
    fun processNextEvent(): Long {
        queue.poll()?.run()
        // The result reflects the queue after the run. With two blocks queued, the first call
        // returns 0 and the second returns Long.MAX_VALUE; a block queued during a run also yields
        // 0.
        return if (queue.isEmpty()) Long.MAX_VALUE else 0
    }

    fun incrementUseCount(unconfined: Boolean) {
        useCount++
    }

    fun decrementUseCount(unconfined: Boolean) {
        // The loop is unbound only when the calling thread's local loop is this one, so a
        // decrement from another thread leaves that thread's binding alone.
        if (--useCount == 0 && ThreadLocalEventLoops.LOCAL_LOOP.get() === this) ThreadLocalEventLoops.LOCAL_LOOP.remove()
    }
}

object ThreadLocalEventLoops {
    @JvmField
    val LOCAL_LOOP = ThreadLocal<EventLoopBase?>()

    @JvmStatic
    fun eventLoop(): EventLoopBase = LOCAL_LOOP.get() ?: EventLoopBase(Thread.currentThread()).also { LOCAL_LOOP.set(it) }
}

abstract class CancellableTask {
    @Volatile
    @JvmField
    var state: Any? = null

    /**
     * Only a CompletedWithError yields a cause; any other state gives null.
     */
    fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedWithError)?.cause

    fun getSuccessfulResult(state: Any?): Any? = state

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<CancellableTask, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(CancellableTask::class.java, Any::class.java, "state")
    }
}

// A continuation resumed through its dispatcher: the result is stored, then run() hands it on.
class DispatchedContinuationImpl(@JvmField val dispatcher: Interceptor, @JvmField val continuation: ContinuationRef) :
    CancellableTask(), ContinuationRef, Runnable {
    @JvmField
    val countOrElement: Any = continuation.context.fold(0) { count, element -> if (element is ThreadContextElement) count + 1 else count }

    override val context get() = continuation.context

    override fun resumeWith(result: Any?) {
        // The volatile write comes before dispatch, so the thread that runs run() sees the stored
        // result.
        STATE.set(this, result)
        dispatcher.dispatch(this)
    }

    override fun run() = SupportBase.resume(this, this, true)
}
