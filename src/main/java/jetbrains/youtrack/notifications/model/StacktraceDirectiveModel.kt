/*
 * Implements a FreeMarker directive that writes a Throwable's stack trace into the template
 * output. `execute` rejects a nested body, loop variables and an empty parameter map. `findParam`
 * then unwraps the "throwable" parameter through the configuration's BeansWrapper. The printed
 * trace is written straight to the environment's writer.
 */
package jetbrains.youtrack.notifications.model

import freemarker.core.Environment
import freemarker.ext.beans.BeansWrapper
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import jetbrains.youtrack.api.l10n.localizer
import java.io.PrintWriter
import java.io.StringWriter

internal class StacktraceDirectiveModel : TemplateDirectiveModel {

    override fun execute(environment: Environment,
                         params: Map<*, *>,
                         loopVars: Array<out TemplateModel>,
                         body: TemplateDirectiveBody?) {
        // Every usage error puts the directive name in front of a localized message, so the
        // directive must be called with no nested content and no loop variables.
        if (body != null) throw RuntimeException("$STACKTRACE_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_not_empty_body")}")
        if (loopVars.isNotEmpty()) throw TemplateModelException("$STACKTRACE_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables")}")
        if (params.isEmpty()) throw TemplateModelException("$STACKTRACE_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_no_parameters")}")

        // The cast throws ClassCastException when the configuration uses an object wrapper that is
        // not a BeansWrapper.
        val wrapper = environment.configuration.objectWrapper as BeansWrapper
        val exception: Throwable = findParam(params, PARAMS_THROWABLE_NAME, wrapper)
        // The trace is first collected in an in-memory buffer, so it reaches the template output
        // as a single string.
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        exception.printStackTrace(pw)
        environment.out.write(sw.buffer.toString())
    }

    /**
     * A missing key gives the "missed" error. Since the catch takes every failure, a value that is
     * not a TemplateModel, or that does not unwrap to a Throwable, gives the "must be a Throwable"
     * error.
     */
    private fun findParam(params: Map<*, *>, name: String, wrapper: BeansWrapper): Throwable = params[name]?.let {
        try {
            (wrapper.unwrap(it as TemplateModel)) as Throwable
        } catch (t: Throwable) {
            throw TemplateModelException(localizer.localizedMsg("StacktraceDirectiveModel.The_{0}_parameter must be a Throwable", name))
        }
    } ?: throw TemplateModelException(localizer.localizedMsg("StacktraceDirectiveModel.The_{0}_parameter missed", name))

    companion object {
        const val STACKTRACE_DIRECTIVE_NAME = "stacktrace"
        private const val PARAMS_THROWABLE_NAME = "throwable"
    }
}
