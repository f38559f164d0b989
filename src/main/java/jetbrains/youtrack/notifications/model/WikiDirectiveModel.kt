/*
 * Implements a FreeMarker directive whose body output goes through markup rendering. `execute`
 * requires a body and no loop variables, then reads the optional "markdown" Boolean parameter. It
 * renders the body into a WikiWriterDecorator, which wraps the environment's writer together with
 * the entity given at construction.
 */
package jetbrains.youtrack.notifications.model

import freemarker.core.Environment
import freemarker.ext.beans.BeansWrapper
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer

/**
 * The context may be null; it is only handed to the decorator, which uses it for the markdown
 * default and as the renderer's context issue.
 */
internal class WikiDirectiveModel(private val context: Entity?) : TemplateDirectiveModel {

    override fun execute(environment: Environment,
                         params: Map<*, *>,
                         loopVars: Array<out TemplateModel>,
                         body: TemplateDirectiveBody?) {
        if (loopVars.isNotEmpty()) throw TemplateModelException("$WIKI_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables")}")
        if (body == null) throw RuntimeException(localizer.localizedMsg("WikiDirectiveModel.Missing_body_in_{0}_directive", WIKI_DIRECTIVE_NAME))

        val wrapper = environment.configuration.objectWrapper as BeansWrapper
        // This value is null only when the directive gets no parameters at all, which leaves the
        // markdown choice to the decorator.
        val usesMarkdown = findParam(params, WIKI_PARAM_NAME, wrapper)
        body.render(WikiWriterDecorator(environment.out, context, usesMarkdown))
    }

    // Returns null when no parameters are given at all
    private fun findParam(params: Map<*, *>, name: String, wrapper: BeansWrapper): Boolean? =
            if (params.isEmpty()) null else params[name]?.takeUnless { it is NullModel }?.let {
                // When other parameters exist but "markdown" is absent or a NullModel, the
                // trailing elvis throws the "missed" error. For example, `[@wiki x=1]` fails while
                // `[@wiki]` yields null.
                try {
                    (wrapper.unwrap(it as TemplateModel)) as Boolean
                } catch (t: Throwable) {
                    throw TemplateModelException(localizer.localizedMsg("WikiDirectiveModel.The_{0}_parameter_must_be_a_Boolean", name))
                }
            } ?: throw TemplateModelException(localizer.localizedMsg("WikiDirectiveModel.The_{0}_parameter_missed", name))

    companion object {
        const val WIKI_DIRECTIVE_NAME = "wiki"
        const val WIKI_PARAM_NAME = "markdown"
    }
}
