/*
 * Renders a list of transit routes as small coloured square text badges inside a route group view.
 * For each route, the colours start at the regular-route defaults. The route's own badge colour
 * strings then override them when both strings are present. Fixed app colours override those again
 * when the badge class names match a known style. Express routes are split further by coverage,
 * and a null target or null route list adds nothing.
 */
package com.mivelin.winnipegbuslive.adapters

import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mivelin.winnipegbuslive.R
import com.mivelin.winnipegbuslive.api.models.RoutesModel
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.BADGE_STYLE_EXPRESS
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.BADGE_STYLE_FEEDER
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.BADGE_STYLE_PEAK_FEEDER
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.BADGE_STYLE_RAPID_TRANSIT
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.BADGE_STYLE_REGULAR
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.BADGE_STYLE_SPIRIT
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.COVERAGE_REGULAR
import com.mivelin.winnipegbuslive.api.models.RoutesModel.Companion.COVERAGE_SUPER_EXPRESS
import com.mivelin.winnipegbuslive.managers.RoutesManager
import com.mivelin.winnipegbuslive.widgets.AsyncRoutesGroup
import com.wefika.flowlayout.FlowLayout

/**
 * This formatter shows the buses as square badges
 * Use this format along AsyncRoutesGroup
 */
class MiniSquaresRoutesFormatter : RoutesManager.Formatter {


    /**
     * Badges are appended with addView and no existing children are removed here, so each call
     * adds one more badge per route.
     */
    override fun show(routes: List<RoutesModel.Route>?, target: AsyncRoutesGroup?, cacheSource: RoutesManager.CacheSource) {

        if (target != null) {
            val context = target.context

            val density = context.resources.displayMetrics.density
            // Sizes are in dp converted to pixels and truncated by toInt, e.g. density 1.5 gives a
            // 45 px square with a 9 px margin.
            val size = (30 * density).toInt()
            val margin = (6 * density).toInt()

            // A single LayoutParams instance is shared by every badge created in this call.
            val lp: FlowLayout.LayoutParams = FlowLayout.LayoutParams(size, size)
            // Only the right and bottom margins are set, which spaces the badges apart as the flow
            // layout wraps them into rows.
            lp.setMargins(0, 0, margin, margin)

            routes?.forEach { route ->

                val view = TextView(context)
                view.gravity = Gravity.CENTER
                view.layoutParams = lp

                val label = route.badgeLabel ?: ""
                // A missing coverage counts as regular, so only an explicit super express coverage
                // selects the super express colour.
                val coverage = route.coverage ?: COVERAGE_REGULAR
                var background = ContextCompat.getColor(context, R.color.route_regular)
                var foreground = ContextCompat.getColor(context, R.color.route_text_dark)

                //use color codes provided by Winnipeg Transit
                route.badgeStyle?.let {

                    // An override is attempted only when both colour strings are non-null. Each
                    // parse is guarded on its own, so an unparseable value keeps its earlier
                    // colour while the other can still change.
                    it.backgroundColor?.let { bgColor ->
                        it.color?.let { fgColor ->
                            try {
                                background = Color.parseColor(bgColor)
                            } catch (e: Exception) {
                            }
                            try {
                                foreground = Color.parseColor(fgColor)
                            } catch (e: Exception) {
                            }
                        }
                    }

                }

                //find bus type
                route.badgeStyle?.classNames?.className?.let {
                    // Matching is by substring and the first matching branch wins, so the branch
                    // order decides the result when several style names occur. When none match,
                    // the colours from the previous step stay.
                    if (it.contains(BADGE_STYLE_REGULAR))
                    {
                        background = ContextCompat.getColor(context, R.color.route_regular)
                        foreground = ContextCompat.getColor(context, R.color.route_text_dark)
                    } else if (it.contains(BADGE_STYLE_EXPRESS)) {

                        if (coverage == COVERAGE_SUPER_EXPRESS)
                        {
                            background = ContextCompat.getColor(context, R.color.route_super_express)
                            foreground = ContextCompat.getColor(context, R.color.route_text_dark)
                        } else {
                            background = ContextCompat.getColor(context, R.color.route_express)
                            foreground = ContextCompat.getColor(context, R.color.route_text_dark)
                        }

                    } else if (it.contains(BADGE_STYLE_SPIRIT)) {
                        background = ContextCompat.getColor(context, R.color.route_spirit)
                        foreground = ContextCompat.getColor(context, R.color.route_text_light)
                    } else if (it.contains(BADGE_STYLE_RAPID_TRANSIT)) {
                        background = ContextCompat.getColor(context, R.color.route_rapid)
                        foreground = ContextCompat.getColor(context, R.color.route_text_light)
                    } else if (it.contains(BADGE_STYLE_FEEDER)) {
                        background = ContextCompat.getColor(context, R.color.route_feeder)
                        foreground = ContextCompat.getColor(context, R.color.route_text_dark)
                    } else if (it.contains(BADGE_STYLE_PEAK_FEEDER)) {
                        background = ContextCompat.getColor(context, R.color.route_peak_feeder)
                        foreground = ContextCompat.getColor(context, R.color.route_text_light)
                    }
                }


                // Only the first three characters are shown, e.g. a label of "BLUE" displays as
                // "BLU", and a null label gives an empty badge.
                view.text = label.take(3)
                view.setBackgroundColor(background)
                view.setTextColor(foreground)

                target.addView(view)
            }
        }
    }
}
