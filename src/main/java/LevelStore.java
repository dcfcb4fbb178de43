/*
 * Finds level files in the jar and keeps one best time per level of the current set in the record
 * store "times". The static block loads the times from record 1 when the class is first used.
 * submitTime updates the array and rewrites the whole record as consecutive longs, one per level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/** The level files and the best times, kept in the record store "times". */
public class LevelStore
{
	/** Levels in each set. */
	public static int[] levelCounts = { 2 };
	public static int currentSet = 0;
	
	/** Best time per level of the current set in ms, 0 = none. */
	public static long[] bestTimes = new long[levelCounts[currentSet]];
	
	static
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("times", true);
			// A store with no records leaves every time at 0. Reading stops at the first failure,
			// and any times read before it are kept.
			if(rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for(int i = 0; i < bestTimes.length; i++)
					bestTimes[i] = in.readLong();
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}
	
	/** The level's data, /levels/<set>/<n>.lvl, or null. */
	public static InputStream openLevel(int n)
	{
		// Set 0 and level 1 give /levels/0/1.lvl.
		return LevelStore.class.getResourceAsStream("/levels/" + currentSet + "/" + n + ".lvl");
	}
	
	/** Keeps a first or a faster time and answers true; a slower one answers false. */
	public static boolean submitTime(long ms, int level)
	{
		// A time equal to the best one is no record: with a best of 9000 ms, 9000 answers false.
		// The level must be below bestTimes.length.
		if(bestTimes[level] != 0 && bestTimes[level] <= ms)
			return false;
		bestTimes[level] = ms;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for(int i = 0; i < bestTimes.length; i++)
				out.writeLong(bestTimes[i]);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("times", true);
			// The record is added on the first save and overwritten after that. Record ids in a
			// record store start at 1, which is why 1 is read back.
			if(rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
		// The new time stays in memory and counts as a record even when saving it failed.
		return true;
	}
}
