/*
 * Unit tests that pin down the observable behavior of SupportBase's static helpers and of its
 * toString for two kind values. Each test builds its inputs, calls the helper and checks the
 * results with JUnit assertions. The set, segment and array tests also change their inputs after
 * the call, so they check that the returned views and links reflect later changes. The tests share
 * no state, so they can run in any order.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.Serializable
import java.util.TreeSet

class SupportTest {
    @Test
    fun setViews() {
        val a = mutableSetOf<Any?>(1, 2)
        val b = mutableSetOf<Any?>(2, 3)
        assertEquals(a.hashCode(), SupportBase.setHashCode(a))
        assertTrue(SupportBase.setEquals(a, hashSetOf(2, 1)))
        assertFalse(SupportBase.setEquals(a, b))
        // The union iterates a's elements first, then those elements of b that are not in a.
        val union = SupportBase.union(a, b)
        assertEquals(listOf(1, 2, 3), union.toList())
        b.add(4)
        a.add(5)
        // The union is a live view: a is now {1, 2, 5} and b is {2, 3, 4}, so it yields 1, 2, 5
        // from a, then 3, 4 from b.
        assertEquals(listOf(1, 2, 5, 3, 4), union.toList())
        assertEquals(5, union.size)
        assertThrows(NullPointerException::class.java) { SupportBase.union(a, null) }

        val even = Predicate { (it as Int) % 2 == 0 }
        val filtered = SupportBase.filteredView(a, even)
        assertEquals(setOf(2), filtered)
        a.add(6)
        // Like the union, the filtered view reads a again on each access, so 6 shows up after it
        // is added.
        assertEquals(setOf(2, 6), filtered)
        // Filtering a sorted set yields a FilteredSortedSet; subSet(3, 8) keeps the evens 4 and 6.
        val sorted = SupportBase.filteredView(TreeSet((1..10).toList()), even) as FilteredSortedSet
        assertEquals(listOf(4, 6), sorted.subSet(3, 8).toList())
        assertEquals(10, sorted.last())
        // Filtering a FilteredSortedSet again keeps the sorted type and applies both predicates:
        // even and greater than 5 gives 6, 8, 10.
        val combined = SupportBase.filteredView(sorted, Predicate { (it as Int) > 5 })
        assertTrue(combined is FilteredSortedSet)
        assertEquals(listOf(6, 8, 10), combined.toList())
        assertFalse(combined.contains(4))
    }

    @Test
    fun wrapSerializableCallsDelegateOnce() {
        var calls = 0
        // The delegate runs on the first get only, and later calls return the stored result.
        val wrapped = SupportBase.wrapSerializable { ++calls }
        assertEquals(1, wrapped.get())
        assertEquals(1, wrapped.get())
        assertEquals(1, calls)
        assertFalse(wrapped is Serializable)
        val serializable = SupportBase.wrapSerializable(object : ValueSupplier, Serializable { override fun get() = "x" })
        assertTrue(serializable is Serializable)
        // A wrapper that is already Serializable is handed back as the same instance.
        assertSame(serializable, SupportBase.wrapSerializable(serializable))
    }

    @Test
    fun numbersAndArrays() {
        assertThrows(IllegalArgumentException::class.java) { SupportBase.roundToInt(Double.NaN) }
        assertThrows(IllegalArgumentException::class.java) { SupportBase.roundToInt(Float.NaN) }
        // Out-of-range doubles clamp to Int.MAX_VALUE or Int.MIN_VALUE, and a half rounds up, so
        // 2.5f gives 3.
        assertEquals(Int.MAX_VALUE, SupportBase.roundToInt(1e12))
        assertEquals(Int.MIN_VALUE, SupportBase.roundToInt(-1e12))
        assertEquals(3, SupportBase.roundToInt(2.5f))
        val array = arrayOf<Any?>(1, 2, 3, 4)
        // The end index is exclusive: 1 and 3 null out only the elements at indices 1 and 2.
        SupportBase.fillNull(array, 1, 3)
        assertEquals(listOf(1, null, null, 4), array.toList())
        // The arguments are an offset and a length, so this compares array[2..3], which is [null,
        // 4].
        assertTrue(SupportBase.subarrayContentEquals(array, 2, 2, listOf(null, 4)))
        assertFalse(SupportBase.subarrayContentEquals(array, 0, 2, listOf(1, 2)))
        val list = BuilderList()
        list.add("a")
        // A list that contains itself prints as "(this Collection)" in place of recursing.
        list.add(list)
        assertEquals("[a, (this Collection)]", list.toString())
    }

    @Test
    fun preconditions() {
        SupportBase.checkArgument("bad", true)
        assertEquals("bad", assertThrows(IllegalArgumentException::class.java) { SupportBase.checkArgument("bad", false) }.message)
        val e = assertThrows(ContainerParseException::class.java) { SupportBase.checkContainerInput("malformed", false) }
        assertEquals("malformed", e.message)
        assertThrows(NullPointerException::class.java) { SupportBase.checkNotNull(null) }
        SupportBase.checkNotNull(1, "x")
    }

    @Test
    fun charToTokenClass() {
        val expected = mapOf('"' to 1, '\\' to 2, ' ' to 3, '\t' to 3, '\r' to 3, '\n' to 3, ',' to 4, ':' to 5,
            '{' to 6, '}' to 7, '[' to 8, ']' to 9, '\u0001' to 127, 'a' to 0, '\u00e9' to 0)
        expected.forEach { (c, token) -> assertEquals("$c", token.toByte(), SupportBase.charToTokenClass(c)) }
    }

    @Test
    fun capturedClass() {
        assertEquals(String::class, SupportBase.capturedClass(ContextualDescriptor(String::class)))
        // NullableDescriptor is unwrapped to reach the contextual class inside.
        assertEquals(Int::class, SupportBase.capturedClass(NullableDescriptor(ContextualDescriptor(Int::class))))
        assertEquals(null, SupportBase.capturedClass(object : SerialDescriptorBase {}))
    }

    @Test
    fun findSegmentInternal() {
        val factory: BlockFunction = { id, prev -> ListSegment(id as Long, prev as ListSegment?) }
        val first = ListSegment(0, null)
        // Searching for id 2 from segment 0 creates segments 1 and 2 through the factory and links
        // each to its predecessor.
        val third = SupportBase.findSegmentInternal(first, 2, factory) as ListSegment
        assertEquals(2L, third.id)
        val second = third.prev!!
        assertSame(second, first.next)
        second.remove()
        assertSame(third, first.next)
        // With segment 1 removed, a search for id 1 returns the next live segment, id 2.
        assertSame(third, SupportBase.findSegmentInternal(second, 1, factory))
        third.next = SupportBase.closedToken
        // When the chain reaches closedToken, the search returns that token and creates no new
        // segments.
        assertSame(SupportBase.closedToken, SupportBase.findSegmentInternal(first, 3, factory))
    }

    @Test
    fun toStringOfKindTen() {
        // Only the kind passed to the constructor varies: kind 10 makes toString return getValue,
        // while kind 3 gives a string containing the class name.
        class Sample(kind: Int) : SupportBase(kind) {
            override fun isRecord(type: Class<*>) = false
            override fun getValue(): Any = "value"
            override fun getAccessor(type: Class<*>, field: java.lang.reflect.Field) = throw UnsupportedOperationException()
            override fun getCanonicalRecordConstructor(type: Class<*>) = throw UnsupportedOperationException()
            override fun getRecordComponentNames(type: Class<*>) = arrayOf<String>()
        }
        assertEquals("value", Sample(10).toString())
        assertTrue(Sample(3).toString().contains("Sample"))
    }
}
