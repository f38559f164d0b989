/*
 * Provides a FreeMarker directive that looks a message up through the shared localizer. `execute`
 * checks the call and unwraps key and args with the configuration's `BeansWrapper`. It then turns
 * args into a list and writes the formatted message to the template output.
 */
package jetbrains.youtrack.notifications.model

import freemarker.core.Environment
import freemarker.ext.beans.BeansWrapper
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import jetbrains.youtrack.api.l10n.localizer

/**
 * Writes the localized text of the "key" parameter, formatted with the optional "args" list, e.g.
 * <@l10n key="Utils.you"/>. The directive takes no body and no loop variables.
 */
internal class L10nDirectiveModel : TemplateDirectiveModel {

    override fun execute(environment: Environment,
                         params: Map<*, *>,
                         loopVars: Array<out TemplateModel>,
                         body: TemplateDirectiveBody?) {
        if (body != null) throw TemplateModelException("$L10N_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_not_empty_body")}")
        if (loopVars.isNotEmpty()) throw TemplateModelException("$L10N_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables")}")

        val wrapper = environment.configuration.objectWrapper as BeansWrapper
        // A missing key and a key that does not unwrap to a String both raise the same
        // missing-parameter error, which names key.
        val key = (params[PARAMS_KEY_NAME] as TemplateModel?)?.let { wrapper.unwrap(it) as? String }
                ?: throw TemplateModelException(localizer.localizedMsg("L10nDirectiveModel.The_{0}_parameter_missed", PARAMS_KEY_NAME))
        // args may be absent (no arguments), an iterable or array (spread in order) or any single
        // value, which becomes the only argument; e.g. a list of "x" and 2 passes x and 2.
        val args = (params[PARAMS_ARGS_NAME] as TemplateModel?)?.let { wrapper.unwrap(it) }.let {
            when (it) {
                null -> emptyList<Any?>()
                is Iterable<*> -> it.toList()
                is Array<*> -> it.toList()
                else -> listOf(it)
            }
        }
        environment.out.write(localizer.localizedMsg(key, *args.toTypedArray()))
    }

    companion object {
        const val L10N_DIRECTIVE_NAME = "l10n"
        private const val PARAMS_KEY_NAME = "key"
        private const val PARAMS_ARGS_NAME = "args"
    }
}
