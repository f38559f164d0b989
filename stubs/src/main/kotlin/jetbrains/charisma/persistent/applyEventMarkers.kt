// Stand-in for the host application's event markers (jetbrains.charisma.persistent): the ids that mark silent and system changes.
package jetbrains.charisma.persistent

class ApplyEventMarker(val id: String)

val silentApplyEventMarker = ApplyEventMarker("silent")

val systemApplyEventMarker = ApplyEventMarker("system")
