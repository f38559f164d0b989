// Stand-in for the host application's legacy revert (jetbrains.youtrack.core.legacy): a per-thread undo log of the changes an event rollback made; revert() undoes them, newest first.
package jetbrains.youtrack.core.legacy

private val undoLog = ThreadLocal.withInitial { ArrayList<() -> Unit>() }

internal fun logUndo(action: () -> Unit) {
    undoLog.get().add(action)
}

fun revert() {
    val log = undoLog.get()
    while (log.isNotEmpty()) {
        log.removeAt(log.size - 1).invoke()
    }
}
