package bipr.ergometer.feceasy;

import com.garmin.fit.DateTime;

/**
 * One sample of a workout, recorded by WorkoutService and written by SqliteExport as a FIT record.
 */
public class Enregistrement {

	public DateTime dtime;
	/** Distance in metres. */
	public float distance;
	/** Power in watts. */
	public int puissance;
	public short frequenceCardiaque;
	public short cadence;

	/**
	 * @param timestamp FIT timestamp, as DateTime.getTimestamp() gives it
	 */
	public Enregistrement(long timestamp, float distance, int puissance, int frequenceCardiaque, int cadence) {
		this(new DateTime(timestamp), distance, puissance, frequenceCardiaque, cadence);
	}

	public Enregistrement(DateTime dtime, float distance, int puissance, int frequenceCardiaque, int cadence) {
		this.dtime = dtime;
		this.distance = distance;
		this.puissance = puissance;
		this.frequenceCardiaque = (short) frequenceCardiaque;
		this.cadence = (short) cadence;
	}
}
