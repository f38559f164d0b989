// Stand-in for the host application's iterable helpers (jetbrains.charisma.main).
package jetbrains.charisma.main

fun isEmpty(iterable: Iterable<*>?): Boolean = iterable == null || !iterable.iterator().hasNext()

fun Iterable<*>.isNotEmpty(): Boolean = iterator().hasNext()
