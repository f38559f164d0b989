// Stand-in for the host application's event recovery refactoring (jetbrains.youtrack.event.refactoring.reusable): tells whether recorded events were rebuilt at this start; the host sets it.
package jetbrains.youtrack.event.refactoring.reusable

class EventRecoveryInit {
    @Volatile
    var wasRecovered: Boolean = false
}
