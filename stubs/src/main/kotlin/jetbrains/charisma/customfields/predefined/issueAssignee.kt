// Stand-in for the host application's predefined Assignee field (jetbrains.charisma.customfields.predefined): the name of the prototype that holds an issue's assignee.
package jetbrains.charisma.customfields.predefined

class PredefinedField(val nonLocalizedFieldName: String)

val issueAssignee = PredefinedField("Assignee")
