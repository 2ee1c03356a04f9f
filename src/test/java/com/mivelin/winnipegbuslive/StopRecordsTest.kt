/*
 * Parses stops XML with StopsHandler through a namespace-aware SAX reader and compares each stop's
 * parcelled strings, so a single assertion covers both the parsing and StopData's parcel format. A
 * second test drives SavedStopsDBAdapter through inserts, lookups and deletes, and checks the
 * return values that mark a refused or empty operation.
 */
package com.mivelin.winnipegbuslive

import android.os.Parcel
import com.mivelin.winnipegbuslive.db.SavedStopsDBAdapter
import com.mivelin.winnipegbuslive.xml.StopData
import com.mivelin.winnipegbuslive.xml.StopsHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

/** How a stop is read from the API's XML, carried in an intent, and kept in SQLite. */
@RunWith(RobolectricTestRunner::class)
class StopRecordsTest {

    /** The 17 fields in the order StopData parcels them, as the intents carry them. */
    private fun parcelled(stop: StopData): Array<String?> {
        // Writing the stop, rebuilding it through CREATOR and then writing the copy means the
        // strings checked come from the rebuilt object, so a field lost in either direction shows
        // up.
        val parcel = Parcel.obtain()
        stop.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = StopData.CREATOR.createFromParcel(parcel) as StopData
        parcel.setDataPosition(0)
        copy.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // readStringArray needs an array the same length as the one written, 17 here.
        return arrayOfNulls<String>(17).also { parcel.readStringArray(it); parcel.recycle() }
    }

    @Test
    fun streetAndCrossStreetFieldsKeepToTheirOwnElements() {
        val xml = stopsXml(stopXml("10064", "Portage@Main", "Eastbound", 49.89559, -97.13775, 47.6),
            stopXml("10065", "Westbound Portage at Main", "Westbound", 49.89585, -97.13805))
        val handler = StopsHandler()
        val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
        reader.contentHandler = handler
        reader.parse(InputSource(StringReader(xml)))

        val stops = handler.getStops()
        assertEquals(2, stops.size)
        // "Portage@Main" comes back as "Portage @ Main"; the last two fields are the direct and
        // walking distances, the walking one being 47.6 × 1.3 = 61.88 as stopXml writes it.
        assertEquals(listOf("10064", "Portage @ Main", "10064", "Eastbound", "Farside", "1", "Portage Avenue", "Avenue",
            "2", "Main Street", "Street", null, null, "49.89559", "-97.13775", "47.6", "61.88"),
            parcelled(stops[0]).toList())
        assertEquals("Westbound Portage at Main", stops[1].name)
        // The second stop has no distances element, so its direct distance stays null.
        assertEquals(null, stops[1].directDist)
    }

    @Test
    fun savedStopsAreInsertedFoundAndDeletedByNumber() {
        val db = SavedStopsDBAdapter(RuntimeEnvironment.getApplication()).open()
        assertTrue(db.createStop("Portage @ Main", "10064", "", "Eastbound", "49.8", "-97.1") > 0)
        assertTrue(db.createStop("Graham @ Fort", "10830", "", "Westbound", "49.9", "-97.1") > 0)
        // A stop with no name is refused with -1 and, as the next lines show, is not stored.
        assertEquals(-1, db.createStop(null, "10065", "", "Westbound", "49.8", "-97.1"))
        assertEquals(1, db.isStopNumberSaved("10064").count)
        assertEquals(0, db.isStopNumberSaved("10065").count)

        assertTrue(db.deleteStopNumber("10064"))
        // A second delete finds nothing and returns false; deleteAllStops below likewise returns
        // false once the table is empty.
        assertFalse(db.deleteStopNumber("10064"))
        assertEquals(0, db.isStopNumberSaved("10064").count)
        assertEquals(1, db.fetchAllStops().count)
        assertTrue(db.deleteAllStops())
        assertFalse(db.deleteAllStops())
        db.close()
    }
}
