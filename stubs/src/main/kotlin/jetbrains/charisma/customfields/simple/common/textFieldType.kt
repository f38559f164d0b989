// Stand-in for the host application's text field type (jetbrains.charisma.customfields.simple.common).
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.CustomFieldType

val textFieldType = CustomFieldType("text")
