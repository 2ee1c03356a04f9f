package com.mivelin.winnipegbuslive.api.models

import androidx.annotation.Keep
import com.squareup.moshi.Json

/**
 * The parts of the stop schedule answer that StopScheduleActivity reads. Times stay the API's
 * strings ("yyyy-MM-dd'T'HH:mm:ss", Winnipeg time), as do the "true"/"false" flags.
 */
object StopScheduleModel {

    @Keep
    data class StopScheduleContainer(
        @field:Json(name = "stop-schedule") val stopSchedule: StopSchedule,
        @field:Json(name = "query-time") val queryTime: String
    )

    @Keep
    data class StopSchedule(
        @field:Json(name = "route-schedules") val routeSchedules: List<RouteSchedule>
    )

    @Keep
    data class RouteSchedule(
        val route: Route?,
        @field:Json(name = "scheduled-stops") val scheduledStops: List<ScheduledStop>
    )

    @Keep
    data class Route(
        @field:Json(name = "badge-label") val badgeLabel: String?
    )

    @Keep
    data class ScheduledStop(
        val cancelled: String?,
        val variant: Variant?,
        val bus: Bus?,
        val times: Times
    )

    @Keep
    data class Variant(
        val name: String?
    )

    @Keep
    data class Bus(
        val wifi: String?
    )

    /**
     * The arrival may be missing (at a route's first stop); the departure is always there.
     */
    @Keep
    data class Times(
        val arrival: Time?,
        val departure: Time
    )

    @Keep
    data class Time(
        val scheduled: String,
        val estimated: String
    )
}
