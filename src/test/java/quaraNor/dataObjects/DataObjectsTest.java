/*
 * Builds Profile and Measurement objects from reply characters and checks the values they read
 * from fixed positions.
 */
package quaraNor.dataObjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import quaraNor.dataObjects.Profile.Location;

class DataObjectsTest {

	@Test
	void profileReadsLocationGuestFlagAndPerson() {
		// Chars 3-5 "031" give Europe, char 6 '1' turns guest support on, and char 7 '3' gives
		// person 3; in the next reply "999" gives no location and '0' turns guest support off.
		Profile profile = new Profile("OK 03113".toCharArray());
		assertEquals(Location.Europe, profile.getLocation());
		assertTrue(profile.isGuestSupport());
		assertEquals(3, profile.getPersonNumber());
		assertEquals(3, profile.getUserID());

		profile = new Profile("OK 99902".toCharArray());
		assertNull(profile.getLocation());
		assertFalse(profile.isGuestSupport());
		assertEquals(2, profile.getPersonNumber());
	}

	@Test
	void measurementReadsRawByteValues() {
		char[] reply = new char[17];
		reply[3] = 26;
		reply[4] = 12;
		reply[5] = 14;
		reply[6] = 7;
		reply[7] = 45;
		reply[8] = 10;
		// Values above 127 show each char is read as an unsigned byte value, not a signed one;
		// year 26 becomes 2026.
		reply[11] = 200;
		reply[12] = 130;
		reply[13] = 255;
		assertEquals("Measurement [year=2026, month=12, day=14, hour=7, minute=45, second=10, systolic=200, "
				+ "diastolic=130, pulse=255]", new Measurement(reply).toString());
	}

}
