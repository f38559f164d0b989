// Stand-in for the maker's query API (kotlinx.dnq.query): lazy in-memory queries over store entities, re-read on every use.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.NodeBase
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<out T>
    val entityIterable: EntityIterable
}

class XdQueryImpl<out T : XdEntity>(override val entityType: XdEntityType<out T>, override val entityIterable: EntityIterable) : XdQuery<T>

class XdMutableQuery<T : XdEntity>(override val entityType: XdEntityType<T>, private val owner: Entity, private val linkName: String) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = owner.getLinks(linkName)

    fun add(value: T) {
        owner.addLink(linkName, value.entity)
    }

    fun remove(value: T) {
        owner.deleteLink(linkName, value.entity)
    }

    fun clear() = owner.deleteLinks(linkName)
}

private class Node(private val test: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(entity)
}

/** The receiver of filter clauses: the clause is evaluated on each entity, so its comparisons see the entity's values. */
object FilteringContext {
    infix fun <T> T.eq(value: T): NodeBase = Node { this == value }
    infix fun <T : Comparable<T>> T?.ge(value: T): NodeBase = Node { this != null && this >= value }
    fun <T : Comparable<T>> lt(property: T?, value: T): NodeBase = Node { property != null && property < value }
    infix fun NodeBase.and(other: NodeBase): NodeBase = Node { this.matches(it) && other.matches(it) }
}

private fun <T : XdEntity> XdQuery<T>.derive(list: (List<Entity>) -> List<Entity>): XdQuery<T> =
    XdQueryImpl(entityType, EntityIterable { list(entityIterable.toList()) })

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T): NodeBase = Node { get(it.toXd<R>()) == value }

infix fun NodeBase.and(other: NodeBase): NodeBase = Node { this.matches(it) && other.matches(it) }

/**
 * Here the clause runs once for each entity, so any code in it runs that many times, whereas
 * Xodus-DNQ runs it once against a proxy to build a query tree that the store evaluates, so
 * branching or side effects in a clause can act differently.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> =
    derive { list -> list.filter { FilteringContext.clause(it.toXd()).matches(it) } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { list -> list.filter { node.matches(it) } }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

fun <T : XdEntity> XdQuery<T>.reversed(): XdQuery<T> = derive { it.asReversed() }

fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = derive { it.distinct() }

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(this, EntityIterable { emptyList() })

@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(entityType, this as? EntityIterable ?: EntityIterable { toList() })

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd() }

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()

operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()

fun <T : XdEntity> XdQuery<T>.lastOrNull(): T? = entityIterable.toList().lastOrNull()?.toXd()

fun <T : XdEntity> XdQuery<T>.isNotEmpty(): Boolean = entityIterable.any()

val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean @JvmName("isNotEmptyProperty") get() = isNotEmpty()

operator fun <T : XdEntity> XdQuery<T>.contains(entity: T): Boolean = entity.entity in entityIterable

operator fun XdQuery<*>.contains(entity: Entity): Boolean = entity in entityIterable

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Sequence<T>) = elements.forEach { add(it) }
