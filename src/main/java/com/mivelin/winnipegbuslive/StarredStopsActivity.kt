/*
 * Shows the saved stops in a grid backed by a database cursor. The empty view is shown when there
 * are none. The database is opened in onResume and closed in onPause, so fillData is only called
 * while the activity is resumed. Each call to fillData queries all stops, swaps in a new adapter
 * and closes the old adapter's cursor. The menu offers Up navigation back to StopsActivity, and a
 * "remove all" that asks for confirmation, deletes every stop and reloads the grid.
 */
package com.mivelin.winnipegbuslive

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.GridView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mivelin.winnipegbuslive.adapters.StarredGridCursorAdapter
import com.mivelin.winnipegbuslive.db.SavedStopsDBAdapter
import com.mivelin.winnipegbuslive.utils.AnalyticsUtils

class StarredStopsActivity : AppCompatActivity() {
    private lateinit var starredStopsGrid: GridView
    private lateinit var dbHelper: SavedStopsDBAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starred_stops)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let {
            it.setTitle(R.string.saved_stops_title)
            it.setDisplayHomeAsUpEnabled(true)
        }

        val emptyView = findViewById<TextView>(R.id.no_starred_items)
        starredStopsGrid = findViewById(R.id.starredGrid)
        // The grid shows this text instead of its items whenever the adapter is empty.
        starredStopsGrid.emptyView = emptyView
        dbHelper = SavedStopsDBAdapter(this)
    }

    override fun onResume() {
        super.onResume()
        // Opened again on every resume, because onPause closes it. It must be open before fillData
        // queries it.
        dbHelper.open()
        fillData()
    }

    override fun onPause() {
        dbHelper.close()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.saved_stops, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent(this, StopsActivity::class.java)
                // CLEAR_TOP brings an existing StopsActivity to the front and removes the
                // activities above it. finish removes this screen as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
            R.id.menu_remove_all -> showRemoveAllStopsDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showRemoveAllStopsDialog() {
        val removeDialogBuilder = AlertDialog.Builder(this)
        removeDialogBuilder
            .setMessage("Remove all saved stops?")
            .setCancelable(true)
            .setPositiveButton("Remove all") { dialog: DialogInterface?, which: Int ->
                dbHelper.deleteAllStops()
                AnalyticsUtils.logEventRemovedAllSavedStops(this)
                // Reloads from the database so that the grid falls back to the empty view after
                // the delete.
                fillData()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun fillData() {
        val c = dbHelper.fetchAllStops()
        startManagingCursor(c)
        val cursorAdapter = StarredGridCursorAdapter(this, c, 0)
        // The replaced adapter's cursor is no longer managed, so it is closed here.
        (starredStopsGrid.adapter as? StarredGridCursorAdapter)?.cursor?.close()
        starredStopsGrid.adapter = cursorAdapter
        // From here the activity no longer manages this cursor. It stays open while the adapter
        // uses it and is closed by the next fillData call, through the line above.
        stopManagingCursor(c)
    }
}
