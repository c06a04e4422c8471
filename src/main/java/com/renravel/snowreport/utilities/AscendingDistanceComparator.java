/*
 * Orders resort maps by straight-line distance from a fixed location, nearest first. compare casts
 * each argument to a HashMap and takes its cached "distance" value. If there is none, it computes
 * the distance from the map's "latitude" and "longitude" strings and stores it back into the map.
 * It then passes both distances to the private three-way comparison.
 */
package com.renravel.snowreport.utilities;

import android.location.Location;

import java.util.Comparator;
import java.util.HashMap;

public class AscendingDistanceComparator implements Comparator<Object> {

	/**
	 * Reference point for every distance this comparator computes; it is set once in the
	 * constructor.
	 */
	private Location mLocation;

	public AscendingDistanceComparator(Location location) {
		mLocation = location;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object obj1, Object obj2) {
		// Get position values for object 1

		double loc1Dist = 0.0;
		double loc2Dist = 0.0;

		// Each argument must be a HashMap whose latitude and longitude are numeric strings;
		// otherwise the cast or Double.valueOf throws.
		HashMap<String, Object> resort1 = (HashMap<String, Object>) obj1;
		if (resort1.get("distance") != null) {
			loc1Dist = (Double) resort1.get("distance");
		} else {
			float dists[] = new float[1];
			// distanceBetween writes the distance in meters into dists[0].
			Location.distanceBetween(mLocation.getLatitude(),
					mLocation.getLongitude(), Double.valueOf((String) resort1
							.get("latitude")), Double.valueOf((String) resort1
							.get("longitude")), dists);
			loc1Dist = dists[0];

			// Later compares read the stored value instead of recomputing it, so it stays tied to
			// the location that first computed it.
			resort1.put("distance", loc1Dist);
		}

		// Get position values for object 2

		HashMap<String, Object> resort2 = (HashMap<String, Object>) obj2;
		if (resort2.get("distance") != null) {
			loc2Dist = (Double) resort2.get("distance");
		} else {
			float dists[] = new float[1];
			Location.distanceBetween(mLocation.getLatitude(),
					mLocation.getLongitude(), Double.valueOf((String) resort2
							.get("latitude")), Double.valueOf((String) resort2
							.get("longitude")), dists);
			loc2Dist = dists[0];

			resort2.put("distance", loc2Dist);
		}

		// Call compare.
		return compare(loc1Dist, loc2Dist);
	}

	/**
	 * returns an int of -1, 0 or 1 to the calling method to execute an
	 * ascending compare.
	 */
	private int compare(double val1, double val2) {
		int toReturn = 0;
		// Example: 1200.5 against 800.0 gives 1. Equal values, or a NaN on either side, give 0.
		if (val1 > val2) {
			toReturn = 1;
		} else if (val2 > val1) {
			toReturn = -1;
		}

		return toReturn;
	}

}
