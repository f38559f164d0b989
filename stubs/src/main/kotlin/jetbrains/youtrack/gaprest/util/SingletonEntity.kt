// Stand-in for the host application's REST singleton entity (jetbrains.youtrack.gaprest.util): an entity with no store entity behind it; its fields live on the instance or their delegates.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity

open class SingletonEntity : Entity()
