package jetbrains.youtrack.notifications.model

import freemarker.ext.beans.BeansWrapper
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence

/**
 * Lists the entities of a script-side sequence; each is wrapped like any other entity.
 */
class EntityIterableModel(sequence: WorkflowSequence, wrapper: BeansWrapper) : IterableModel(sequence, wrapper)
