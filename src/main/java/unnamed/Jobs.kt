package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

// The job in a context: its state is an IncompleteState until it completes with a value or a CompletedWithError.
open class JobElement(parent: JobElement?, active: Boolean) : AbstractCoroutineContextElement(ContextKey.JOB) {
    protected val parentJob = parent
    private val children = LinkedHashSet<JobElement>()

    @Volatile
    private var state: Any? = if (active) IncompleteState.ACTIVE else IncompleteState.NEW

    // Whether a body runs, whose result the job still waits for.
    @JvmField
    protected var running = active
    private var proposed: Any? = NONE
    private var cancelCause: Throwable? = null

    init {
        parent?.attachChild(this)
    }

    fun currentState(): Any? = state

    val isActive: Boolean
        get() = state === IncompleteState.ACTIVE || state === IncompleteState.COMPLETING

    private fun attachChild(child: JobElement) {
        val cause = synchronized(this) {
            if (state is IncompleteState) children.add(child)
            cancelCause
        }
        if (cause != null) child.cancelCoroutine(getCancellationException())
    }

    // Moves a new job to active; false when it was not new.
    protected fun activate(): Boolean = synchronized(this) {
        if (state !== IncompleteState.NEW) return false
        state = IncompleteState.ACTIVE
        running = true
        true
    }

    // Completes with the proposed result once no child runs; a job already complete keeps its final state.
    fun makeCompletingOnce(proposed: Any?): Any? {
        synchronized(this) {
            if (state !is IncompleteState) return state
            if (this.proposed !== NONE) return RuntimeChecks.COMPLETING_WAITING_CHILDREN
            this.proposed = proposed
            running = false
            if (state === IncompleteState.ACTIVE) state = IncompleteState.COMPLETING
        }
        return tryFinish() ?: RuntimeChecks.COMPLETING_WAITING_CHILDREN
    }

    fun cancel(cause: CancellationException?) {
        cancelCoroutine(cause ?: CancellationException("Job was cancelled"))
    }

    fun cancelCoroutine(cause: Throwable) {
        val cancelled = synchronized(this) {
            if (state !is IncompleteState || cancelCause != null) return
            cancelCause = cause
            state = IncompleteState.CANCELLING
            children.toList()
        }
        val exception = getCancellationException()
        cancelled.forEach { it.cancelCoroutine(exception) }
        tryFinish()?.let { afterCompletion(it) }
    }

    fun getCancellationException(): CancellationException {
        val cause = cancelCause ?: (state as? CompletedWithError)?.cause
        return cause as? CancellationException ?: CancellationException("Job is not active").apply { initCause(cause) }
    }

    // Runs when the completion comes from resumeWith or from the last child.
    protected open fun afterCompletion(state: Any?) {}

    // Settles the final state when no body runs, no child runs and a result or a cancellation is there.
    private fun tryFinish(): Any? {
        val final = synchronized(this) {
            if (running || children.isNotEmpty() || state !is IncompleteState) return null
            val result = proposed
            val cause = cancelCause
            state = when {
                cause != null && result !is CompletedWithError -> CompletedWithError(false, cause)
                result is IncompleteState -> BoxedState(result)
                result === NONE -> return null
                else -> result
            }
            state
        }
        parentJob?.childCompleted(this)
        return final
    }

    private fun childCompleted(child: JobElement) {
        synchronized(this) { children.remove(child) }
        tryFinish()?.let { afterCompletion(it) }
    }

    private companion object {
        val NONE = Symbol("NONE")
    }
}

// A job with no body.
class SimpleJob(parent: JobElement?) : JobElement(parent, true) {
    init {
        running = false
    }
}

// A coroutine: a job in parentContext's job that is the continuation of its own body.
open class StandardCoroutine(parentContext: CoroutineContext, active: Boolean) :
    JobElement(parentContext[ContextKey.JOB], active), ContinuationRef, CoroutineScope {
    override val context: CoroutineContext = parentContext + this

    override val coroutineContext get() = context

    fun start(start: CoroutineStart, receiver: Any?, block: BlockFunction) {
        if (start == CoroutineStart.DEFAULT) ThreadContextHelpers.startCoroutineCancellable(block, receiver, this)
    }

    override fun resumeWith(result: Any?) {
        if (result is CompletedWithError && result.cause !is CancellationException && this !is ScopedJob) {
            parentJob?.cancelCoroutine(result.cause)
        }
        val state = makeCompletingOnce(result)
        if (state !== RuntimeChecks.COMPLETING_WAITING_CHILDREN) afterCompletion(state)
    }
}

typealias StandardDeferred = StandardCoroutine

// Created new; start() starts its block once.
class LazyCoroutine(context: CoroutineContext, private val block: BlockFunction) : StandardCoroutine(context, false) {
    fun start() {
        if (activate()) ThreadContextHelpers.startCoroutineCancellable(block, this, this)
    }
}

typealias LazyDeferred = LazyCoroutine

// The coroutine of runBlocking: its completion unparks the blocked thread.
class BlockingJob(context: CoroutineContext, private val thread: Thread, @JvmField val eventLoop: EventLoopBase?) :
    StandardCoroutine(context, true) {
    override fun afterCompletion(state: Any?) = LockSupport.unpark(thread)
}

// A coroutine whose completion resumes uCont with its final state.
open class ScopedJob(@JvmField val uCont: ContinuationRef, context: CoroutineContext) : StandardCoroutine(context, true) {
    override fun afterCompletion(state: Any?) = uCont.resumeWith(RuntimeChecks.unboxState(state))
}

// withContext onto another Interceptor: DECISION is 0 undecided, 1 suspended, 2 resumed.
class DispatchedJob(uCont: ContinuationRef, context: CoroutineContext) : ScopedJob(uCont, context) {
    @Volatile
    @JvmField
    var decision = 0

    override fun afterCompletion(state: Any?) {
        if (DECISION.compareAndSet(this, 0, 2)) return
        val result = RuntimeChecks.unboxState(state)
        CoroutineHelpers.dispatchOrRun(uCont.context, Runnable { uCont.resumeWith(result) })
    }

    companion object {
        @JvmField
        val DECISION: AtomicIntegerFieldUpdater<DispatchedJob> = AtomicIntegerFieldUpdater.newUpdater(DispatchedJob::class.java, "decision")
    }
}

// withContext on the same Interceptor; a thread state kept for it is restored on completion.
class UndispatchedJob(uCont: ContinuationRef, context: CoroutineContext) : ScopedJob(uCont, context) {
    private val threadState = AtomicReference<Pair<CoroutineContext, Any?>?>()

    val combinedContext get() = context

    fun saveThreadContext(context: CoroutineContext, oldValue: Any?) = threadState.set(context to oldValue)

    fun clearThreadContext(): Boolean = threadState.getAndSet(null) != null

    override fun afterCompletion(state: Any?) {
        threadState.getAndSet(null)?.let { (context, oldValue) -> ThreadContextHelpers.restoreThreadContext(context, oldValue) }
        super.afterCompletion(state)
    }
}
