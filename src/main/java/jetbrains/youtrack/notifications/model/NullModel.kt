package jetbrains.youtrack.notifications.model

import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateScalarModel
import freemarker.template.TemplateSequenceModel

/**
 * What a null value looks like in a template: an empty text, an empty list and an empty hash.
 */
class NullModel : TemplateScalarModel, TemplateSequenceModel, TemplateHashModel {
    override fun getAsString(): String = ""

    override fun get(index: Int): TemplateModel? = null

    override fun size(): Int = 0

    override fun get(key: String): TemplateModel? = null

    override fun isEmpty(): Boolean = true
}
