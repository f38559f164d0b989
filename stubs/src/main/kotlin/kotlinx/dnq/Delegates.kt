// Stand-in for the maker's property and link delegates (kotlinx.dnq): values live on the wrapped store entity.
package kotlinx.dnq

import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery

private class XdProp<R : XdEntity, T>(private val dbName: String?, private val default: T) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T =
        (thisRef.entity.getProperty(dbName ?: property.name) as T?) ?: default

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        if (value == null) thisRef.entity.deleteProperty(name) else thisRef.entity.setProperty(name, value as Comparable<*>)
    }
}

private class XdBlobStringProp<R : XdEntity>(private val dbName: String?) : ReadWriteProperty<R, String?> {
    override fun getValue(thisRef: R, property: KProperty<*>) = thisRef.entity.getBlobString(dbName ?: property.name)

    override fun setValue(thisRef: R, property: KProperty<*>, value: String?) {
        val name = dbName ?: property.name
        if (value == null) thisRef.entity.deleteBlob(name) else thisRef.entity.setBlobString(name, value)
    }
}

fun <R : XdEntity> xdStringProp(dbName: String? = null): ReadWriteProperty<R, String?> = XdProp(dbName, null)
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null): ReadWriteProperty<R, String> = XdProp(dbName, "")
fun <R : XdEntity> xdLongProp(dbName: String? = null): ReadWriteProperty<R, Long> = XdProp(dbName, 0L)
fun <R : XdEntity> xdIntProp(dbName: String? = null): ReadWriteProperty<R, Int> = XdProp(dbName, 0)
fun <R : XdEntity> xdBooleanProp(dbName: String? = null): ReadWriteProperty<R, Boolean> = XdProp(dbName, false)
fun <R : XdEntity> xdBlobStringProp(dbName: String? = null): ReadWriteProperty<R, String?> = XdBlobStringProp(dbName)

private class XdLink<R : XdEntity, T : XdEntity>(
    private val entityType: XdEntityType<T>,
    private val dbPropertyName: String?,
    private val onDelete: OnDeletePolicy,
    private val onTargetDelete: OnDeletePolicy
) {
    fun name(thisRef: R, property: KProperty<*>): String {
        val name = dbPropertyName ?: property.name
        val store = thisRef.entity.store
        if (onDelete == OnDeletePolicy.CASCADE) store.cascadeOnDelete.add(thisRef.entity.type to name)
        if (onTargetDelete == OnDeletePolicy.CASCADE) store.cascadeOnTargetDelete.add(thisRef.entity.type to name)
        return name
    }

    fun get(thisRef: R, property: KProperty<*>): T? = thisRef.entity.getLink(name(thisRef, property))?.toXd()

    fun set(thisRef: R, property: KProperty<*>, value: T?) = thisRef.entity.setLink(name(thisRef, property), value?.entity)

    fun query(thisRef: R, property: KProperty<*>) = XdMutableQuery(entityType, thisRef.entity, name(thisRef, property))
}

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadWriteProperty<R, T?> = XdLink<R, T>(entityType, dbPropertyName, onDelete, onTargetDelete).let { link ->
    object : ReadWriteProperty<R, T?> {
        override fun getValue(thisRef: R, property: KProperty<*>) = link.get(thisRef, property)
        override fun setValue(thisRef: R, property: KProperty<*>, value: T?) = link.set(thisRef, property, value)
    }
}

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadWriteProperty<R, T> = XdLink<R, T>(entityType, dbPropertyName, onDelete, onTargetDelete).let { link ->
    object : ReadWriteProperty<R, T> {
        override fun getValue(thisRef: R, property: KProperty<*>) = link.get(thisRef, property)
            ?: throw IllegalStateException("Required link ${property.name} of $thisRef is not set")
        override fun setValue(thisRef: R, property: KProperty<*>, value: T) = link.set(thisRef, property, value)
    }
}

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
): ReadOnlyProperty<R, XdMutableQuery<T>> = XdLink<R, T>(entityType, dbPropertyName, onDelete, onTargetDelete).let { link ->
    ReadOnlyProperty { thisRef, property -> link.query(thisRef, property) }
}
