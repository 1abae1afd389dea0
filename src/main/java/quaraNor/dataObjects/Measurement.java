package quaraNor.dataObjects;

public final class Measurement {

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;
	private final int systolic;
	private final int diastolic;
	private final int pulse;

	/**
	 * Reads the 17 chars of a GMD reply, one raw byte value per char: date and time at 3-8,
	 * systolic and diastolic pressure (mmHg) at 11 and 12, pulse at 13.
	 */
	public Measurement(char[] buf) {
		this.year = 2000 + buf[3];
		this.month = buf[4];
		this.day = buf[5];
		this.hour = buf[6];
		this.minute = buf[7];
		this.second = buf[8];
		this.systolic = buf[11];
		this.diastolic = buf[12];
		this.pulse = buf[13];
	}

	@Override
	public String toString() {
		return "Measurement [year=" + year + ", month=" + month + ", day=" + day
				+ ", hour=" + hour + ", minute=" + minute + ", second=" + second
				+ ", systolic=" + systolic + ", diastolic=" + diastolic
				+ ", pulse=" + pulse + "]";
	}

}
