/*
 * Mutable holder for one transit stop's fields, all kept as strings, that can be passed between
 * Android components as a Parcel. StopsHandler fills the fields one by one through the setters as
 * it parses. The Parcel form writes all seventeen fields as one string array in a fixed order, and
 * the Parcel constructor reads them back by index.
 */
package com.mivelin.winnipegbuslive.xml;

import android.os.Parcel;
import android.os.Parcelable;

public class StopData implements Parcelable {
	
	/**
	 * Coordinates and distances stay as the text that was read in; nothing in this class parses or
	 * checks them.
	 */
	private String key, name, number, direction, side;
	private String street_key, street_name, street_type;
	private String cross_street_key, cross_street_name, cross_street_type;
	private String utm_x, utm_y, lat, lon;
	private String direct_dist, walking_dist;
	
	public StopData() {
		key = null;
		name = null;
		number = null;
		direction = null;
		side = null;
		street_key = null;
		street_name = null;
		street_type = null;
		cross_street_key = null;
		cross_street_name = null;
		cross_street_type = null;
		utm_x = null;
		utm_y = null;
		lat = null;
		lon = null;
		direct_dist = null;
		walking_dist = null;
	}
	
	/**
	 * Fields not passed here, such as key and the street data, keep Java's default of null.
	 */
	public StopData(String stopName, String stopNumber, String stopDir, 
			String stopLat, String stopLon) {
		name = stopName;
		number = stopNumber;
		direction = stopDir;
		lat = stopLat;
		lon = stopLon;
	}
	
	public void setKey(String stopKey) {
		key = stopKey;
	}
	
	public void setName(String stopName) {
		name = stopName;
	}
	
	public String getName() {
		return name;
	}
	
	// simple string
	public void setNumber(String stopNumber) {
		number = stopNumber;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setDirection(String stopDir) {
		direction = stopDir;
	}
	
	public String getDirection() {
		return direction;
	}
	
	public void setSide(String stopSide) {
		side = stopSide;
	}
	
	public void setStreetKey(String streetKey) {
		street_key = streetKey;
	}
	
	public void setStreetName(String streetName) {
		street_name = streetName;
	}
	
	public void setStreetType(String streetType) {
		street_type = streetType;
	}
	
	public void setCrossStreetKey(String xStreetKey) {
		cross_street_key = xStreetKey;
	}
	
	public void setCrossStreetName(String xStreetName) {
		cross_street_name = xStreetName;
	}
	
	public void setCrossStreetType(String xStreetType){
		cross_street_type = xStreetType;
	}
	
	// utm coordinate representation
	public void setUtmX(String stopUtmX) {
		utm_x = stopUtmX;
	}
	
	public void setUtmY(String stopUtmY) {
		utm_y = stopUtmY;
	}
	
	// latitude representation
	public void setLatitude(String stopLat) {
		lat = stopLat;
	}
	
	public String getLatitude() {
		return lat;
	}
	
	// longitude representation
	public void setLongitude(String stopLon) {
		lon = stopLon;
	}
	
	public String getLongitude() {
		return lon;
	}
	
	public void setDirectDist(String stopDist) {
		direct_dist = stopDist;
	}
	
	public String getDirectDist() {
		return direct_dist;
	}
	
	public void setWalkingDist(String stopDist) {
		walking_dist = stopDist;
	}
	
	/**
	 * Unset fields print as the word null, e.g. a stop with only the name Main St gives "null:
	 * Main St (null)".
	 */
	@Override
	public String toString() {
		return key + ": " + name + " (" + direct_dist + ")";
	}
	
	/*  ~~~~~~~~~~~
	 *	Parcelable
	 *  ~~~~~~~~~~~*/
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		// Android calls this to rebuild StopData objects from a Parcel; it hands the work to the
		// Parcel constructor.
		@Override
		public StopData createFromParcel(Parcel in) {
			return new StopData(in);
		}
		
		@Override
		public StopData[] newArray(int size) {
			return new StopData[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads back the array that writeToParcel wrote; the length 17 and each index must match that
	 * method's order, or fields land in the wrong place.
	 */
	public StopData(Parcel in) {
		String[] data = new String[17];
		
		in.readStringArray(data);
		
		this.key = data[0];
		this.name = data[1];
		this.number = data[2];
		this.direction = data[3];
		this.side = data[4];
		this.street_key = data[5];
		this.street_name = data[6];
		this.street_type = data[7];
		this.cross_street_key = data[8];
		this.cross_street_name = data[9];
		this.cross_street_type = data[10];
		this.utm_x = data[11];
		this.utm_y = data[12];
		this.lat = data[13];
		this.lon = data[14];
		this.direct_dist = data[15];
		this.walking_dist = data[16];
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order defines the Parcel layout, from index 0 for key to index 16 for walking
		// distance; adding a field means changing this array, its length and the reading
		// constructor together.
		String[] data = { this.key, this.name, this.number, this.direction,
				this.side, this.street_key, this.street_name, this.street_type,
				this.cross_street_key, this.cross_street_name,
				this.cross_street_type, this.utm_x, this.utm_y, this.lat,
				this.lon, this.direct_dist, this.walking_dist };
		
		out.writeStringArray(data);
	}
}
