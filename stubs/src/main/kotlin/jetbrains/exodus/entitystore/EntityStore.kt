// Stand-in for the maker's entity store (jetbrains.exodus.entitystore): an in-memory store of entities with properties, blobs, links and typeId-localId ids.
package jetbrains.exodus.entitystore

import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EntityId(val typeId: Int, val localId: Long) : Comparable<EntityId> {
    override fun compareTo(other: EntityId) = compareValuesBy(this, other, { it.typeId }, { it.localId })
    override fun equals(other: Any?) = other is EntityId && other.typeId == typeId && other.localId == localId
    override fun hashCode() = typeId * 31 + localId.hashCode()
    override fun toString() = "$typeId-$localId"
}

open class EntityIterable(private val supplier: () -> List<Entity>) : Iterable<Entity> {
    override fun iterator() = supplier().iterator()
    fun reverse() = EntityIterable { supplier().asReversed() }
    val first: Entity? get() = supplier().firstOrNull()
}

class Entity internal constructor(val store: PersistentEntityStore, val type: String, val id: EntityId) {
    private val properties = HashMap<String, Comparable<*>>()
    private val blobs = HashMap<String, String>()
    internal val links = HashMap<String, TreeSet<Entity>>()
    @Volatile var isRemoved = false
        internal set
    @Volatile internal var wrapper: Any? = null

    fun toIdString() = id.toString()

    fun getProperty(name: String): Comparable<*>? = store.locked { properties[name] }
    fun setProperty(name: String, value: Comparable<*>): Boolean = store.locked { properties.put(name, value) != value }
    fun deleteProperty(name: String): Boolean = store.locked { properties.remove(name) != null }

    fun getBlobString(name: String): String? = store.locked { blobs[name] }
    fun setBlobString(name: String, value: String) = store.locked { blobs[name] = value }
    fun deleteBlob(name: String): Boolean = store.locked { blobs.remove(name) != null }

    fun getLink(name: String): Entity? = store.locked { links[name]?.firstOrNull() }
    fun getLinks(name: String) = EntityIterable { store.locked { links[name]?.toList() ?: emptyList() } }
    fun setLink(name: String, target: Entity?) = store.locked {
        links.remove(name)
        if (target != null) addLink(name, target)
    }
    fun addLink(name: String, target: Entity): Boolean = store.locked { links.getOrPut(name) { TreeSet(compareBy { it.id }) }.add(target) }
    fun deleteLink(name: String, target: Entity): Boolean = store.locked { links[name]?.remove(target) ?: false }
    fun deleteLinks(name: String) = store.locked { links.remove(name); Unit }

    fun delete(): Boolean = store.deleteEntity(this)

    override fun toString() = "$type[$id]"
}

class PersistentEntityStore {
    private val lock = ReentrantLock()
    private val typeIds = LinkedHashMap<String, Int>()
    private val entities = HashMap<String, TreeMap<Long, Entity>>()
    private val nextLocalIds = HashMap<String, Long>()
    // (entity type, link name) pairs whose sources are deleted with the target
    internal val cascadeOnTargetDelete: MutableSet<Pair<String, String>> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    fun <T> computeInTransaction(block: () -> T): T = lock.withLock(block)
    internal fun <T> locked(block: () -> T): T = lock.withLock(block)

    fun getEntityTypeId(entityType: String): Int = locked { typeIds.getOrPut(entityType) { typeIds.size } }

    fun newEntity(entityType: String): Entity = locked {
        val localId = nextLocalIds[entityType] ?: 0L
        nextLocalIds[entityType] = localId + 1
        Entity(this, entityType, EntityId(getEntityTypeId(entityType), localId)).also {
            entities.getOrPut(entityType) { TreeMap() }[localId] = it
        }
    }

    fun getEntity(id: EntityId): Entity = locked {
        val type = typeIds.entries.firstOrNull { it.value == id.typeId }?.key
        type?.let { entities[it]?.get(id.localId) } ?: throw IllegalArgumentException("No entity $id")
    }

    /** Entities of the given types, sorted by id. */
    fun getAll(entityTypes: Collection<String>): List<Entity> = locked {
        entityTypes.flatMap { entities[it]?.values ?: emptyList() }.sortedBy { it.id }
    }

    fun findIds(entityType: String, from: Long, to: Long): List<Entity> = locked {
        entities[entityType]?.subMap(from, true, to, true)?.values?.toList() ?: emptyList()
    }

    fun deleteEntity(entity: Entity): Boolean = locked {
        if (entity.isRemoved) return@locked false
        entity.isRemoved = true
        entities[entity.type]?.remove(entity.id.localId)
        for (source in entities.values.flatMap { it.values }) {
            for ((name, targets) in source.links.entries.toList()) {
                if (entity in targets) {
                    if (source.type to name in cascadeOnTargetDelete) deleteEntity(source) else targets.remove(entity)
                }
            }
        }
        true
    }
}
