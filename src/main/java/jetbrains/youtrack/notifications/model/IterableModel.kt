/*
 * Adapts an iterable to FreeMarker as both a collection and an indexed sequence. Every access goes
 * through the lazily built list, so size, index reads and each new iterator see the same elements.
 * Wrapping is done again on every read.
 */
package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.template.TemplateCollectionModelEx
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelIterator
import freemarker.template.TemplateSequenceModel

/**
 * Lists an iterable in a template; the elements are read once, on first use, and wrapped as they
 * are reached.
 */
open class IterableModel(private val iterable: Iterable<*>, private val wrapper: BeansWrapper) :
        TemplateCollectionModelEx, TemplateSequenceModel {

    private val items: List<Any?> by lazy { iterable.toList() }

    override fun iterator(): TemplateModelIterator {
        val iterator = items.iterator()
        return object : TemplateModelIterator {
            override fun next(): TemplateModel = wrapper.wrap(iterator.next())

            override fun hasNext(): Boolean = iterator.hasNext()
        }
    }

    /**
     * An index outside the list gives null instead of an exception.
     */
    override fun get(index: Int): TemplateModel? = if (index in items.indices) wrapper.wrap(items[index]) else null

    override fun size(): Int = items.size

    override fun isEmpty(): Boolean = items.isEmpty()
}
