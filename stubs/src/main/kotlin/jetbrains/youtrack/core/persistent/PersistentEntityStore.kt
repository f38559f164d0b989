// Stand-in for the host application's store accessor (jetbrains.youtrack.core.persistent.persistentEntityStore).
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

val persistentEntityStore: PersistentEntityStore get() = LegacyStoreContainer.store
