package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.template.AdapterTemplateModel
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateScalarModel
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/**
 * An entity in a template: its values by name, the entity itself when passed to a method, and its
 * id as text.
 */
class EntityModel(private val entityWrapper: EntityWrapper, private val wrapper: BeansWrapper) :
        TemplateHashModel, TemplateScalarModel, AdapterTemplateModel {

    override fun get(key: String): TemplateModel? = wrapper.wrap(entityWrapper[key])

    override fun isEmpty(): Boolean = false

    override fun getAsString(): String = entityWrapper.entity.toIdString()

    /**
     * The entity, its wrapper or its typed form, whichever the method parameter takes.
     */
    override fun getAdaptedObject(hint: Class<*>?): Any = when {
        hint == null || hint.isInstance(entityWrapper.entity) -> entityWrapper.entity
        hint.isInstance(entityWrapper) -> entityWrapper
        XdEntity::class.java.isAssignableFrom(hint) -> entityWrapper.entity.toXd<XdEntity>()
        else -> entityWrapper.entity
    }
}
