/*
 * SAX content handler that turns a stops XML document into a list of StopData objects.
 * startElement sets boolean flags for whichever element is open. characters appends text to a
 * buffer for each open leaf element. endElement copies that buffer into the current StopData and
 * clears it. A StopData is created at each stop start tag and added to the list at its end tag;
 * the list is rebuilt on every parse and read afterwards through getStops.
 */
package com.mivelin.winnipegbuslive.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class StopsHandler extends DefaultHandler
{
	/**
	 * The stop being filled; it is non-null only between a stop start tag and its end tag.
	 */
	StopData currStop;
	/**
	 * Results of the last parse; null until startDocument runs.
	 */
	ArrayList<StopData> stops;
	
	// flags
    private boolean in_stop = false;
    /**
     * Leaf flags: while one is true, characters appends the incoming text to the matching buffer
     * below.
     */
    private boolean in_stop_key = false;
    private boolean in_stop_name = false;
    private boolean in_stop_number = false;
    private boolean in_stop_direction = false;
    private boolean in_stop_side = false;
    
    /**
     * Container flags such as in_street and in_crossstreet decide which field a shared tag name
     * such as key, name or type belongs to.
     */
    private boolean in_street = false;
    private boolean in_street_key = false;
    private boolean in_street_name = false;
    private boolean in_street_type = false;
    
    private boolean in_crossstreet = false;
    private boolean in_crossstreet_key = false;
    private boolean in_crossstreet_name = false;
    private boolean in_crossstreet_type = false;
    
    private boolean in_centre = false;
    
    private boolean in_utm = false;
    private boolean in_x = false;
    private boolean in_y = false;
    
    private boolean in_geo = false;
    private boolean in_lat = false;
    private boolean in_lon = false;
    
    private boolean in_distances = false;
    private boolean in_direct = false;
    private boolean in_walking = false;
    
    // entity variables
    String setKey = "";
    /**
     * One text buffer per field. Each starts empty and is reset to empty once its value is handed
     * to currStop, so one stop's text does not carry over into the next.
     */
    String stopName = "";
    String setNumber = "";
    String setDirection = "";
    String setSide = "";
    
    String setStreetKey = "";
    String setStreetName = "";
    String setStreetType = "";
    
    String setCrossStreetKey = "";
    String setCrossStreetName = "";
    String setCrossStreetType = "";
    
    String setUtmX = "";
    String setUtmY = "";
    
    String setLatitude = "";
    String setLongitude = "";
    
    String setDirectDist = "";
    String setWalkingDist = "";
    
    /**
     * Returns the list built by the last parse, or null if no document has started.
     */
    public ArrayList<StopData> getStops()
    {
    	return stops;
    }

    //===========================================================
    // SAX ContentHandler methods
    //===========================================================
    public void startDocument()
    {
        // Starting a fresh list here means each parse with this handler replaces earlier results
        // instead of adding to them.
        stops = new ArrayList<StopData>();
        currStop = null;
    }
    
    /**
     * Matches on the local name, and the branches are tried in order. For example, a key tag
     * inside a street fails the first key branch because in_street is true, and reaches the street
     * key branch.
     */
    public void startElement(String namespaceURI, String lName, 
    						 String qName, Attributes atts)
    {
    	// Each stop tag starts a new, empty StopData; its fields stay null until their tags close.
    	if (lName.equals("stop")) {
    		in_stop = true;
    		currStop = new StopData();
    	} else if (lName.equals("key") && in_stop && !in_street && !in_crossstreet) {
    		in_stop_key = true;
    	} else if (lName.equals("name") && in_stop && !in_street && !in_crossstreet) {
    		in_stop_name = true;
    	} else if (lName.equals("number")) {
    		in_stop_number = true;
    	} else if (lName.equals("direction")) {
    		in_stop_direction = true;
    	} else if (lName.equals("side")) {
    		in_stop_side = true;
    	} else if (lName.equals("street")) {
    		in_street = true;
    	} else if (lName.equals("key") && in_stop && in_street && !in_crossstreet) {
    		in_street_key = true;
    	} else if (lName.equals("name") && in_stop && in_street && !in_crossstreet) {
    		in_street_name = true;
    	} else if (lName.equals("type") && in_stop && in_street && !in_crossstreet) {
    		in_street_type = true;
    	} else if (lName.equals("cross-street")) {
    		in_crossstreet = true;
    	} else if (lName.equals("key") && in_stop && !in_street && in_crossstreet) {
    		in_crossstreet_key = true;
    	} else if (lName.equals("name") && in_stop && !in_street && in_crossstreet) {
    		in_crossstreet_name = true;
    	} else if (lName.equals("type") && in_stop && !in_street && in_crossstreet) {
    		in_crossstreet_type = true;
    	} else if (lName.equals("centre")) {
    		in_centre = true;
    	} else if (lName.equals("utm")) {
    		in_utm = true;
    	} else if (lName.equals("x")) {
    		in_x = true;
    	} else if (lName.equals("y")) {
    		in_y = true;
    	} else if (lName.equals("geographic")) {
    		in_geo = true;
    	} else if (lName.equals("latitude")) {
    		in_lat = true;
    	} else if (lName.equals("longitude")) {
    		in_lon = true;
    	} else if (lName.equals("distances")) {
    		in_distances = true;
    	} else if (lName.equals("direct")) {
    		in_direct = true;
    	} else if (lName.equals("walking")) {
    		in_walking = true;
    	}
    }
    
    /**
     * Mirrors startElement's branches with the same nesting checks, so the tag that raised a flag
     * is the same tag that clears it and stores its buffer.
     */
    public void endElement(String namespaceURI, String sName, String qName)
    {
    	if (sName.equals("stop")) {
    		in_stop = false;
    		
    		// The finished stop is added even if some of its child tags were missing; those fields
    		// stay null.
    		stops.add(currStop);
    		currStop = null;
    	} else if (sName.equals("key") && in_stop && !in_street && !in_crossstreet) {
    		in_stop_key = false;
    		
    		// Copy the collected text first, then clear the buffer before the next key arrives.
    		currStop.setKey(setKey);
    		setKey = "";
    	} else if (sName.equals("name") && in_stop && !in_street && !in_crossstreet) {
    		in_stop_name = false;
    		
    		// Pads each at sign with spaces, e.g. "Portage@Main" becomes "Portage @ Main"; a name
    		// that already has " @ " would get doubled spaces.
    		stopName = stopName.replace("@", " @ ");
    		currStop.setName(stopName);
    		stopName = "";
    	} else if (sName.equals("number")) {
    		in_stop_number = false;
    		
    		currStop.setNumber(setNumber);
    		setNumber = "";
    	} else if (sName.equals("direction")) {
    		in_stop_direction = false;
    		
    		currStop.setDirection(setDirection);
    		setDirection = "";
    	} else if (sName.equals("side")) {
    		in_stop_side = false;
    		
    		currStop.setSide(setSide);
    		setSide = "";
    	} else if (sName.equals("street")) {
    		in_street = false;
    	} else if (sName.equals("key") && in_stop && in_street && !in_crossstreet) {
    		in_street_key = false;
    		
    		currStop.setStreetKey(setStreetKey);
    		setStreetKey = "";
    	} else if (sName.equals("name") && in_stop && in_street && !in_crossstreet) {
    		in_street_name = false;
    		
    		currStop.setStreetName(setStreetName);
    		setStreetName = "";
    	} else if (sName.equals("type") && in_stop && in_street && !in_crossstreet) {
    		in_street_type = false;
    		
    		currStop.setStreetType(setStreetType);
    		setStreetType = "";
    	} else if (sName.equals("cross-street")) {
    		in_crossstreet = false;
    	} else if (sName.equals("key") && in_stop && !in_street && in_crossstreet) {
    		in_crossstreet_key = false;
    		
    		currStop.setCrossStreetKey(setCrossStreetKey);
    		setCrossStreetKey = "";
    	} else if (sName.equals("name") && in_stop && !in_street && in_crossstreet) {
    		in_crossstreet_name = false;
    		
    		currStop.setCrossStreetName(setCrossStreetName);
    		setCrossStreetName = "";
    	} else if (sName.equals("type") && in_stop && !in_street && in_crossstreet) {
    		in_crossstreet_type = false;
    		
    		currStop.setCrossStreetType(setCrossStreetType);
    		setCrossStreetType = "";
    	} else if (sName.equals("centre")) {
    		in_centre = false;
    	} else if (sName.equals("utm")) {
    		in_utm = false;
    	} else if (sName.equals("x")) {
    		in_x = false;
    		
    		currStop.setUtmX(setUtmX);
    		setUtmX = "";
    	} else if (sName.equals("y")) {
    		in_y = false;
    		
    		currStop.setUtmY(setUtmY);
    		setUtmY = "";
    	} else if (sName.equals("geographic")) {
    		in_geo = false;
    	} else if (sName.equals("latitude")) {
    		in_lat = false;
    		
    		currStop.setLatitude(setLatitude);
    		setLatitude = "";
    	} else if (sName.equals("longitude")) {
    		in_lon = false;
    		
    		currStop.setLongitude(setLongitude);
    		setLongitude = "";
    	} else if (sName.equals("distances")) {	
    		in_distances = false;
    	} else if (sName.equals("direct")) {
    		in_direct = false;
    		
    		currStop.setDirectDist(setDirectDist);
    		setDirectDist = "";
    	} else if (sName.equals("walking")) {
    		in_walking = false;
    		
    		currStop.setWalkingDist(setWalkingDist);
    		setWalkingDist = "";
    	}
    }
    
    /**
     * SAX may split one element's text across several calls, so each open buffer is appended to
     * rather than replaced. Text between tags, such as whitespace between stop and street tags, is
     * ignored because only leaf flags are checked.
     */
    public void characters(char buf[], int offset, int len)
    {
    	if (in_stop_key) {
    		// get stop info
    		setKey += new String(buf, offset, len);
    	}
    	if (in_stop_name) {
    		// get stop info
    		stopName += new String(buf, offset, len);
    	}
    	if (in_stop_number) {
    		// get stop info
    		setNumber += new String(buf, offset, len);
    	}
    	if (in_stop_direction) {
    		// get stop info
    		setDirection += new String(buf, offset, len);
    	}
    	if (in_stop_side) {
    		// get stop info
    		setSide += new String(buf, offset, len);
    	}
    	if (in_street_key) {
    		// get street info
    		setStreetKey += new String(buf, offset, len);
    	}
    	if (in_street_name) {
    		// get street info
    		setStreetName += new String(buf, offset, len);
    	}
    	if (in_street_type) {
    		// get street info
    		setStreetType += new String(buf, offset, len);
    	}
    	if (in_crossstreet_key) {
    		// get cross-street info
    		setCrossStreetKey += new String(buf, offset, len);
    	}
    	if (in_crossstreet_name) {
    		// get cross-street info
    		setCrossStreetName += new String(buf, offset, len);
    	}
    	if (in_crossstreet_type) {
    		// get cross-street info
    		setCrossStreetType += new String(buf, offset, len);
    	}
    	if (in_x) {
    		// get utm info
    		setUtmX += new String(buf, offset, len);
    	}
    	if (in_y) {
    		// get utm info
    		setUtmY += new String(buf, offset, len);
    	}
    	if (in_lat) {
    		// get latitude
    		setLatitude += new String(buf, offset, len);
    	}
    	if (in_lon) {
    		// get longitude
    		setLongitude += new String(buf, offset, len);
    	}
    	if (in_direct) {
    		// get stop info
    		setDirectDist += new String(buf, offset, len);
    	}
    	if (in_walking) {
    		// get stop info
    		setWalkingDist += new String(buf, offset, len);
    	}
    }
    
    /**
     * Nothing is left to finish here; the list is complete once the last stop end tag is handled.
     */
    public void endDocument() 
    {
    	
    }
}
