// Stand-in for the host application's REST field delegates (jetbrains.gap.resource.metadata): fields read and written on the store entity behind a REST entity, or on the instance when there is none.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

abstract class PropertyDelegate<R, V> {
    abstract operator fun getValue(thisRef: R, property: KProperty<*>): V

    open operator fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        throw UnsupportedOperationException("${property.name} is read-only")
    }
}

/** A stored property (or blob, for text) of the store entity, named like the field unless renamed with [by]. */
class FieldDelegate<V>(private val dbName: String?, private val blob: Boolean, private val default: V) : PropertyDelegate<Entity, V>() {
    fun by(name: String): FieldDelegate<V> = FieldDelegate(name, blob, default)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): V {
        val stored = thisRef.storeEntity
        val name = dbName ?: property.name
        val value = when {
            stored == null -> thisRef.fieldValues[property.name]
            blob -> stored.getBlobString(name)
            else -> stored.getProperty(name)
        }
        return (value as V?) ?: default
    }

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: V) {
        thisRef.setFields += property.name
        val stored = thisRef.storeEntity
        val name = dbName ?: property.name
        when {
            stored == null -> thisRef.fieldValues[property.name] = value
            value == null -> if (blob) stored.deleteBlob(name) else stored.deleteProperty(name)
            blob -> stored.setBlobString(name, value as String)
            else -> stored.setProperty(name, value as Comparable<*>)
        }
    }
}

fun string(): FieldDelegate<String?> = FieldDelegate(null, false, null)

fun string_required(): FieldDelegate<String> = FieldDelegate(null, false, "")

fun long(): FieldDelegate<Long> = FieldDelegate(null, false, 0L)

fun boolean(): FieldDelegate<Boolean> = FieldDelegate(null, false, false)

fun text(): FieldDelegate<String?> = FieldDelegate(null, true, null)

/** The given property of the store entity; kept on the instance while the entity is detached. */
fun <V> delegate(target: () -> KMutableProperty0<V>): PropertyDelegate<Entity, V> = object : PropertyDelegate<Entity, V>() {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): V = when {
        !thisRef.detached -> target().get()
        property.name in thisRef.fieldValues -> thisRef.fieldValues[property.name] as V
        else -> throw IllegalStateException("${property.name} is not set")
    }

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: V) {
        thisRef.setFields += property.name
        if (thisRef.detached) thisRef.fieldValues[property.name] = value else target().set(value)
    }
}

/** A field kept on the instance. */
fun <V> nullableDelegate(): PropertyDelegate<Entity, V?> = object : PropertyDelegate<Entity, V?>() {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): V? = thisRef.fieldValues[property.name] as V?

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: V?) {
        thisRef.setFields += property.name
        thisRef.fieldValues[property.name] = value
    }
}

/** A field read and written through the given delegate. */
fun <R : Entity, V> nullableDelegate(target: () -> PropertyDelegate<R, V>): PropertyDelegate<R, V> = object : PropertyDelegate<R, V>() {
    override fun getValue(thisRef: R, property: KProperty<*>): V = target().getValue(thisRef, property)

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        thisRef.setFields += property.name
        target().setValue(thisRef, property, value)
    }
}
