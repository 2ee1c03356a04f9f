package com.mivelin.winnipegbuslive.api

import com.mivelin.winnipegbuslive.api.models.RoutesModel
import com.mivelin.winnipegbuslive.api.models.StopScheduleModel
import com.mivelin.winnipegbuslive.api.models.TripPlannerModel
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit endpoint declarations. The paths are relative, so each one resolves against the base
 * URL of the Retrofit instance that creates it.
 */
interface WinnipegTransit {

    /**
     * This returns a Call rather than a Single, so callers execute or enqueue it themselves.
     */
    interface RouteApi {
        /**
         * Get the routes for the given stop
         * @param stopNumber the stop number
         * @param usage the type of usage
         */
        @GET("routes.json")
        fun routes(@Query("stop") stopNumber: String, @Query("usage") usage: String, @Query("effective-on") effectiveOn: String) : Call<RoutesModel.RoutesContainer>
    }

    interface TripPlanerApi {
        /**
         * Plan a trip from the origin to the destination
         * @param origin the source to start the journey or number
         * @param destination the where to go, address, intersection, POI or stop number
         * @param usage the type of usage (short, long) response
         */
        @GET("trip-planner.json")
        fun tripPlanner(@Query("origin") origin: String, @Query("destination") destination: String, @Query("usage") usage: String = "short") : Single<TripPlannerModel.TripPlannerContainer>
    }

    /**
     * stopId fills the path segment, while stop is sent separately as a query parameter.
     */
    interface StopScheduleApi {
        /**
         * @param stopId the bus stop id
         * @param maxResultsPerRoute The maximum number of results per route
         * @param start a point in time to get the departure
         * @param usage the type of usage (short, long) response
         * @return Single<StopScheduleModel.StopScheduleContainer>
         */
        @GET("stops/{stopId}/schedule.json")
        fun schedule(@Path("stopId") stopId: String, @Query("max-results-per-route") maxResultsPerRoute : Int , @Query("start") start : String, @Query("stop") stop : String, @Query("usage") usage: String) : Single<StopScheduleModel.StopScheduleContainer>
    }

}
