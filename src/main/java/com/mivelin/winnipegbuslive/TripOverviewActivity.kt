/*
 * Shows one planned trip as a vertical list of text rows. The trip plans and the chosen index
 * arrive as intent extras. The chosen trip's segments are flattened, in order, into a list of
 * segment models: stops, walks, rides, transfers, and the origin and destination ends. A second
 * pass turns each model into a TextView and appends it to the layout's container. The only state
 * carried between loop steps is the flag recording whether the previous segment was a ride.
 */
package com.mivelin.winnipegbuslive

import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mivelin.winnipegbuslive.api.models.TripPlannerModel
import com.mivelin.winnipegbuslive.databinding.ActivityTripOverviewBinding

class TripOverviewActivity : AppCompatActivity() {
    /**
     * Assigned at the start of onCreate; because it is lateinit, any read before that point
     * throws.
     */
    private lateinit var binding: ActivityTripOverviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTripOverviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The !! throws if the launching intent did not supply this extra, and the key strings
        // here must match the ones used by the caller.
        val trips = intent.getParcelableArrayListExtra<TripPlannerModel.TripPlan>("EXTRAS_TRIPS")!!
        // Falls back to -1 when the extra is absent; the value is then used as the list index.
        val tripNumber = intent.getIntExtra("EXTRAS_SELECTED_TRIP", -1)
        val trip = trips[tripNumber]
        val models = mutableListOf<TripOverviewSegmentModel>()
        // Set while the directly preceding segments are rides
        var isRouteChange = false
        // Segments are walked in trip order, so the models list, and therefore the rows on screen,
        // keep that order.
        for (segment in trip.segments) {
            when (segment.type) {
                "walk" -> {
                    // A walk can add up to five rows: origin, from-stop, the walk itself, to-stop,
                    // destination. For example, a first walk from the origin to a stop yields
                    // Start, Walk, Stop.
                    segment.from?.let { loc ->
                        loc.origin?.let {
                            models.add(TripOverviewSegmentModel.Start(segment.times, "Origin"))
                        }
                        loc.stop?.let {
                            models.add(TripOverviewSegmentModel.Stop(it))
                        }
                    }
                    models.add(TripOverviewSegmentModel.Walk(segment.times))
                    segment.to?.let { loc ->
                        loc.stop?.let {
                            models.add(TripOverviewSegmentModel.Stop(it))
                        }
                        loc.destination?.let {
                            models.add(TripOverviewSegmentModel.End(segment.times, "Destination"))
                        }
                    }
                    // Any non-ride segment resets the flag, so only back-to-back rides are marked.
                    isRouteChange = false
                }
                "ride" -> {
                    // A ride with no route adds no row and leaves the flag as it was. With two
                    // consecutive rides, the first gets false and the second gets true.
                    segment.route?.let { route ->
                        models.add(
                            TripOverviewSegmentModel.Ride(
                                route,
                                segment.variant,
                                segment.bus,
                                isRouteChange,
                                segment.times
                            )
                        )
                        isRouteChange = true
                    }
                }
                "transfer" -> {
                    // A transfer is bracketed by its from and to stops, when present, around a
                    // single Transfer row.
                    segment.from?.let { loc ->
                        loc.stop?.let {
                            models.add(TripOverviewSegmentModel.Stop(it))
                        }
                    }
                    models.add(TripOverviewSegmentModel.Transfer(segment.times))
                    segment.to?.let { loc ->
                        loc.stop?.let {
                            models.add(TripOverviewSegmentModel.Stop(it))
                        }
                    }
                    isRouteChange = false
                }
                else -> {
                    // The raw segment is kept so its fields can still be shown on screen.
                    models.add(TripOverviewSegmentModel.Unknown(segment))
                    isRouteChange = false
                }
            }
        }
        // Every model maps to exactly one TextView, and the views are added in the same order.
        // Endpoints, stops and unknown steps are bold; the rest use the normal weight, and all of
        // them get 25 pixels of bottom padding.
        models.map { model ->
            when (model) {
                is TripOverviewSegmentModel.Start -> TextView(this).apply {
                    setPadding(0, 0, 0, 25)
                    // Passing the current typeface keeps the font family and changes only the
                    // style.
                    setTypeface(typeface, Typeface.BOLD)
                    text = "${model.name}\n\t leave by ${model.times.start}"
                }
                is TripOverviewSegmentModel.End -> TextView(this).apply {
                    setPadding(0, 0, 0, 25)
                    setTypeface(typeface, Typeface.BOLD)
                    text = "${model.name}\n\t arrive by ${model.times.end}"
                }
                is TripOverviewSegmentModel.Stop -> TextView(this).apply {
                    setPadding(0, 0, 0, 25)
                    setTypeface(typeface, Typeface.BOLD)
                    text = "${model.stop.name}\n\t #${model.stop.key}"
                }
                is TripOverviewSegmentModel.Ride -> TextView(this).apply {
                    setPadding(0, 0, 0, 25)
                    // A ride with no variant or bus yet leaves that line out.
                    text = "Ride ${model.route.number}\n\t ${model.route.name}" +
                        (model.variant?.let { "\n\t via ${it.name}" } ?: "") +
                        (model.bus?.let { "\n\t Bus ${it.key}" } ?: "")
                }
                is TripOverviewSegmentModel.Transfer -> TextView(this).apply {
                    setPadding(0, 0, 0, 25)
                    // The total duration is shown as minutes.
                    text = "Walk and wait for ${model.times.durations.total} min"
                }
                is TripOverviewSegmentModel.Walk -> TextView(this).apply {
                    setPadding(0, 0, 0, 25)
                    text = "Walk for ${model.times.durations.total} min"
                }
                is TripOverviewSegmentModel.Unknown -> TextView(this).apply {
                    setPadding(0, 0, 0, 25)
                    setTypeface(typeface, Typeface.BOLD)
                    // Relies on the data class toString, which prints the wrapped segment's
                    // fields.
                    text = "Unknown step: $model"
                }
            }
        }.forEach { view ->
            binding.tripOverviewContainer.addView(view)
        }
    }

    /**
     * Being sealed lets the when in onCreate cover every subtype without an else branch. A new
     * subtype needs a matching branch there.
     */
    sealed class TripOverviewSegmentModel {
        data class Start(val times: TripPlannerModel.Times, val name: String) :
            TripOverviewSegmentModel()

        data class Unknown(val type: TripPlannerModel.Segment) : TripOverviewSegmentModel()

        data class Stop(val stop: TripPlannerModel.Stop) : TripOverviewSegmentModel()

        data class Ride(
            val route: TripPlannerModel.Route,
            val variant: TripPlannerModel.Variant?,
            val bus: TripPlannerModel.Bus?,
            val isRouteChange: Boolean,
            val times: TripPlannerModel.Times
        ) : TripOverviewSegmentModel()

        data class Transfer(val times: TripPlannerModel.Times) : TripOverviewSegmentModel()

        data class Walk(val times: TripPlannerModel.Times) : TripOverviewSegmentModel()

        data class End(val times: TripPlannerModel.Times, val name: String) :
            TripOverviewSegmentModel()
    }
}
