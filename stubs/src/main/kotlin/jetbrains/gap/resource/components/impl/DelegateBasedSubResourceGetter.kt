// Stand-in for the host application's sub-resource lookup (jetbrains.gap.resource.components.impl): a marker; the fields of the entity are its sub-resources.
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity

interface DelegateBasedSubResourceGetter<T : Entity>
