// Stand-in for the host application's script-side entity list (jetbrains.youtrack.api.workflow.wrappers): wrapped entities in order.
package jetbrains.youtrack.api.workflow.wrappers

class WorkflowSequence(private val items: List<Any?>) : Iterable<Any?> {
    override fun iterator() = items.iterator()
}
