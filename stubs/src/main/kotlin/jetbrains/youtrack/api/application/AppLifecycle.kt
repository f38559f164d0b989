// Stand-in for the host application's lifecycle API (jetbrains.youtrack.api.application): listeners the host starts and stops, and the rule engine's per-thread ignore mark (no rules run here).
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()

    fun stop()
}

// Base of listeners that declare their own start()/stop(); the host calls those by name.
abstract class AppLifecycleListenerAdapter

class RuleEngine {
    private val ignoredThread = ThreadLocal.withInitial { false }

    /** Whether rules are not run for changes made on this thread. */
    val isIgnoreThread: Boolean get() = ignoredThread.get()

    fun addIgnoreThread() = ignoredThread.set(true)
}

val ruleEngine = RuleEngine()
