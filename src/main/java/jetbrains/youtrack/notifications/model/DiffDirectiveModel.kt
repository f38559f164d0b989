/*
 * Provides a FreeMarker directive that compares two texts. `execute` checks the shape of the call,
 * pulls both parameters through the configuration's `BeansWrapper` and passes them to `diff`.
 * `diff` splits both texts into tokens, fills a longest-common-subsequence table and walks it to
 * build escaped output. Removed and added tokens are buffered and written together by a local
 * flush before each kept token and at the end, so each changed stretch gives at most one `del` and
 * one `ins`.
 */
package jetbrains.youtrack.notifications.model

import freemarker.core.Environment
import freemarker.ext.beans.BeansWrapper
import freemarker.template.TemplateDirectiveBody
import freemarker.template.TemplateDirectiveModel
import freemarker.template.TemplateModel
import freemarker.template.TemplateModelException
import jetbrains.youtrack.api.l10n.localizer
import org.apache.commons.lang.StringEscapeUtils

/**
 * Writes the word-level difference of the "old" and "new" texts as HTML: removed words in <del>,
 * added words in <ins>, e.g. old "a b c", new "a x c" gives "a <del>b</del><ins>x</ins> c". A
 * missing text counts as empty. The directive takes no body and no loop variables.
 */
internal class DiffDirectiveModel : TemplateDirectiveModel {

    override fun execute(environment: Environment,
                         params: Map<*, *>,
                         loopVars: Array<out TemplateModel>,
                         body: TemplateDirectiveBody?) {
        // The checks run in this order, so a call with a body reports the body even when it also
        // has loop variables or no parameters.
        if (body != null) throw TemplateModelException("$DIFF_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_not_empty_body")}")
        if (loopVars.isNotEmpty()) throw TemplateModelException("$DIFF_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_loop_variables")}")
        // Only an empty map is rejected here; a call with just one of old or new passes.
        if (params.isEmpty()) throw TemplateModelException("$DIFF_DIRECTIVE_NAME${localizer.localizedMsg("notifications.directive_doesnt_allow_no_parameters")}")

        // The cast requires the configured object wrapper to be a `BeansWrapper`; any other
        // wrapper throws `ClassCastException` here.
        val wrapper = environment.configuration.objectWrapper as BeansWrapper
        val oldText = findText(params, PARAMS_OLD_NAME, wrapper)
        val newText = findText(params, PARAMS_NEW_NAME, wrapper)
        environment.out.write(diff(oldText, newText))
    }

    /**
     * An absent parameter, or one that unwraps to null, gives an empty string; any other value is
     * turned into text with `toString`.
     */
    private fun findText(params: Map<*, *>, name: String, wrapper: BeansWrapper): String =
            (params[name] as TemplateModel?)?.let { wrapper.unwrap(it)?.toString() } ?: ""

    /**
     * Words and the whitespace between them are the units; the longest common subsequence of both
     * sides is kept as is.
     */
    private fun diff(oldText: String, newText: String): String {
        val a = tokenize(oldText)
        val b = tokenize(newText)
        // `lcs[i][j]` is the common-subsequence length of `a` from `i` and `b` from `j`. The extra
        // last row and column stay zero, and filling from the back means every cell reads cells
        // that are already done.
        val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) {
            for (j in b.indices.reversed()) {
                lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
            }
        }
        val out = StringBuilder()
        val removed = StringBuilder()
        val added = StringBuilder()
        fun flush() {
            if (removed.isNotEmpty()) out.append("<del>").append(escape(removed)).append("</del>")
            if (added.isNotEmpty()) out.append("<ins>").append(escape(added)).append("</ins>")
            removed.setLength(0)
            added.setLength(0)
        }
        var i = 0
        var j = 0
        while (i < a.size || j < b.size) {
            when {
                i < a.size && j < b.size && a[i] == b[j] -> {
                    flush()
                    out.append(escape(a[i]))
                    i++
                    j++
                }
                // Ties go to the added side, e.g. old "b", new "x": `lcs[0][1]` and `lcs[1][0]`
                // are both 0, so x is added, then b is removed, and flush still writes
                // `<del>b</del><ins>x</ins>`.
                j < b.size && (i == a.size || lcs[i][j + 1] >= lcs[i + 1][j]) -> added.append(b[j++])
                else -> removed.append(a[i++])
            }
        }
        // Writes any changes left after the last kept token.
        flush()
        return out.toString()
    }

    private fun tokenize(text: String): List<String> = TOKEN.findAll(text).map { it.value }.toList()

    /**
     * Kept tokens and buffered runs are both escaped, so markup inside either text shows as text
     * and only the `del` and `ins` tags are live.
     */
    private fun escape(text: CharSequence): String = StringEscapeUtils.escapeHtml(text.toString())

    companion object {
        const val DIFF_DIRECTIVE_NAME = "diff"
        private const val PARAMS_OLD_NAME = "old"
        private const val PARAMS_NEW_NAME = "new"
        // Runs of whitespace and runs of other characters alternate, so joining the tokens gives
        // back the text exactly, and whitespace changes show up in the diff.
        private val TOKEN = Regex("\\s+|[^\\s]+")
    }
}
