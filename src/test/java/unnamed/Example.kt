// Example: calls a few of the library's jobs on input that it makes and prints the results.
package unnamed

import java.io.File

fun main() {
    val result = SupportBase.runBlockingDispatcher { scope, continuation ->
        SupportBase.launchAsync(scope as CoroutineScope, null, null, { _, _ -> println("child ran on ${Thread.currentThread().name}") }, 3)
        SupportBase.withContext(DefaultDispatchers.DEFAULT, { _, _ -> "computed on ${Thread.currentThread().name}" }, continuation as ContinuationRef)
    }
    println("runBlocking: $result")
    val union = SupportBase.union(setOf(1, 2, 3), setOf(3, 4))
    println("union: $union")
    println("filteredView: ${SupportBase.filteredView(union, Predicate { (it as Int) % 2 == 0 })}")
    val file = File.createTempFile("example", ".txt").apply { writeText("hello"); deleteOnExit() }
    println("md5Hex of \"hello\": ${SupportBase.md5Hex(file)}")
}
