// Stand-in for the maker's property and link delegates (kotlinx.dnq): values live on the wrapped store entity.
package kotlinx.dnq

import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery

private class XdProp<R : XdEntity, T>(private val default: T) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T =
        (thisRef.entity.getProperty(property.name) as T?) ?: default

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = property.name
        if (value == null) thisRef.entity.deleteProperty(name) else thisRef.entity.setProperty(name, value as Comparable<*>)
    }
}

private class XdBlobStringProp<R : XdEntity> : ReadWriteProperty<R, String?> {
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getBlobString(property.name)

    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) {
        val name = property.name
        if (value == null) thisRef.entity.deleteBlob(name) else thisRef.entity.setBlobString(name, value)
    }
}

fun <R : XdEntity> xdStringProp(): ReadWriteProperty<R, String?> = XdProp(null)
/**
 * An unset required string reads as "" in this stub, and nothing checks that it was ever set,
 * unlike Xodus-DNQ, which refuses to flush a transaction that leaves a required property unset.
 */
fun <R : XdEntity> xdRequiredStringProp(): ReadWriteProperty<R, String> = XdProp("")
fun <R : XdEntity> xdLongProp(): ReadWriteProperty<R, Long> = XdProp(0L)
fun <R : XdEntity> xdIntProp(): ReadWriteProperty<R, Int> = XdProp(0)
fun <R : XdEntity> xdBooleanProp(): ReadWriteProperty<R, Boolean> = XdProp(false)
fun <R : XdEntity> xdBlobStringProp(): ReadWriteProperty<R, String?> = XdBlobStringProp()

private class XdLink<R : XdEntity, T : XdEntity>(
    private val entityType: XdEntityType<T>,
    private val onTargetDelete: OnDeletePolicy
) {
    fun name(thisRef: R, property: KProperty<*>): String {
        val name = property.name
        if (onTargetDelete == OnDeletePolicy.CASCADE) thisRef.entity.store.cascadeOnTargetDelete.add(thisRef.entity.type to name)
        return name
    }

    fun get(thisRef: R, property: KProperty<*>): T? = thisRef.entity.getLink(name(thisRef, property))?.toXd()

    fun set(thisRef: R, property: KProperty<*>, value: T?) = thisRef.entity.setLink(name(thisRef, property), value?.entity)

    fun query(thisRef: R, property: KProperty<*>) = XdMutableQuery(entityType, thisRef.entity, name(thisRef, property))
}

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadWriteProperty<R, T?> = XdLink<R, T>(entityType, onTargetDelete).let { link ->
    object : ReadWriteProperty<R, T?> {
        override fun getValue(thisRef: R, property: KProperty<*>) = link.get(thisRef, property)
        override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = link.set(thisRef, property, value)
    }
}

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadWriteProperty<R, T> = XdLink<R, T>(entityType, onTargetDelete).let { link ->
    object : ReadWriteProperty<R, T> {
        override fun getValue(thisRef: R, property: KProperty<*>) = link.get(thisRef, property)
            ?: throw IllegalStateException("Required link ${property.name} of $thisRef is not set")
        override fun setValue(thisRef: R, property: KProperty<*>, value: T) = link.set(thisRef, property, value)
    }
}

/**
 * This stub ignores the onDelete policy, unlike Xodus-DNQ, which applies it to the link's targets
 * when the owning entity is deleted.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadOnlyProperty<R, XdMutableQuery<T>> = XdLink<R, T>(entityType, onTargetDelete).let { link ->
    ReadOnlyProperty { thisRef, property -> link.query(thisRef, property) }
}
