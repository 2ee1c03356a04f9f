/*
 * Holds the data classes that Moshi fills from trip-planner JSON, and lets them be written to and
 * rebuilt from an Android Parcel. The root is TripPlannerContainer, which holds TripPlans. Each
 * TripPlan carries Times and a list of Segments, and Segments reference From/To, Route, Variant
 * and Bus. Locations nest from OriginOrDestination to Point, then Centre, then Geographic. Each
 * writeToParcel writes its fields in a fixed order, and the matching Parcel constructor must read
 * them back in exactly that order. Nested objects are written inline through their own
 * writeToParcel, with no class name, so the reader must already know which type comes next;
 * nullable fields are preceded by an int flag, 0 for null and 1 for present.
 */
package com.mivelin.winnipegbuslive.api.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json
import java.util.Date

object TripPlannerModel {

    @Keep
    data class Bus(
        val key: Int,
        @field:Json(name = "bike-rack") val bikeRack: String,
        val wifi: String
    ) : Parcelable {
        /**
         * Reads key, bikeRack, wifi in the order writeToParcel writes them. The !! only fails if
         * the parcel holds a null string where this class always writes one.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(key)
            parcel.writeString(bikeRack)
            parcel.writeString(wifi)
        }

        override fun describeContents() = 0

        /**
         * Naming the companion CREATOR makes it the static CREATOR field that Android looks up.
         * newArray returns an all-null array for the framework to fill.
         */
        companion object CREATOR : Parcelable.Creator<Bus> {
            override fun createFromParcel(parcel: Parcel) = Bus(parcel)

            override fun newArray(size: Int): Array<Bus?> = arrayOfNulls(size)
        }
    }

    @Keep
    data class Centre(
        val geographic: TripPlannerModel.Geographic
    ) : Parcelable {
        /**
         * Centre writes nothing of its own, so its bytes in the parcel are exactly a Geographic's,
         * and reading starts right at the current position.
         */
        constructor(parcel: Parcel) : this(
            TripPlannerModel.Geographic.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            geographic.writeToParcel(parcel, flags)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Centre> {
            override fun createFromParcel(parcel: Parcel) = Centre(parcel)

            override fun newArray(size: Int): Array<Centre?> = arrayOfNulls(size)
        }
    }

    /**
     * Only total is required; walking, waiting and riding may be absent from the JSON and stay
     * null.
     */
    @Keep
    data class Durations(
        val total: Int,
        val walking: Int?,
        val waiting: Int?,
        val riding: Int?
    ) : Parcelable {
        /**
         * Kotlin evaluates arguments left to right, so each flag is read immediately before the
         * value it guards. For example, walking=5, waiting=null, riding=12 is written as total, 1,
         * 5, 0, 1, 12. The 0 yields null without consuming a value, so the next read is the 1 that
         * precedes 12.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(total)
            // In the else branch, walking is smart-cast to Int because it is a val.
            if (walking == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(walking)
            }
            if (waiting == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(waiting)
            }
            if (riding == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(riding)
            }
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Durations> {
            override fun createFromParcel(parcel: Parcel) = Durations(parcel)

            override fun newArray(size: Int): Array<Durations?> = arrayOfNulls(size)
        }
    }

    /**
     * Either end may be an origin point or a stop; both are nullable, and nothing here requires
     * exactly one of them to be set.
     */
    @Keep
    data class From(
        val origin: TripPlannerModel.OriginOrDestination?,
        val stop: TripPlannerModel.Stop?
    ) : Parcelable {
        /**
         * Each flag is read before its object; a nonzero flag delegates to the nested type's
         * CREATOR, which continues at the same parcel position.
         */
        constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null
            else OriginOrDestination.createFromParcel(parcel),
            if (parcel.readInt() == 0) null
            else Stop.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (origin == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                origin.writeToParcel(parcel, flags)
            }
            if (stop == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                stop.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<From> {
            override fun createFromParcel(parcel: Parcel) = From(parcel)

            override fun newArray(size: Int): Array<From?> = arrayOfNulls(size)
        }
    }

    /**
     * Coordinates stay as the strings received; nothing here parses them or checks their range.
     */
    @Keep
    data class Geographic(
        val latitude: String,
        val longitude: String
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(latitude)
            parcel.writeString(longitude)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Geographic> {
            override fun createFromParcel(parcel: Parcel) = Geographic(parcel)

            override fun newArray(size: Int): Array<Geographic?> = arrayOfNulls(size)
        }
    }

    /**
     * This wrapper, Point and Centre add no fields beyond the nested object, so each serialises as
     * a straight pass-through down to Geographic.
     */
    @Keep
    data class OriginOrDestination(
        val point: TripPlannerModel.Point
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            TripPlannerModel.Point.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            point.writeToParcel(parcel, flags)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<OriginOrDestination> {
            override fun createFromParcel(parcel: Parcel) = OriginOrDestination(parcel)

            override fun newArray(size: Int): Array<OriginOrDestination?> = arrayOfNulls(size)
        }
    }

    @Keep
    data class Point(
        val centre: TripPlannerModel.Centre
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            TripPlannerModel.Centre.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            centre.writeToParcel(parcel, flags)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Point> {
            override fun createFromParcel(parcel: Parcel) = Point(parcel)

            override fun newArray(size: Int): Array<Point?> = arrayOfNulls(size)
        }
    }

    /**
     * key and number are read as ints and the three text fields as strings, all required in both
     * the JSON and the parcel.
     */
    @Keep
    data class Route(
        val key: Int,
        val number: Int,
        val name: String,
        @field:Json(name = "customer-type") val customerType: String,
        val coverage: String
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(key)
            parcel.writeInt(number)
            parcel.writeString(name)
            parcel.writeString(customerType)
            parcel.writeString(coverage)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Route> {
            override fun createFromParcel(parcel: Parcel) = Route(parcel)

            override fun newArray(size: Int): Array<Route?> = arrayOfNulls(size)
        }
    }

    /**
     * Only type and times are required; from, to, route, variant and bus are each null when the
     * JSON omits them.
     */
    @Keep
    data class Segment(
        val type: String,
        val times: Times,
        val from: From?,
        val to: To?,
        val route: Route?,
        val variant: Variant?,
        val bus: Bus?,
    ) : Parcelable {
        /**
         * The read order is type, then times, then five flagged optionals: from, to, route,
         * variant, bus. Swapping any two in only one of these two methods shifts every later read
         * and corrupts the rest of the parcel.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            Times.createFromParcel(parcel),
            if (parcel.readInt() == 0) null
            else From.createFromParcel(parcel),
            if (parcel.readInt() == 0) null
            else To.createFromParcel(parcel),
            if (parcel.readInt() == 0) null
            else Route.createFromParcel(parcel),
            if (parcel.readInt() == 0) null
            else Variant.createFromParcel(parcel),
            if (parcel.readInt() == 0) null
            else Bus.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            // times has no null flag because it is non-null; its bytes follow the type string
            // directly.
            times.writeToParcel(parcel, flags)
            if (from == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                from.writeToParcel(parcel, flags)
            }
            if (to == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                to.writeToParcel(parcel, flags)
            }
            if (route == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                route.writeToParcel(parcel, flags)
            }
            if (variant == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                variant.writeToParcel(parcel, flags)
            }
            if (bus == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                bus.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Segment> {
            override fun createFromParcel(parcel: Parcel) = Segment(parcel)

            override fun newArray(size: Int): Array<Segment?> = arrayOfNulls(size)
        }
    }

    /**
     * A Stop embeds its own Centre, written after key and name.
     */
    @Keep
    data class Stop(
        val key: Int,
        val name: String,
        val centre: TripPlannerModel.Centre
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!,
            TripPlannerModel.Centre.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(key)
            parcel.writeString(name)
            centre.writeToParcel(parcel, flags)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Stop> {
            override fun createFromParcel(parcel: Parcel) = Stop(parcel)

            override fun newArray(size: Int): Array<Stop?> = arrayOfNulls(size)
        }
    }

    /**
     * start and end are java.util.Date values, carried through the parcel with Java serialization
     * rather than as primitive fields.
     */
    @Keep
    data class Times(
        val start: Date,
        val end: Date,
        val durations: TripPlannerModel.Durations
    ) : Parcelable {
        /**
         * readSerializable returns an Object, so the cast to Date is needed. durations follows
         * both dates because they are written before it.
         */
        constructor(parcel: Parcel) : this(
            parcel.readSerializable() as Date,
            parcel.readSerializable() as Date,
            TripPlannerModel.Durations.CREATOR.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeSerializable(start)
            parcel.writeSerializable(end)
            durations.writeToParcel(parcel, flags)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Times> {
            override fun createFromParcel(parcel: Parcel) = Times(parcel)

            override fun newArray(size: Int): Array<Times?> = arrayOfNulls(size)
        }
    }

    @Keep
    data class To(
        val destination: OriginOrDestination?,
        val stop: Stop?
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            if (parcel.readInt() == 0) null
            else OriginOrDestination.createFromParcel(parcel),
            if (parcel.readInt() == 0) null
            else Stop.createFromParcel(parcel)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (destination == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                destination.writeToParcel(parcel, flags)
            }
            if (stop == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                stop.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<To> {
            override fun createFromParcel(parcel: Parcel) = To(parcel)

            override fun newArray(size: Int): Array<To?> = arrayOfNulls(size)
        }
    }

    /**
     * A plan holds its overall Times and an ordered list of segments.
     */
    @Keep
    data class TripPlan(
        val number: Int,
        val times: Times,
        val segments: List<TripPlannerModel.Segment>
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            Times.createFromParcel(parcel),
            MutableList(parcel.readInt()) {
                Segment.createFromParcel(parcel)
            }
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(number)
            times.writeToParcel(parcel, flags)
            // The size must be written before the elements so the constructor knows how many
            // Segments to read.
            parcel.writeInt(segments.size)
            segments.forEach { it.writeToParcel(parcel, flags) }
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<TripPlan> {
            override fun createFromParcel(parcel: Parcel) = TripPlan(parcel)

            override fun newArray(size: Int): Array<TripPlan?> = arrayOfNulls(size)
        }
    }

    /**
     * The top-level result: a list of plans plus the time of the query.
     */
    @Keep
    data class TripPlannerContainer(
        val plans: List<TripPlannerModel.TripPlan>,
        @field:Json(name = "query-time") val queryTime: Date
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            MutableList(parcel.readInt()) {
                TripPlan.createFromParcel(parcel)
            },
            parcel.readSerializable() as Date
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(plans.size)
            plans.forEach { it.writeToParcel(parcel, flags) }
            // Written last; moving it before the list would require the same change in the
            // constructor.
            parcel.writeSerializable(queryTime)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<TripPlannerContainer> {
            override fun createFromParcel(parcel: Parcel) = TripPlannerContainer(parcel)

            override fun newArray(size: Int): Array<TripPlannerContainer?> = arrayOfNulls(size)
        }
    }

    /**
     * Unlike the int keys of Bus, Route and Stop, this key is a String, so it is written with
     * writeString.
     */
    @Keep
    data class Variant(
        val key: String,
        val name: String
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(key)
            parcel.writeString(name)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Variant> {
            override fun createFromParcel(parcel: Parcel) = Variant(parcel)

            override fun newArray(size: Int): Array<Variant?> = arrayOfNulls(size)
        }
    }
}
