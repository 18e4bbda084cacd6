/*
 * Gathers static helpers in the companion of an abstract base class: coroutine builders and
 * continuation resumption, a lock-free segment-list walk, set hash/equality/filter utilities,
 * Material text-field icon tinting, file MD5 hashing, argument checks and a recursive asset scan.
 * The coroutine helpers call one another. withContext checks cancellation with ensureActive and
 * runs blocks through startUndispatchedOrReturn. runBlocking drives an event loop until its job is
 * no longer incomplete. scanAssets relies on suffixAfterLast to tell folders from files. The
 * shared state is the set of companion values, one of which findSegmentInternal returns to signal
 * a closed list.
 */
package unnamed

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.Serializable
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.security.MessageDigest
import java.util.Arrays
import java.util.Objects
import java.util.SortedSet
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.reflect.KClass

/**
 * Base whose subclasses supply the abstract type-inspection members; kind is fixed at construction
 * and selects how toString behaves.
 */
abstract class SupportBase(@JvmField val kind: Int) {

    /**
     * Only kind 10 prints the value from getValue(); every other kind falls back to the default
     * identity-based Object string.
     */
    override fun toString(): String {
        return when (kind) {
            10 -> getValue().toString()
            else -> super.toString()
        }
    }

    abstract fun isRecord(type: Class<*>): Boolean

    abstract fun getValue(): Any

    /**
     * Subclasses return the Method that reads the given field of the given type.
     */
    abstract fun getAccessor(type: Class<*>, field: Field): Method

    abstract fun getCanonicalRecordConstructor(type: Class<*>): Constructor<*>

    abstract fun getRecordComponentNames(type: Class<*>): Array<String>

    companion object {
        // Marker object compared by identity; findSegmentInternal returns it when a segment's next
        // link holds it instead of a segment.
        @JvmField
        val closedToken = Symbol("CLOSED")

        @JvmField
        val conditionFalseToken = Symbol("CONDITION_FALSE")

        @JvmField
        val cachedPool = ObjectPool(14)

        // Sums element hash codes, with null counting as 0, so the result does not depend on
        // iteration order; e.g. a set of Integers 1 and 2 gives 3.
        @JvmStatic
        fun setHashCode(set: Set<*>): Int {
            var result = 0
            for (element in set) {
                result += element?.hashCode() ?: 0
            }
            return result
        }

        // Rejects either null argument with a NullPointerException naming it, before building the
        // UnionSet over both sets.
        @JvmStatic
        fun union(set1: Set<*>?, set2: Set<*>?): UnionSet {
            checkNotNull(set1, "set1")
            checkNotNull(set2, "set2")
            return UnionSet(set1, set2)
        }

        @JvmStatic
        fun isOneOrTwo(value: Int): Boolean {
            return value == 1 || value == 2
        }

        // mask bit 1 discards the given context for EmptyCoroutineContext and bit 2 forces
        // CoroutineStart.DEFAULT; e.g. mask 3 resets both. If bit 2 is clear and start is null,
        // startMode!! throws.
        @JvmStatic
        fun launchCoroutine(
            scope: CoroutineScope,
            context: CoroutineContext?,
            start: CoroutineStart?,
            block: BlockFunction,
            mask: Int
        ): StandardDeferred {
            var contextOrDefault = context
            var startMode = start
            if ((mask and 1) != 0) {
                contextOrDefault = EmptyCoroutineContext
            }
            if ((mask and 2) != 0) {
                startMode = CoroutineStart.DEFAULT
            }
            val newContext = CoroutineHelpers.newCoroutineContext(scope, contextOrDefault)
            // A LAZY start gets a LazyDeferred holding the block so it can run later; every other
            // mode gets a StandardDeferred that start() runs according to the mode.
            val coroutine = if (startMode!! == CoroutineStart.LAZY) LazyDeferred(newContext, block) else StandardDeferred(newContext, true)
            coroutine.start(startMode, coroutine, block)
            return coroutine
        }

        // Wraps a supplier once: values that are already WrapperObject or SerializableWrapper are
        // returned as is. Otherwise a Serializable delegate gets the serializable wrapper.
        @JvmStatic
        fun wrapSerializable(delegate: ValueSupplier): ValueSupplier {
            if (delegate !is WrapperObject && delegate !is SerializableWrapper) {
                return if (delegate is Serializable) SerializableWrapper(delegate) else WrapperObject(delegate)
            }
            return delegate
        }

        // Hex MD5 of the file contents, or an empty string when the file can't be read.
        @JvmStatic
        fun md5Hex(file: File): String {
            var result = ""
            if (file.isFile) {
                // Reads in 1024-byte chunks and feeds each chunk's actual byte count to the
                // digest, so a short last read is hashed correctly.
                val buffer = ByteArray(1024)
                var stream: BufferedInputStream? = null
                val digest = try {
                    val md = MessageDigest.getInstance("MD5")
                    stream = BufferedInputStream(FileInputStream(file))
                    while (true) {
                        val read = stream.read(buffer, 0, buffer.size)
                        if (read == -1) {
                            break
                        }
                        md.update(buffer, 0, read)
                    }
                    stream.close()
                    md
                } catch (e: Exception) {
                    stream?.close()
                    return result
                }
                val hash = digest.digest()
                if (hash != null && hash.isNotEmpty()) {
                    val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
                    // Two hex characters per byte, so the 16-byte MD5 hash becomes 32 characters.
                    val chars = CharArray(hash.size * 2)
                    var pos = 0
                    for (b in hash) {
                        // The mask keeps the high nibble even for negative bytes; e.g. byte -1
                        // (0xff) gives index 15 for both nibbles, producing "ff".
                        chars[pos++] = hexDigits[(b.toInt() ushr 4) and 0xf]
                        chars[pos++] = hexDigits[b.toInt() and 0xf]
                    }
                    result = String(chars)
                }
            }
            return result
        }

        // Tints only when the tint list is stateful; the color is resolved against the layout's
        // drawable state followed by the button's own state, then applied as a single-color tint.
        @JvmStatic
        fun applyIconTint(layout: TextInputLayout, button: CheckableImageButton, tint: ColorStateList?) {
            val drawable = button.drawable
            if (button.drawable != null && tint != null && tint.isStateful) {
                val stateSet = layout.drawableState
                val copy = button.drawableState
                val result = Arrays.copyOf(stateSet, stateSet.size + copy.size)
                System.arraycopy(copy, 0, result, stateSet.size, copy.size)
                val color = tint.getColorForState(result, tint.defaultColor)
                // mutate() keeps the tint from leaking into other users of the same drawable's
                // constant state.
                val mutated = drawable.mutate()
                mutated.setTintList(ColorStateList.valueOf(color))
                button.setImageDrawable(mutated)
            }
        }

        // Clears slots start inclusive to end exclusive; start >= end does nothing.
        @JvmStatic
        fun fillNull(array: Array<Any?>, start: Int, end: Int) {
            for (i in start until end) {
                array[i] = null
            }
        }

        // Reads the task's current state through its atomic STATE updater and turns it into a
        // result: a failure wrapping the exception when there is one, otherwise the successful
        // value.
        @JvmStatic
        fun resume(task: CancellableTask, delegate: ContinuationRef, undispatched: Boolean) {
            val state = CancellableTask.STATE.get(task)
            val exception = task.getExceptionalResult(state)
            val result: Any? = if (exception != null) {
                CoroutineHelpers.createFailure(exception)
            } else {
                task.getSuccessfulResult(state)
            }
            // Undispatched resumption runs the continuation on the calling thread. It installs the
            // coroutine's thread-context elements first so they are visible while the continuation
            // runs.
            if (undispatched) {
                val dispatched = delegate as DispatchedContinuationImpl
                val continuation = dispatched.continuation
                val context = continuation.context
                val oldValue = ThreadContextHelpers.updateThreadContext(context, dispatched.countOrElement)
                val undispatchedCompletion = if (oldValue !== ThreadContextHelpers.NO_THREAD_ELEMENTS) {
                    CoroutineHelpers.updateUndispatchedCompletion(continuation, context, oldValue)
                } else {
                    null
                }
                try {
                    continuation.resumeWith(result)
                } finally {
                    // Restores the previous thread context unless an undispatched completion
                    // exists and reports that it will not clear the context itself.
                    if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                        ThreadContextHelpers.restoreThreadContext(context, oldValue)
                    }
                }
            } else {
                delegate.resumeWith(result)
            }
        }

        // NaN throws; values beyond the Int range saturate, e.g. 3e9 gives Int.MAX_VALUE; in range
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        @JvmStatic
        fun roundToInt(value: Double): Int {
            if (value.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }
            return if (value > Int.MAX_VALUE) Int.MAX_VALUE else if (value < Int.MIN_VALUE) Int.MIN_VALUE else Math.round(value).toInt()
        }

        @JvmStatic
        fun roundToInt(value: Float): Int {
            if (value.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            }
            // Math.round(Float) already returns an Int and saturates at the Int bounds, so no
            // explicit clamp is needed here.
            return Math.round(value)
        }

        // Blocks the calling thread until the coroutine finishes and returns its value or throws
        // its failure cause.
        @JvmStatic
        fun runBlocking(context: CoroutineContext, block: BlockFunction): Any? {
            val currentThread = Thread.currentThread()
            val interceptorKey = ContextKey.INTERCEPTOR
            val interceptor = context.get(interceptorKey)
            val eventLoop: EventLoopBase?
            var newContext: CoroutineContext
            // Without an interceptor in the context, a thread-local event loop is added to the
            // context. In both branches the default dispatcher is added only when the folded
            // context still has no interceptor.
            if (interceptor == null) {
                eventLoop = ThreadLocalEventLoops.eventLoop()
                newContext = CoroutineHelpers.foldCopies(EmptyCoroutineContext, context.plus(eventLoop), true)
                val defaultDispatcher = DefaultDispatchers.DEFAULT
                if (newContext !== defaultDispatcher && newContext.get(interceptorKey) == null) {
                    newContext = newContext.plus(defaultDispatcher)
                }
            } else {
                eventLoop = ThreadLocalEventLoops.LOCAL_LOOP.get()
                newContext = CoroutineHelpers.foldCopies(EmptyCoroutineContext, context, true)
                val defaultDispatcher = DefaultDispatchers.DEFAULT
                if (newContext !== defaultDispatcher && newContext.get(interceptorKey) == null) {
                    newContext = newContext.plus(defaultDispatcher)
                }
            }
            val coroutine = BlockingJob(newContext, currentThread, eventLoop)
            coroutine.start(CoroutineStart.DEFAULT, coroutine, block)
            val loop = coroutine.eventLoop
            // The loop's use count is raised for the duration of the wait and lowered in finally,
            // so it is balanced even when interruption throws.
            loop?.incrementUseCount(false)
            try {
                while (true) {
                    // An interrupt cancels the coroutine with the same InterruptedException that
                    // is then thrown to the caller.
                    if (Thread.interrupted()) {
                        val interrupted = InterruptedException()
                        coroutine.cancelCoroutine(interrupted)
                        throw interrupted
                    }
                    // Each pass runs one event; with no loop the thread parks with no time limit
                    // until the coroutine's completion unparks it.
                    val parkNanos = loop?.processNextEvent() ?: Long.MAX_VALUE
                    if (coroutine.currentState() !is IncompleteState) {
                        break
                    }
                    LockSupport.parkNanos(coroutine, parkNanos)
                }
            } finally {
                loop?.decrementUseCount(false)
            }
            // A completed-with-error state rethrows its cause; any other state is unboxed and
            // returned as the result.
            val state = RuntimeChecks.unboxState(coroutine.currentState())
            val failure = if (state is CompletedWithError) state else null
            if (failure != null) {
                throw failure.cause
            }
            return state
        }

        @JvmStatic
        fun runBlockingDispatcher(block: BlockFunction): Any? {
            return runBlocking(EmptyCoroutineContext, block)
        }

        // Focusable when either a click listener or a long-click listener exists. Pressable
        // follows clickability, and accessibility importance follows focusability, so a button
        // with neither listener becomes unimportant for accessibility.
        @JvmStatic
        fun updateClickableState(view: CheckableImageButton, listener: View.OnLongClickListener?) {
            val isClickable = view.hasOnClickListeners()
            val isLongClickable = listener != null
            val isFocusable = isClickable || isLongClickable
            view.isFocusable = isFocusable
            view.isClickable = isClickable
            view.isPressable = isClickable
            view.isLongClickable = isLongClickable
            view.importantForAccessibility = if (!isFocusable) View.IMPORTANT_FOR_ACCESSIBILITY_NO else View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        // Runs the block immediately in the caller's frame. A thrown exception is turned into a
        // CompletedWithError state rather than propagated directly.
        @JvmStatic
        fun startUndispatchedOrReturn(coroutine: ScopedJob, receiver: ScopedJob, block: BlockFunction): Any? {
            var result: Any?
            try {
                // Blocks that are not ContinuationBase instances go through
                // Strings.startUninterceptedOrReturn; ContinuationBase blocks are invoked directly
                // with receiver and completion.
                if (block !is ContinuationBase) {
                    result = Strings.startUninterceptedOrReturn(block, receiver, coroutine)
                } else {
                    result = block.invoke(receiver, coroutine)
                }
            } catch (e: Throwable) {
                result = CompletedWithError(false, e)
            }
            var returned: Any? = COROUTINE_SUSPENDED
            // A suspended block returns COROUTINE_SUSPENDED unchanged. Otherwise the job is
            // completed once, and it still reports suspension when it must wait for children.
            if (result !== returned) {
                val state = coroutine.makeCompletingOnce(result)
                if (state !== RuntimeChecks.COMPLETING_WAITING_CHILDREN) {
                    // A failed completion rethrows its cause; a successful one returns the unboxed
                    // value.
                    if (state is CompletedWithError) {
                        throw state.cause
                    }
                    returned = RuntimeChecks.unboxState(state)
                }
            }
            return returned
        }

        // The new context is old plus given, merged through foldCopies only when the given context
        // has copyable elements. Cancellation is checked before choosing one of three paths by how
        // much the context changed.
        @JvmStatic
        fun withContext(context: CoroutineContext, block: BlockFunction, continuation: ContinuationRef): Any? {
            val oldContext = continuation.context
            val newContext = if (!context.fold(false, ContextFolds.HAS_COPYABLE_ELEMENTS)) {
                oldContext.plus(context)
            } else {
                CoroutineHelpers.foldCopies(oldContext, context, false)
            }
            ensureActive(newContext)
            var result: Any?
            if (newContext === oldContext) {
                val coroutine = ScopedJob(continuation, newContext)
                result = startUndispatchedOrReturn(coroutine, coroutine, block)
            } else {
                val interceptorKey = ContextKey.INTERCEPTOR
                // A different interceptor means the block must be dispatched. DECISION is read in
                // a loop: 2 means it already finished, so its value is returned or its cause
                // thrown; 0 is swapped to 1 to record suspension.
                if (newContext.get(interceptorKey) != oldContext.get(interceptorKey)) {
                    val coroutine = DispatchedJob(continuation, newContext)
                    ThreadContextHelpers.startCoroutineCancellable(block, coroutine, coroutine)
                    do {
                        val updater = DispatchedJob.DECISION
                        val decision = updater.get(coroutine)
                        if (decision != 0) {
                            if (decision != 2) {
                                // Any non-zero decision other than 2 means suspension was already
                                // recorded, which is reported as an illegal state.
                                throw IllegalStateException("Already suspended")
                            }
                            val state = RuntimeChecks.unboxState(coroutine.currentState())
                            if (state is CompletedWithError) {
                                throw state.cause
                            }
                            return state
                        }
                    } while (!updater.compareAndSet(coroutine, 0, 1))
                    result = COROUTINE_SUSPENDED
                } else {
                    // Same interceptor but other elements changed: runs undispatched inside the
                    // new thread context and restores the old one in finally.
                    val coroutine = UndispatchedJob(continuation, newContext)
                    val coroutineContext = coroutine.combinedContext
                    val oldValue = ThreadContextHelpers.updateThreadContext(coroutineContext, null)
                    try {
                        result = startUndispatchedOrReturn(coroutine, coroutine, block)
                    } finally {
                        ThreadContextHelpers.restoreThreadContext(coroutineContext, oldValue)
                    }
                }
            }
            return result
        }

        @JvmStatic
        fun newJob(): SimpleJob {
            return SimpleJob(null)
        }

        // Compares array[offset, offset + length) with the list element by element using equals; a
        // size mismatch returns false early. The caller must keep offset + length within the
        // array.
        @JvmStatic
        fun subarrayContentEquals(array: Array<Any?>, offset: Int, length: Int, other: List<*>): Boolean {
            if (length != other.size) {
                return false
            }
            for (i in 0 until length) {
                if (array[offset + i] != other[i]) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun arrayRangeToString(array: Array<Any?>, offset: Int, length: Int, thisCollection: BuilderList?): String {
            // Capacity of length * 3 + 2 is only an initial guess for "[a, b]"-style output. An
            // element that is the collection itself prints as "(this Collection)" instead of
            // recursing into its own toString.
            val sb = StringBuilder(length * 3 + 2)
            sb.append("[")
            for (i in 0 until length) {
                if (i > 0) sb.append(", ")
                val elt = array[offset + i]
                if (elt === thisCollection) sb.append("(this Collection)") else sb.append(elt)
            }
            sb.append("]")
            return sb.toString()
        }

        @JvmStatic
        fun applyIconTintMode(layout: TextInputLayout, button: CheckableImageButton, tint: ColorStateList?, tintMode: PorterDuff.Mode?) {
            // Unlike applyIconTint, this always mutates and retints when a drawable exists. A
            // stateful tint resolves to one color from the layout state followed by the button
            // state; any other tint, including null, is set as is.
            var drawable: Drawable? = button.drawable
            if (drawable != null) {
                drawable = drawable.mutate()
                if (tint != null && tint.isStateful) {
                    val stateSet = layout.drawableState
                    val copy = button.drawableState
                    val result = Arrays.copyOf(stateSet, stateSet.size + copy.size)
                    System.arraycopy(copy, 0, result, stateSet.size, copy.size)
                    drawable.setTintList(ColorStateList.valueOf(tint.getColorForState(result, tint.defaultColor)))
                } else {
                    drawable.setTintList(tint)
                }
                if (tintMode != null) {
                    drawable.setTintMode(tintMode)
                }
            }

            // setImageDrawable is called only when mutate() returned a different instance,
            // avoiding a redundant update.
            if (button.drawable !== drawable) {
                button.setImageDrawable(drawable)
            }
        }

        // Same mask rules as launchCoroutine: bit 1 resets the context, bit 2 resets the start
        // mode, and a LAZY start yields the lazy variant holding the block.
        @JvmStatic
        fun launchAsync(
            scope: CoroutineScope,
            context: CoroutineContext?,
            start: CoroutineStart?,
            block: BlockFunction,
            mask: Int
        ): StandardCoroutine {
            var contextOrDefault = context
            var startMode = start
            if ((mask and 1) != 0) {
                contextOrDefault = EmptyCoroutineContext
            }
            if ((mask and 2) != 0) {
                startMode = CoroutineStart.DEFAULT
            }
            val newContext = CoroutineHelpers.newCoroutineContext(scope, contextOrDefault)
            val coroutine = if (startMode!! == CoroutineStart.LAZY) LazyCoroutine(newContext, block) else StandardCoroutine(newContext, true)
            coroutine.start(startMode, coroutine, block)
            return coroutine
        }

        // Cancels the context's job with the given cause; a context without a job is left
        // untouched.
        @JvmStatic
        fun cancel(context: CoroutineContext, cause: CancellationException?) {
            val job = context.get(ContextKey.JOB)
            if (job != null) {
                job.cancel(cause)
            }
        }

        // Characters below '~' index the CHAR_TO_TOKEN table by code; '~' and every character
        // above it map to 0.
        @JvmStatic
        fun charToTokenClass(c: Char): Byte {
            return if (c < '~') CharMappings.CHAR_TO_TOKEN[c.code] else 0
        }

        @JvmStatic
        fun checkArgument(message: String?, condition: Boolean) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        // Same contract as checkArgument, but failure surfaces as a ContainerParseException for
        // malformed input.
        @JvmStatic
        @Throws(ContainerParseException::class)
        fun checkContainerInput(message: String?, condition: Boolean) {
            if (!condition) {
                throw ContainerParseException.createForMalformedContainer(message, null)
            }
        }

        @JvmStatic
        fun checkNotNull(value: Any?) {
            checkNotNull(value, "Argument must not be null")
        }

        @JvmStatic
        fun checkNotNull(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        // Codes 0-3 and 5-6 map to explicit scale types; 4 and any other value, including
        // negatives, fall back to CENTER.
        @JvmStatic
        fun toScaleType(value: Int): ImageView.ScaleType {
            return when (value) {
                0 -> ImageView.ScaleType.FIT_XY
                1 -> ImageView.ScaleType.FIT_START
                2 -> ImageView.ScaleType.FIT_CENTER
                3 -> ImageView.ScaleType.FIT_END
                5 -> ImageView.ScaleType.CENTER_CROP
                6 -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER
            }
        }

        // Throws the job's own cancellation exception when the context holds an inactive job; no
        // job means nothing is checked.
        @JvmStatic
        fun ensureActive(context: CoroutineContext) {
            val job = context.get(ContextKey.JOB)
            if (job != null && !job.isActive) {
                throw job.getCancellationException()
            }
        }

        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?): Boolean {
            // Identity first, so two nulls are equal; a null a with a non-null b is unequal, and
            // otherwise a's equals decides.
            return a === b || a != null && a.equals(b)
        }

        @JvmStatic
        fun setEquals(set: Set<*>, other: Any?): Boolean {
            if (set === other) {
                return true
            }
            // Equal sizes plus containsAll implies equality for sets. NullPointerException or
            // ClassCastException from containsAll, raised by sets that reject certain elements,
            // counts as unequal.
            if (other is Set<*>) {
                return try {
                    set.size == other.size && set.containsAll(other)
                } catch (e: NullPointerException) {
                    false
                } catch (e: ClassCastException) {
                    false
                }
            }
            return false
        }

        // Filtering an already filtered set does not stack wrappers. It ANDs the old and new
        // predicates over the original unfiltered set, and sorted inputs keep a sorted result.
        @JvmStatic
        fun filteredView(set: Set<*>, predicate: Predicate): FilteredSet {
            if (set is SortedSet<*>) {
                val filtered: FilteredSortedSet
                if (set is FilteredSet) {
                    val combined = AndPredicate(Arrays.asList(set.predicate, predicate))
                    val unfiltered = set.unfiltered as SortedSet<*>
                    filtered = FilteredSortedSet(unfiltered, combined)
                } else {
                    filtered = FilteredSortedSet(Objects.requireNonNull(set), predicate)
                }
                return filtered
            }
            if (set is FilteredSet) {
                val combined = AndPredicate(Arrays.asList(set.predicate, predicate))
                return FilteredSet(set.unfiltered, combined)
            }
            return FilteredSet(Objects.requireNonNull(set), predicate)
        }

        // Walks forward until it reaches a segment whose id is at least the target and that is not
        // removed, creating missing segments on the way; e.g. from id 3 toward id 5 it links
        // segments 4 and 5 if absent.
        @JvmStatic
        fun findSegmentInternal(start: ListSegment, id: Long, createNewSegment: BlockFunction): Any {
            var current = start
            while (current.id < id || current.isRemoved()) {
                val next = LinkedListNode.NEXT.get(current)
                if (next === closedToken) {
                    return closedToken
                }
                var nextSegment = next as ListSegment?
                if (nextSegment == null) {
                    // The new segment takes the next id after the current one and is offered via
                    // CAS. The retry loop stops once any segment occupies the next link.
                    nextSegment = createNewSegment.invoke(current.id + 1L, current) as ListSegment
                    var linked = false
                    do {
                        val updater = LinkedListNode.NEXT
                        if (updater.compareAndSet(current, null, nextSegment)) {
                            // If the current segment was removed while being linked, its removal
                            // is repeated now that it has a successor.
                            if (current.isRemoved()) {
                                current.remove()
                            }
                            linked = true
                            break
                        }
                    } while (updater.get(current) == null)
                    // Another segment was linked concurrently; read it on the next pass.
                    if (!linked) continue
                }
                current = nextSegment
            }
            return current
        }

        // Unwraps nullable descriptors recursively until a contextual one yields its target class;
        // e.g. nullable around contextual of X gives X. Any other descriptor gives null.
        @JvmStatic
        fun capturedClass(descriptor: SerialDescriptorBase): KClass<*>? {
            return when (descriptor) {
                is ContextualDescriptor -> descriptor.targetClass
                is NullableDescriptor -> capturedClass(descriptor.original)
                else -> null
            }
        }

        // When the separator occurs, returns the text after its last occurrence with leading and
        // trailing characters up to space trimmed. No separator, or any exception, gives the empty
        // string.
        @JvmStatic
        fun suffixAfterLast(name: String): String {
            try {
                if (name.contains(Strings.decode(""))) {
                    return name.substring(name.lastIndexOf(Strings.decode("")) + 1).trim { it <= ' ' }
                }
            } catch (e: Exception) {
            }
            return ""
        }

        // Unlike cancel and ensureActive, a missing job is an error here, and the message includes
        // the context.
        @JvmStatic
        fun requireJob(context: CoroutineContext): JobElement {
            val job = context.get(ContextKey.JOB)
            if (job == null) {
                throw IllegalStateException("Current context doesn't contain Job in it: $context")
            }
            return job
        }

        // Walks the asset folder recursively and fails when a flagged entry is present.
        @JvmStatic
        fun scanAssets(activity: FragmentActivity, path: String) {
            // A failure to list the path is swallowed and leaves the empty array, so that path
            // contributes no entries.
            var entries: Array<String>? = arrayOf()
            try {
                entries = activity.assets.list(path)
            } catch (e: Throwable) {
            }
            for (entry in entries!!) {
                var noSuffix = true
                try {
                    noSuffix = suffixAfterLast(entry) == ""
                } catch (e: Exception) {
                }
                // Entries with no suffix are treated as folders and scanned recursively, joining
                // paths with "/" unless at the root. Other entries throw when their suffix or full
                // name matches a decoded marker, ignoring case.
                if (noSuffix) {
                    scanAssets(activity, if (path.isEmpty()) entry else "$path/$entry")
                } else if (suffixAfterLast(entry).equals(Strings.decode(""), ignoreCase = true) ||
                    entry.equals(Strings.decode(""), ignoreCase = true)
                ) {
                    throw RuntimeException()
                }
            }
        }
    }
}
