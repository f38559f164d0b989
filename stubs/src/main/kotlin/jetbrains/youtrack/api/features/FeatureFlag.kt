// Stand-in for the host application's feature flags (jetbrains.youtrack.api.features): a settable switch.
package jetbrains.youtrack.api.features

open class FeatureFlag {
    var isEnabled: Boolean = false
}
