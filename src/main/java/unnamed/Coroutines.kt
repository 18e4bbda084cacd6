package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// A coroutine body (receiver, continuation) returning its result, or COROUTINE_SUSPENDED after arranging
// to resume the continuation later; a result is a plain value or a CompletedWithError.
typealias BlockFunction = (Any?, Any?) -> Any?

// Marks a body that is its own continuation.
interface ContinuationBase

interface CoroutineScope {
    val coroutineContext: CoroutineContext
}

enum class CoroutineStart { DEFAULT, LAZY }

interface ContinuationRef {
    val context: CoroutineContext

    fun resumeWith(result: Any?)
}

object ContextKey {
    @JvmField
    val INTERCEPTOR = object : CoroutineContext.Key<Interceptor> {}

    @JvmField
    val JOB = object : CoroutineContext.Key<JobElement> {}
}

interface ThreadContextElement : CoroutineContext.Element {
    fun updateThreadContext(context: CoroutineContext): Any?

    fun restoreThreadContext(context: CoroutineContext, oldState: Any?)
}

interface CopyableElement : ThreadContextElement {
    fun copyForChild(): CopyableElement
}

object ContextFolds {
    @JvmField
    val HAS_COPYABLE_ELEMENTS: (Boolean, CoroutineContext.Element) -> Boolean = { found, element -> found || element is CopyableElement }
}

object ThreadContextHelpers {
    @JvmField
    val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

    // Updates every ThreadContextElement of the context; returns their old states.
    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        if (countOrElement == 0) return NO_THREAD_ELEMENTS
        val states = context.fold(ArrayList<Pair<ThreadContextElement, Any?>>()) { list, element ->
            if (element is ThreadContextElement) list.add(element to element.updateThreadContext(context))
            list
        }
        return if (states.isEmpty()) NO_THREAD_ELEMENTS else states
    }

    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        if (oldState === NO_THREAD_ELEMENTS) return
        @Suppress("UNCHECKED_CAST")
        for ((element, state) in (oldState as List<Pair<ThreadContextElement, Any?>>).asReversed()) {
            element.restoreThreadContext(context, state)
        }
    }

    // Runs the body through the completion's Interceptor and resumes the completion with its result.
    @JvmStatic
    fun startCoroutineCancellable(block: BlockFunction, receiver: Any?, completion: ContinuationRef) {
        CoroutineHelpers.dispatchOrRun(completion.context, Runnable {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            val result = try {
                SupportBase.ensureActive(context)
                block(receiver, completion)
            } catch (e: Throwable) {
                CoroutineHelpers.createFailure(e)
            } finally {
                restoreThreadContext(context, oldValue)
            }
            if (result !== COROUTINE_SUSPENDED) completion.resumeWith(result)
        })
    }
}

object CoroutineHelpers {
    @JvmStatic
    fun createFailure(e: Throwable): Any = CompletedWithError(false, e)

    @JvmStatic
    fun newCoroutineContext(scope: CoroutineScope, context: CoroutineContext?): CoroutineContext {
        val combined = foldCopies(scope.coroutineContext, context ?: EmptyCoroutineContext, true)
        return if (combined[ContextKey.INTERCEPTOR] == null) combined + DefaultDispatchers.DEFAULT else combined
    }

    // original + appended; for a new coroutine the CopyableElements of the original are copied for it.
    @JvmStatic
    fun foldCopies(original: CoroutineContext, appended: CoroutineContext, isNew: Boolean): CoroutineContext {
        val base = if (!isNew) original else original.fold(original) { context, element ->
            if (element is CopyableElement) context + element.copyForChild() else context
        }
        return base + appended
    }

    @JvmStatic
    fun updateUndispatchedCompletion(continuation: ContinuationRef, context: CoroutineContext, oldValue: Any?): UndispatchedJob? {
        if (continuation !is UndispatchedJob) return null
        continuation.saveThreadContext(context, oldValue)
        return continuation
    }

    internal fun dispatchOrRun(context: CoroutineContext, block: Runnable) {
        context[ContextKey.INTERCEPTOR]?.dispatch(block) ?: block.run()
    }
}

// The states of a job that has not completed.
enum class IncompleteState { NEW, ACTIVE, CANCELLING, COMPLETING }

class CompletedWithError(@JvmField val handled: Boolean, @JvmField val cause: Throwable)

// A final value that is itself an IncompleteState, kept boxed in a job's state.
class BoxedState(@JvmField val state: IncompleteState)

object RuntimeChecks {
    @JvmField
    val COMPLETING_WAITING_CHILDREN = Symbol("COMPLETING_WAITING_CHILDREN")

    @JvmStatic
    fun unboxState(state: Any?): Any? = if (state is BoxedState) state.state else state
}
