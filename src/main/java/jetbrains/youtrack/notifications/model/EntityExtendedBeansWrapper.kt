/*
 * Spring-registered FreeMarker object wrapper that turns entities, workflow sequences, iterables
 * and command lists into template models. In wrap, the object is first passed through toXdEntity.
 * Entities then get a bean model of an adapter from the factory pool when one exists for their
 * type, and an EntityModel otherwise. The value resolver is set only in the PostConstruct init, so
 * wrapping an XdEntity with no factory depends on init having run. Null values resolve to the
 * NullModel installed at construction.
 */
package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import freemarker.ext.util.ModelFactory
import freemarker.template.DefaultObjectWrapper
import freemarker.template.SimpleScalar
import freemarker.template.TemplateHashModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException

import javax.annotation.PostConstruct

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.workflow.wrappers.EntityWrapper
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.gaprest.db.util.toXdEntity

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@LocalScoped
@Component("freemarkerObjectWrapper")
class EntityExtendedBeansWrapper : DefaultObjectWrapper() {

    /**
     * Used only for XdEntity values with no adapter factory, to build the EntityWrapper that
     * EntityModel needs.
     */
    private lateinit var resolver: ValueResolver
    @Autowired
    @Qualifier("xdEntityNotificationAdapterFactoryPool")
    private lateinit var adapterFactoryPool: XdEntityNotificationAdapterFactoryPool

    companion object : KLogging() {
        /**
         * Returned by getModelFactory for iterable classes, so that bean-wrapped iterables also
         * become IterableModel.
         */
        private val ITERABLE_FACTORY = ModelFactory { obj, wrapper -> IterableModel(obj as Iterable<*>, wrapper as BeansWrapper) }
    }

    init {
        // DefaultObjectWrapper returns this model for null, which is reached through the else
        // branch when obj is null.
        setNullModel(NullModel())
    }

    @PostConstruct
    fun init() {
        // The resolver is fetched from the "valueResolverFactory" bean through ServiceLocator
        // rather than injected.
        val valueResolverFactory = ServiceLocator.getBean("valueResolverFactory") as ValueResolverFactory
        this.resolver = valueResolverFactory.valueResolver
    }

    @Throws(TemplateModelException::class)
    override fun wrap(obj: Any?): TemplateModel {
        val value = if (obj != null) toXdEntity(obj) else null
        return when (value) {
            is String -> SimpleScalar(obj as String)
            is EntityWrapper -> {
                // The factory is looked up by the wrapped entity's type. The adapter it creates is
                // wrapped by the superclass as an ordinary bean.
                adapterFactoryPool.findFactory(value.entity.type)?.let { factory ->
                    super.wrap(factory.createAdapter(value.entity.toXd()))
                } ?: EntityModel(value, this)
            }
            is XdEntity -> {
                // Here the factory is looked up by the XdEntity itself. The fallback wraps the raw
                // entity through the resolver into an EntityModel.
                adapterFactoryPool.findFactory(value)?.let { factory ->
                    super.wrap(factory.createAdapter(value))
                } ?: EntityModel(resolver.wrapEntity(value.entity), this)
            }
            is WorkflowSequence -> EntityIterableModel(value, this)
            is Iterable<*> -> IterableModel(value, this)
            is ICommandList -> super.wrap(CommandListAdapter(value))
            else -> super.wrap(obj)
        }

    }

    override fun getModelFactory(clazz: Class<*>): ModelFactory {
        // Any class implementing Iterable uses ITERABLE_FACTORY. All other classes defer to the
        // default factory.
        if (MutableIterable::class.java.isAssignableFrom(clazz)) {
            return ITERABLE_FACTORY
        }
        return super.getModelFactory(clazz)
    }

    fun getStaticModel(className: String): TemplateHashModel? {
        try {
            // A TemplateModelException from the static models lookup is logged and reported to the
            // caller as null.
            return staticModels.get(className) as TemplateHashModel
        } catch (tme: TemplateModelException) {
            EntityExtendedBeansWrapper.logger.error("Could not create static model for " + className + " class", tme)
            return null
        }
    }
}
