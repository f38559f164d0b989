// Stand-in for the host application's usage statistics (jetbrains.youtrack.api.statistics); no job's result depends on it, so it only counts.
package jetbrains.youtrack.api.statistics

import java.util.concurrent.ConcurrentHashMap

data class StatisticsFeatureDescription(val group: String, val name: String)

class StatisticsService {
    val counters = ConcurrentHashMap<StatisticsFeatureDescription, Long>()

    fun incForInstance(feature: StatisticsFeatureDescription, count: Int) {
        counters.merge(feature, count.toLong(), Long::plus)
    }
}

val statisticsService = StatisticsService()
