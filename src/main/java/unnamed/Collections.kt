/*
 * Read-only set views and memoizing suppliers. UnionSet and FilteredSet compute size, membership
 * and iteration from their backing sets on every call, so they follow later changes to those sets.
 * FilteredSortedSet wraps each range view of its sorted backing set with the same predicate.
 * AndPredicate combines predicates, and both wrappers defer a ValueSupplier until the first get().
 */
package unnamed

import java.io.Serializable
import java.util.SortedSet

// Read-only live view: the elements of set1, then those of set2 that set1 lacks.
@Suppress("UNCHECKED_CAST")
class UnionSet(set1: Set<*>?, set2: Set<*>?) : AbstractSet<Any?>() {
    private val set1 = set1!! as Set<Any?>
    private val set2 = set2!! as Set<Any?>

    /**
     * Scans set2 on every read; for {1, 2, 3} and {3, 4} the size is 3 + 1 = 4.
     */
    override val size get() = set1.size + set2.count { it !in set1 }

    override fun contains(element: Any?) = element in set1 || element in set2

    override fun iterator() = (set1.asSequence() + set2.asSequence().filter { it !in set1 }).iterator()
}

fun interface Predicate {
    fun apply(input: Any?): Boolean
}

class AndPredicate(private val components: List<Predicate>) : Predicate {
    /**
     * An empty component list accepts every input, since all() of nothing is true; checking stops
     * at the first false.
     */
    override fun apply(input: Any?) = components.all { it.apply(input) }
}

// Read-only live view of the elements of unfiltered that pass the predicate.
@Suppress("UNCHECKED_CAST")
open class FilteredSet(@JvmField val unfiltered: Set<*>, @JvmField val predicate: Predicate) : java.util.AbstractSet<Any?>() {
    override val size get() = unfiltered.count(predicate::apply)

    override fun contains(element: Any?) = (unfiltered as Set<Any?>).contains(element) && predicate.apply(element)

    override fun iterator(): MutableIterator<Any?> = object : MutableIterator<Any?>,
        Iterator<Any?> by unfiltered.asSequence().filter(predicate::apply).iterator() {
        override fun remove() = throw UnsupportedOperationException()
    }
}

@Suppress("UNCHECKED_CAST")
class FilteredSortedSet(unfiltered: SortedSet<*>, predicate: Predicate) : FilteredSet(unfiltered, predicate), SortedSet<Any?> {
    private val sorted get() = unfiltered as SortedSet<Any?>

    override fun comparator(): Comparator<in Any?>? = sorted.comparator()

    /**
     * With no passing element, next() on the filtered iterator throws NoSuchElementException.
     */
    override fun first() = iterator().next()

    /**
     * Copies every passing element into a list to reach the last one, so the cost grows with the
     * backing set.
     */
    override fun last() = toList().last()

    override fun headSet(toElement: Any?) = FilteredSortedSet(sorted.headSet(toElement), predicate)

    override fun tailSet(fromElement: Any?) = FilteredSortedSet(sorted.tailSet(fromElement), predicate)

    override fun subSet(fromElement: Any?, toElement: Any?) = FilteredSortedSet(sorted.subSet(fromElement, toElement), predicate)
}

fun interface ValueSupplier {
    fun get(): Any?
}

// Memoizing suppliers: the delegate runs once, on the first get().
class WrapperObject(delegate: ValueSupplier) : ValueSupplier {
    /**
     * lazy without a mode is synchronized, so concurrent first calls run the delegate once; if it
     * throws, the value stays uncomputed and the next get() tries again.
     */
    private val value = lazy(delegate::get)

    override fun get() = value.value
}

class SerializableWrapper(delegate: ValueSupplier) : ValueSupplier, Serializable {
    private val value = lazy(delegate::get)

    override fun get() = value.value
}
