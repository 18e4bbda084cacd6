/*
 * Small shared helpers. Symbol gives distinct marker objects that print as their name in angle
 * brackets, and CharMappings builds a lookup from character codes to token classes. ListSegment
 * builds on LinkedListNode, whose next link is changed atomically through the shared NEXT updater,
 * to unlink removed segments from a doubly linked chain.
 */
package unnamed

import java.io.IOException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.reflect.KClass

class Symbol(private val name: String) {
    override fun toString() = "<$name>"
}

class ObjectPool(@JvmField val capacity: Int)

class ContainerParseException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun createForMalformedContainer(message: String?, cause: Throwable?) = ContainerParseException(message, cause)
    }
}

object CharMappings {
    // Token classes: 0 other, 1 '"', 2 '\', 3 white space, 4 ',', 5 ':', 6 '{', 7 '}', 8 '[', 9 ']', 127 control.
    @JvmField
    val CHAR_TO_TOKEN = ByteArray(126).also { table ->
        for (c in 0 until 0x20) table[c] = 127
        "\"\\ \t\r\n,:{}[]".forEachIndexed { i, c -> table[c.code] = "123333456789"[i].digitToInt().toByte() }
    }
}

interface SerialDescriptorBase

class ContextualDescriptor(@JvmField val targetClass: KClass<*>?) : SerialDescriptorBase

class NullableDescriptor(@JvmField val original: SerialDescriptorBase) : SerialDescriptorBase

open class LinkedListNode {
    @Volatile
    @JvmField
    var next: Any? = null

    companion object {
        @JvmField
        val NEXT: AtomicReferenceFieldUpdater<LinkedListNode, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(LinkedListNode::class.java, Any::class.java, "next")
    }
}

class ListSegment(@JvmField val id: Long, @Volatile @JvmField var prev: ListSegment?) : LinkedListNode() {
    @Volatile
    private var removed = false

    fun isRemoved() = removed

    // Marks the segment removed and links its predecessor to its successor; a tail stays linked until one follows it.
    fun remove() {
        removed = true
        val successor = NEXT.get(this) as? ListSegment ?: return
        // The compareAndSet changes the predecessor's link only while it still points at this
        // segment, so a link already moved elsewhere is left as it is.
        prev?.let { NEXT.compareAndSet(it, this, successor) }
        successor.prev = prev
    }
}

class BuilderList : ArrayList<Any?>() {
    override fun toString() = SupportBase.arrayRangeToString(toArray(), 0, size, this)
}
