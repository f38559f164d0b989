// Stand-in for the host application's usage statistics (jetbrains.youtrack.api.statistics); no job's result depends on it and nothing reads it, so it keeps nothing.
package jetbrains.youtrack.api.statistics

class StatisticsFeatureDescription(group: String, name: String)

class StatisticsService {
    fun incForInstance(feature: StatisticsFeatureDescription, count: Int) {}
}

val statisticsService = StatisticsService()
