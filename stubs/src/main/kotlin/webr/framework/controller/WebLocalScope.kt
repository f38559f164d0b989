// Stand-in for the host application's local bean scope (webr.framework.controller): one container of local beans, made current on a thread for a block.
package webr.framework.controller

class BeanContainer

object WebLocalScope {
    private val default = BeanContainer()
    private val current = ThreadLocal<BeanContainer?>()

    /** The thread's container, or the default one. */
    fun getContainer(): BeanContainer = current.get() ?: default

    /** The thread's container, if one is set. */
    fun getContainerDontCreate(): BeanContainer? = current.get()

    fun <T> withContainer(container: BeanContainer?, block: () -> T): T {
        val previous = current.get()
        current.set(container)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }

    internal fun setCurrent(container: BeanContainer?) = current.set(container)
}
