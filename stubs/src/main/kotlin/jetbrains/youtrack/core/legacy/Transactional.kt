// Stand-in for the host application's store access (jetbrains.youtrack.core.legacy): one in-memory store; a transaction is a block under its one reentrant lock.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.entitystore.PersistentEntityStore
import kotlinx.dnq.StoreContainer

object LegacyStoreContainer : StoreContainer {
    override val store = PersistentEntityStore()
}

fun <T> transactional(block: () -> T): T = LegacyStoreContainer.store.computeInTransaction(block)

fun <T> transactionalReadonly(block: () -> T): T = LegacyStoreContainer.store.computeInTransaction(block)
