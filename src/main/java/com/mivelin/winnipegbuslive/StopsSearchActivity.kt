/*
 * Lets the user search for transit stops by text, fetches matches from the transit API on a
 * background task, and lists up to ten of them; tapping a row opens its schedule. find() trims the
 * input, rejects empty or repeated queries with a shake and a toast, briefly disables the button,
 * and starts GetStopsXMLTask. The task shows a progress dialog and builds a request from the
 * query, the current Winnipeg time and the screen orientation. It parses the XML reply into the
 * shared stops list, and onPostExecute turns that list, or the task's error flags, into list rows,
 * the empty-result view or a toast. lastQuery is shared by find() and the task: it is set when a
 * search starts and cleared after a failure so the same query can be retried.
 */
package com.mivelin.winnipegbuslive

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.mivelin.winnipegbuslive.adapters.StopsItemAdapter
import com.mivelin.winnipegbuslive.api.WinnipegTransitApi
import com.mivelin.winnipegbuslive.helpers.AppInfo
import com.mivelin.winnipegbuslive.providers.OkHttpProvider
import com.mivelin.winnipegbuslive.tools.MyLog
import com.mivelin.winnipegbuslive.utils.AnalyticsUtils
import com.mivelin.winnipegbuslive.utils.DebouncingOnItemClickListener
import com.mivelin.winnipegbuslive.utils.OkHttpUtils
import com.mivelin.winnipegbuslive.xml.StopData
import com.mivelin.winnipegbuslive.xml.StopsHandler

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import javax.xml.parsers.SAXParserFactory

import okhttp3.CacheControl
import okhttp3.Request

import org.xml.sax.InputSource

class StopsSearchActivity : AppCompatActivity() {

    /**
     * Set to this activity in onCreate; the click listener, find() and the adapter dereference it,
     * so none of them may run before onCreate.
     */
    private var mActivity: Activity? = null

    /**
     * Replaced as a whole by each successful parse; the adapter shows its first entries in the
     * same order, so a row position is also an index into this list.
     */
    private var stops: MutableList<StopData?> = ArrayList()
    private var stopsAdapter: StopsItemAdapter? = null
    private var query = ""
    /**
     * find() refuses a search whose trimmed text equals this value; onPostExecute resets it to
     * empty after a failed search.
     */
    private var lastQuery = "rammy"

    private lateinit var findBtn: Button
    private lateinit var findText: EditText
    private lateinit var dialog: ProgressDialog
    private var noResult: LinearLayout? = null
    private lateinit var stopList: ListView
    private var currLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stops_search)

        mActivity = this

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setTitle(R.string.search_title)
            setDisplayHomeAsUpEnabled(true)
        }

        stopList = findViewById(R.id.foundStopsList)
        // The tapped stop is taken from stops by row position and passed as a Parcelable extra to
        // StopScheduleActivity.
        stopList.onItemClickListener = object : DebouncingOnItemClickListener() {
            override fun doClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val intent = Intent(mActivity, StopScheduleActivity::class.java).apply {
                    putExtra("stop", stops[position] as Parcelable)
                }
                startActivity(intent)
                MyLog.i("Winnipeg Bus", "Stop item #$id clicked.")
            }
        }
        stopList.isTextFilterEnabled = true

        findBtn = findViewById(R.id.findStopsBtn)
        findBtn.setOnClickListener {
            find()
        }

        findText = findViewById(R.id.findStopQueryText)
        findText.requestFocus()
        // Any editor action without Shift runs find() and consumes the event, including actions
        // with no key event such as the soft keyboard's action button. Shift+Enter returns false,
        // so the default handling runs.
        findText.setOnEditorActionListener { v, actionId, event ->
            if (event == null || !event.isShiftPressed) {
                find()
                return@setOnEditorActionListener true
            }
            false
        }

        // One dialog is shared by every search task: onPreExecute shows it, and onPostExecute or
        // onCancelled dismisses it.
        dialog = ProgressDialog(this).apply {
            setMessage("Finding stops...")
        }

        // Starts hidden and is shown only when a search succeeds with zero stops.
        noResult = findViewById(R.id.noResultsLL)
        noResult!!.visibility = View.GONE
    }

    /**
     * The raw text goes to analytics before trimming. The trim drops spaces and control
     * characters, so "  portage\n" becomes "portage". An empty result after a failure equals the
     * cleared lastQuery, so it shows "Enter a different query." rather than "Enter search query."
     */
    private fun find() {
        query = findText.text.toString()
        AnalyticsUtils.logEventSearch(this, query)
        query = query.trim { it <= ' ' }
        if (query.isNotEmpty() && query != lastQuery) {
            try {
                lastQuery = query
                findBtn.isEnabled = false
                // Re-enabled after 1500 ms whether or not the search has finished.
                window.decorView.postDelayed( { findBtn.isEnabled = true }, 1500)
            } catch (ignore: Exception) {
                MyLog.e("Winnipeg Bus", "Analytics error. onItemClick()")
            }

            // The keyboard is hidden only after the task has been started.
            GetStopsXMLTask(mActivity!!).execute(query)
            val mgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mgr.hideSoftInputFromWindow(findText.windowToken, 0)
        } else if (query == lastQuery) {
            val shakeAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.shake)
            findViewById<View>(R.id.findStopQueryText).startAnimation(shakeAnim)
            Toast.makeText(mActivity, "Enter a different query.", Toast.LENGTH_SHORT).show()
        } else {
            val shakeAnim: Animation = AnimationUtils.loadAnimation(this, R.anim.shake)
            findViewById<View>(R.id.findStopQueryText).startAnimation(shakeAnim)
            Toast.makeText(mActivity, "Enter search query.", Toast.LENGTH_SHORT).show()
        }
    }

    //---------------------------------
    // OptionsMenu -
    //---------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // CLEAR_TOP removes activities above an existing StopsActivity in the task; this
                // screen then finishes itself.
                val intent = Intent(this, StopsActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                or Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }
                startActivity(intent)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    //=======================================
    // GetStopsXMLTask
    //=======================================
    private inner class GetStopsXMLTask(private var context: Context) : AsyncTask<String, Void, Void>() {

        /**
         * Each task instance has its own flags. The offline check at failure time picks which flag
         * is set, and that choice decides the toast text.
         */
        private var isAPIConnectionError = false
        private var isNoConnectionError = false

        private val TAG_STOPS_QUERY = "okhttp-tag-stops-query"

        /**
         * Caps the rows shown: if 25 stops are parsed, only the first 10 appear.
         */
        private val NUM_RESULTS = 10

        override fun onPreExecute() {
            // The text changes to "Searching..." only when the dialog is not already up, so a
            // dialog still showing from another task keeps its text.
            if (!dialog.isShowing) dialog.setMessage("Searching...")
            dialog.show()
        }

        override fun doInBackground(vararg arg: String?): Void? {
            try {
                // A random suffix tells concurrent runs apart in logs and thread dumps.
                Thread.currentThread().name = "GetStopXMLTask: ${Math.random()}"
                val okHttpClient = OkHttpProvider.get()

                // Form encoding turns spaces into '+', so "main st" becomes "main+st". Only the
                // first argument is used.
                val encoded = URLEncoder.encode(arg[0], "UTF-8")

                // Local Winnipeg wall-clock time with no offset; 2 pm local is sent as "T14:00:00"
                // after the date part.
                val effectiveDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CANADA)
                    .apply {
                        timeZone = TimeZone.getTimeZone("America/Winnipeg")
                    }
                    .format(Date())

                // Landscape counts as a tablet and asks for usage=long; portrait asks for short.
                val isTablet = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

                val url =
                "${WinnipegTransitApi.baseUrl()}stops:$encoded" +
                "?usage=${if (isTablet) "long" else "short"}" +
                "&effective-on=$effectiveDate" +
                "&api-key=YOUR_API_KEY"

                // A malformed string throws URISyntaxException here, which the generic catch turns
                // into an error flag.
                val uri = URI(url)

                // FORCE_NETWORK bypasses OkHttp's cache so each search reaches the server. The tag
                // is what cancelCallWithTag matches.
                val request = Request.Builder()
                    .url(uri.toString())
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .tag(TAG_STOPS_QUERY)
                    .build()

                // Cancels any request still running under this tag first, so only the newest
                // search reaches the network; the cancelled call throws IOException in its own
                // task, which reports it below like any failed request.
                OkHttpUtils.cancelCallWithTag(okHttpClient, TAG_STOPS_QUERY)

                // The response is closed once read, or on any failure, so its connection is freed.
                okHttpClient.newCall(request).execute().use { response ->
                    val body = response.body ?: return null
                    val inputStream: InputStream = body.byteStream()

                    // Namespace awareness makes the reader pass namespace URIs and local names to
                    // the handler separately.
                    val saxParser = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser()
                    val xr = saxParser.xmlReader

                    val handler = StopsHandler()
                    xr.contentHandler = handler
                    // Blocks until the stream is read; SAX parse errors reach the generic catch
                    // below.
                    xr.parse(InputSource(inputStream))

                    // Replaces the shared list from the worker thread; onPostExecute reads it on
                    // the main thread. On any failure above, stops keeps its earlier contents,
                    // which onPostExecute then clears from the screen.
                    stops = handler.getStops()
                }
            } catch (e: IOException) {
                // Cancellation by a newer search lands here as well and is reported the same way.
                if (AppInfo.isOnline(context))
                    isAPIConnectionError = true
                else
                    isNoConnectionError = true
                MyLog.e("WinnipegBus", "Stop Query Request Cancelled", e)
            } catch (e: Exception) {
                if (AppInfo.isOnline(context))
                    isAPIConnectionError = true
                else
                    isNoConnectionError = true
                MyLog.e("Winnipeg Bus", "Stop Query Error GetStopsXMLTask.doInBackground()", e)
            }
            return null
        }

        /**
         * Runs on the main thread after doInBackground. Error flags take priority over the list,
         * and an empty list shows the no-results view.
         */
        override fun onPostExecute(aVoid: Void?) {
            try {
                if (isAPIConnectionError || isNoConnectionError) {
                    // None of the previous results stay on screen, and the same query may be
                    // tried again.
                    lastQuery = ""
                    stopsAdapter?.clear()
                    Toast.makeText(context, if (isNoConnectionError) "No connection." else "Search failed.",
                        Toast.LENGTH_SHORT).show()
                } else if (stops.size > 0) {
                    // A copy is made only when trimming is needed; with 10 or fewer stops, the
                    // adapter gets the same list object as stops.
                    var limitedStops: MutableList<StopData?> = ArrayList()
                    if (stops.size > NUM_RESULTS) {
                        for (i in 0 until NUM_RESULTS)
                            limitedStops.add(stops[i])
                    } else {
                        limitedStops = stops
                    }
                    noResult!!.visibility = View.GONE

                    // The location comes from the launching intent and stays null if that extra is
                    // absent.
                    if (intent.hasExtra("currLocation")) {
                        currLocation = intent.getParcelableExtra("currLocation")
                    }

                    stopsAdapter = StopsItemAdapter(mActivity!!, R.layout.list_item_stop, limitedStops, currLocation)
                    stopList.adapter = stopsAdapter
                    stopsAdapter!!.notifyDataSetChanged()
                } else {
                    // Earlier rows are cleared so they don't sit under the empty-result view.
                    noResult!!.visibility = View.VISIBLE
                    if (stopsAdapter != null) {
                        stopsAdapter!!.clear()
                        stopsAdapter!!.notifyDataSetChanged()
                    }
                }
                // Logs the full parsed count from before the ten-row cap, e.g. 25, not 10.
                AnalyticsUtils.logEventSearchResults(this@StopsSearchActivity, query, stops.size)
            } catch (e: Exception) {
                if (AppInfo.isOnline(context))
                    isAPIConnectionError = true
                else
                    isNoConnectionError = true
                MyLog.e("Winnipeg Bus", "Stop Query Error GetStopsXMLTask.onPostExecute()", e)
            }

            // This runs after the try/catch, so every path through onPostExecute dismisses the
            // dialog.
            if (dialog.isShowing) dialog.dismiss()
        }

        /**
         * AsyncTask calls this instead of onPostExecute when the task is cancelled, so the dialog
         * must be dismissed here too.
         */
        override fun onCancelled() {
            super.onCancelled()
            if (dialog.isShowing) dialog.dismiss()
            MyLog.i("Winnipeg Bus", "GetStopsXMLTask.onCancelled()")
        }
    }
}
