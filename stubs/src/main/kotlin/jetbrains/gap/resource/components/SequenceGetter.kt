// Stand-in for the host application's REST collection resource (jetbrains.gap.resource.components): lists entities and gives each its resource.
package jetbrains.gap.resource.components

interface SequenceGetter<T : Any> {
    fun getAll(): Sequence<T>

    fun getElementResource(element: T): Any
}
