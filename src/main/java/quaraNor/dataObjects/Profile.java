/*
 * Immutable profile record, built either from explicit values or by parsing fixed positions of a
 * character buffer. The nested enum resolves numeric location codes through a static map filled
 * once when the enum loads.
 */
package quaraNor.dataObjects;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class Profile {

	private final Location location;
	private final int personNumber;
	private final boolean guestSupport;
	private final String measurementUnit;
	private final int userID;

	public enum Location {
		Japan(81), USA(1), Europe(31), China(86);

		private static final Map<Integer, Location> lookup = new HashMap<Integer, Location>();

		private int code;

		private Location(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any code other than the four listed.
		 */
		public static Location get(int code) {
			return lookup.get(code);
		}

		static {
			for (Location s : EnumSet.allOf(Location.class)) {
				lookup.put(s.getCode(), s);
			}
		}
	}

	public Profile(Location location, int personNumber, boolean guestSupport,
			String measurementUnit, int userID) {
		super();
		this.location = location;
		this.personNumber = personNumber;
		this.guestSupport = guestSupport;
		this.measurementUnit = measurementUnit;
		this.userID = userID;
	}

	/**
	 * The buffer needs at least eight chars, and chars 3 to 5 must be decimal digits or parseInt
	 * throws NumberFormatException; e.g. "081" parses to 81, giving Japan.
	 */
	public Profile(char[] buf) {
		// Get location ID from 3-5 index bytes
		int locationID = Integer.parseInt(String.copyValueOf(Arrays.copyOfRange(buf, 3, 6)));
		// An unmatched code leaves location null.
		this.location = Location.get(locationID);
		this.personNumber = Character.getNumericValue(buf[7]);
		// Only the digit '1' enables guest support.
		this.guestSupport = Character.getNumericValue(buf[6]) == 1 ? true : false;
		// Fixed unit, whatever the buffer holds.
		this.measurementUnit = "mmHg";
		// Keeps the low four bits of the char code, so the digit '3' (0x33) yields 3, matching
		// personNumber.
		this.userID = buf[7] & 0x0F;
	}

	public Location getLocation() {
		return location;
	}

	public int getPersonNumber() {
		return personNumber;
	}

	public boolean isGuestSupport() {
		return guestSupport;
	}

	public String getMeasurementUnit() {
		return measurementUnit;
	}

	public int getUserID() {
		return userID;
	}

	@Override
	public String toString() {
		return "Profile [location=" + location + ", personNumber="
				+ personNumber + ", guestSupport=" + guestSupport
				+ ", measurementUnit=" + measurementUnit + ", userID=" + userID
				+ "]";
	}

}
