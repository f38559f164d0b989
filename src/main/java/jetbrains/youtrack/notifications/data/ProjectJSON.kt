package jetbrains.youtrack.notifications.data

import com.fasterxml.jackson.annotation.JsonCreator
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.toXd

/**
 * Jackson reads it back through the primary constructor; entityId finds the project again.
 */
class ProjectJSON @JsonCreator constructor(val entityId: String, val shortName: String?) {

    constructor(project: Entity) : this(project.toIdString(), project.toXd<XdProject>().shortName)
}
