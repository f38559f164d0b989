// Stand-in for the host application's data refactorings (jetbrains.youtrack.refactoring): refactorings applied at start, with the applied ones recorded in the store.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdStringProp

abstract class XdRefactoring {
    open val name: String get() = javaClass.name

    abstract fun apply()

    open fun shouldApply(): Boolean = !isRefactoringApplied(name)

    fun isRefactoringApplied(name: String): Boolean = transactional {
        XdAppliedRefactoring.all().asSequence().any { it.name == name }
    }

    fun markApplied() {
        transactional {
            if (!isRefactoringApplied(name)) XdAppliedRefactoring.new { name = this@XdRefactoring.name }
        }
    }
}

class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()
}

private class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()

    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", LegacyStoreContainer)
}

/** Runs the action on every entity of the query, a batch per transaction; the action may delete them. */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(action: (T) -> Unit) {
    toList().chunked(100).forEach { batch ->
        transactional { batch.forEach(action) }
    }
}
