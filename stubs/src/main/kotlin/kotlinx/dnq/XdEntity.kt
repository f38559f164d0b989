// Stand-in for the maker's entity mapping library (kotlinx.dnq): Kotlin wrappers and entity types over the in-memory store.
package kotlinx.dnq

import java.lang.reflect.Constructor
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntityStore
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl

interface StoreContainer {
    val store: PersistentEntityStore
}

abstract class XdEntity(val entity: Entity) {
    val xdId: String get() = entity.toIdString()
    val entityId: EntityId get() = entity.id
    val isRemoved: Boolean get() = entity.isRemoved

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}[$xdId]"
}

abstract class XdEntityType<T : XdEntity>(val entityType: String, val storeContainer: StoreContainer) {
    /**
     * These indices are only declared: nothing in this stub enforces them, unlike Xodus-DNQ, where
     * a flush that breaks a composite unique index fails.
     */
    open val compositeIndices: List<List<KProperty1<T, *>>> = emptyList()

    internal val entityClass: Class<*> = javaClass.enclosingClass?.takeIf { XdEntity::class.java.isAssignableFrom(it) }
        ?: generateSequence<Class<*>>(javaClass) { it.superclass }
            .mapNotNull { (it.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? Class<*> }
            .first { XdEntity::class.java.isAssignableFrom(it) }

    private val constructor: Constructor<*>? by lazy {
        if (java.lang.reflect.Modifier.isAbstract(entityClass.modifiers)) null
        else entityClass.getDeclaredConstructor(Entity::class.java).apply { isAccessible = true }
    }

    init {
        // forName and toXd know a type only once its object has been constructed, whereas
        // Xodus-DNQ registers types up front through XdModel.
        types[entityType] = this
    }

    /** Entities of this type and of the types of its subclasses, sorted by id. */
    fun all(): XdQuery<T> = XdQueryImpl(this, EntityIterable {
        storeContainer.store.getAll(types.values.filter { entityClass.isAssignableFrom(it.entityClass) }.map { it.entityType })
    })

    fun new(init: T.() -> Unit = {}): T = wrap(storeContainer.store.newEntity(entityType)).apply(init)

    /** The wrapper of the entity's own type, made once per entity. */
    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = when {
        entity.wrapper != null -> entity.wrapper
        entity.type != entityType -> forName(entity.type).wrap(entity)
        else -> (constructor ?: error("$entityType is abstract")).newInstance(entity).also { entity.wrapper = it }
    } as T

    companion object {
        private val types = ConcurrentHashMap<String, XdEntityType<*>>()

        internal fun forName(entityType: String): XdEntityType<*> = types[entityType]
            ?: throw IllegalStateException("No entity type $entityType is known")
    }
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer) :
    XdEntityType<T>(entityType, storeContainer)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdEntityType.forName(type).wrap(this) as T
