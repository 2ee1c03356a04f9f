/*
 * Holds route data that Moshi decodes from JSON, with hyphenated keys mapped through @Json, and
 * that Android passes between components as Parcelables. RoutesContainer writes a count and then
 * each Route. A Route writes two strings, then an int flag, then its BadgeStyle only when the flag
 * is 1. BadgeStyle writes a flag before its ClassNames and then three strings. Each Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, or every later
 * field is misread. RouteComparator orders routes by badge label.
 */
package com.mivelin.winnipegbuslive.api.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.squareup.moshi.Json

@Suppress("unused")
abstract class RoutesModel {
    /**
     * String values the coverage and badge style fields may carry; "regular" is shared by both,
     * and badge styles use hyphens where coverage values use spaces.
     */
    companion object {
        val COVERAGE_REGULAR = "regular"
        private val COVERAGE_EXPRESS = "express"
        val COVERAGE_SUPER_EXPRESS = "super express"
        private val COVERAGE_RAPID_TRANSIT = "rapid transit"
        val BADGE_STYLE_REGULAR = "regular"
        val BADGE_STYLE_EXPRESS = "express"
        val BADGE_STYLE_SPIRIT = "spirit"
        val BADGE_STYLE_RAPID_TRANSIT = "rapid-transit"
        val BADGE_STYLE_FEEDER = "feeder"
        val BADGE_STYLE_PEAK_FEEDER = "peak-feeder"
    }

    @Keep
    data class RoutesContainer(
        var routes: List<Route>
    ) : Parcelable {
        /**
         * Reads the count written first by writeToParcel, then builds that many Routes one after
         * another from the same parcel; a count of zero gives an empty list.
         */
        constructor(parcel: Parcel) : this(
            MutableList(parcel.readInt()) { Route.createFromParcel(parcel) }
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(routes.size)
            routes.forEach { it.writeToParcel(parcel, flags) }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<RoutesContainer> {
            override fun createFromParcel(parcel: Parcel): RoutesContainer {
                return RoutesContainer(parcel)
            }

            override fun newArray(size: Int): Array<RoutesContainer?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Keep
    data class Route(
        var coverage: String?,
        @field:Json(name = "badge-label") var badgeLabel: String?,
        @field:Json(name = "badge-style") var badgeStyle: BadgeStyle?
    ) : Parcelable {
        /**
         * readString gives back null wherever writeString was given null, so a missing coverage or
         * label round-trips as null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            // A leading int flags whether the style is present
            if (parcel.readInt() == 0) null else BadgeStyle.createFromParcel(parcel)
        )

        /**
         * The order must mirror the Parcel constructor: coverage, badgeLabel, the presence flag,
         * then the style's own fields.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(coverage)
            parcel.writeString(badgeLabel)
            // Copied to a local because badgeStyle is a var, so Kotlin will not smart-cast the
            // property itself to non-null.
            val style = badgeStyle
            if (style == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                style.writeToParcel(parcel, flags)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Route> {
            override fun createFromParcel(parcel: Parcel): Route {
                return Route(parcel)
            }

            override fun newArray(size: Int): Array<Route?> {
                return arrayOfNulls(size)
            }
        }
    }

    class RouteComparator : java.util.Comparator<RoutesModel.Route> {
        /**
         * Ranks decide first; within a rank, two numeric labels compare by value, e.g. "137"
         * before "160", both rank 6, and "11" (rank 4) always precedes "160". Two labels of the
         * same rank that are not both numbers fall back to plain string order.
         */
        override fun compare(lhs: RoutesModel.Route, rhs: RoutesModel.Route): Int {
            val lLabel = lhs.badgeLabel ?: ""
            val rLabel = rhs.badgeLabel ?: ""

            val lRank = routeRank(lLabel)
            val rRank = routeRank(rLabel)
            if (lRank != rRank) return lRank - rRank

            val lNum = lLabel.toIntOrNull()
            val rNum = rLabel.toIntOrNull()
            return when {
                lNum != null && rNum != null -> lNum - rNum
                (lNum != null) != (rNum != null) -> if (lNum != null) 1 else -1
                else -> lLabel.compareTo(rLabel)
            }
        }

        // Lower rank sorts first; blank and unrecognised labels go last
        private fun routeRank(label: String): Int {
            if (label.isBlank()) return 8
            // Upper-casing lets "blue" or "fx1" match the same rules as "BLUE" or "FX1".
            val normalized = label.uppercase()
            return when {
                normalized == "B" || normalized == "BLUE" -> 0
                // FX must be tested before F, because every FX label also starts with F and would
                // otherwise land in rank 2.
                normalized.startsWith("FX") -> 1
                normalized.startsWith("F") -> 2
                normalized.startsWith("D") -> 3
                // Numeric labels split into four bands: below 90 is rank 4, 100 to 199 is rank 6,
                // 690 and up is rank 7, and the rest (90 to 99, 200 to 689) is rank 5. For
                // example, "95" gives 5, "150" gives 6 and "700" gives 7.
                normalized.toIntOrNull()?.let { it < 90 } == true -> 4
                normalized.toIntOrNull()?.let { it in 100..199 } == true -> 6
                normalized.toIntOrNull()?.let { it >= 690 } == true -> 7
                normalized.toIntOrNull() != null -> 5
                else -> 8
            }
        }
    }

    @Keep
    data class BadgeStyle(
        @field:Json(name = "class-names") var classNames: ClassNames?,
        @field:Json(name = "background-color") var backgroundColor: String?,
        @field:Json(name = "border-color") var borderColor: String?,
        var color: String?
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            // A leading int flags whether the class names are present
            if (parcel.readInt() == 0) null else ClassNames.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        /**
         * The flag for classNames comes before the three colour strings, matching the read order
         * in the Parcel constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            val names = classNames
            if (names == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                names.writeToParcel(parcel, flags)
            }
            parcel.writeString(backgroundColor)
            parcel.writeString(borderColor)
            parcel.writeString(color)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<BadgeStyle> {
            override fun createFromParcel(parcel: Parcel): BadgeStyle {
                return BadgeStyle(parcel)
            }

            override fun newArray(size: Int): Array<BadgeStyle?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Keep
    data class ClassNames(
        @field:Json(name = "class-name") var className: List<String>?
    ) : Parcelable {
        /**
         * createStringArrayList returns null when writeStringList was given a null list, so a null
         * className round-trips as null.
         */
        constructor(parcel: Parcel) : this(parcel.createStringArrayList())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(className)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ClassNames> {
            override fun createFromParcel(parcel: Parcel): ClassNames {
                return ClassNames(parcel)
            }

            override fun newArray(size: Int): Array<ClassNames?> {
                return arrayOfNulls(size)
            }
        }
    }
}
