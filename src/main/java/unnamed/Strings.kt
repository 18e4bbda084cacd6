// Stand-in: the library hides some of its strings behind decode; this one decodes nothing and returns its argument unchanged.
package unnamed

object Strings {
    @JvmStatic
    fun decode(encoded: String): String = encoded

    @JvmStatic
    fun startUninterceptedOrReturn(block: BlockFunction, receiver: Any?, completion: Any?): Any? = block(receiver, completion)
}
