// Stand-in for the maker's singleton entity type (kotlinx.dnq.singleton): one entity of the type, made on first get().
package kotlinx.dnq.singleton

import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    open fun T.initSingleton() {}

    fun get(): T = storeContainer.store.computeInTransaction { all().firstOrNull() ?: new { initSingleton() } }
}
