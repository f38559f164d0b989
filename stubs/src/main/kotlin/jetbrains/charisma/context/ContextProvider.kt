// Stand-in for the host application's per-thread context holder (jetbrains.charisma.context): a thread-local Context.
package jetbrains.charisma.context

import jetbrains.youtrack.context.Context

object ContextProvider {
    private val current = ThreadLocal<Context?>()

    fun getContext(): Context? = current.get()

    fun setContext(context: Context?) = current.set(context)

    fun unsetContext() = current.remove()
}
