/*
 * Wraps the app's SQLite database: trips in Log_Table, vehicles in Veh_Table, trip types with
 * their rates in Exp_Type_Table, saved places in Loc_Table and schedules in Sched_Table. Most
 * public methods first call openWritable or openReadable, which store the shared helper's database
 * in the database field, and then build SQL. The R.string.all_vehicles string stands for "no
 * vehicle filter", and a from or to date of 0 stands for "no date filter". Methods that return a
 * Cursor leave closing it to the caller. The import methods turn CSV rows back into rows of the
 * three main tables and resolve clashing row ids, and the last method schedules a one-off alarm.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseInterface {

	/**
	 * Set again by every openWritable or openReadable call; methods that skip those calls rely on
	 * an earlier call having set it.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	/**
	 * Supplies string and array resources, shared preferences, toasts and the alarm service.
	 */
	private Context context;

	/**
	 * Table names used where queries are assembled. Many SQL strings below spell the same names
	 * literally, so changing a constant alone does not change those queries.
	 */
	private static final String ExpTypeTable =  "Exp_Type_Table";
	private static final String VehTable = "Veh_Table";
	private static final String LogTable = "Log_Table";
	private static final String LocTable = "Loc_Table";
	private static final String SchedTable = "Sched_Table";

	/**
	 * Request code of the trial PendingIntent. Because every call uses the same code and intent, a
	 * repeated setTrialAlarm addresses the same PendingIntent and replaces the earlier alarm.
	 */
	private static final int trial_alarm = 222;
	/**
	 * Number of days added to the stored first-popup date to get the alarm time.
	 */
	private static int TRIAL_PERIOD_DAYS = 15;

	public DatabaseInterface(Context context) {
		this.context = context;
	}

	/**
	 * Takes the shared helper instance and returns this, so calls can be chained, for example
	 * openWritable().addVeh(...).
	 */
	public DatabaseInterface openWritable() {
		dbHelper = DatabaseHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * SQLiteOpenHelper normally returns the same read-write connection here and falls back to
	 * read-only only when the database cannot be opened for writing.
	 */
	public DatabaseInterface openReadable() {
		dbHelper = DatabaseHelper.getInstance(context);
		database = dbHelper.getReadableDatabase();
		return this;
	}

	/**
	 * Closes through the shared helper. Methods that begin with an open call fetch the database
	 * again afterwards.
	 */
	public DatabaseInterface close() {
		dbHelper.close();
		return this;
	}

	/**
	 * Doubling a single quote is how SQL writes a quote inside a '...' literal, so "Bob's" becomes
	 * 'Bob''s' in the query. A null argument throws NullPointerException.
	 */
	private String escapeSingleQuotes(String str) {
		return str.replace("'", "''");
	}

	/**
	 * Inserts one vehicle and returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long addVeh(String mk, String md, String year, String lc, String vin, String insuranceNo, String notes, String pic_path) {
		openWritable();
		String vid;
		ContentValues cv = new ContentValues();
		cv.put("make", mk);
		cv.put("model", md);
		cv.put("year", year);
		cv.put("lic", lc);
		cv.put("vin", vin);
		cv.put("insuranceNo", insuranceNo);
		cv.put("notes", notes);
		cv.put("picture", pic_path);
		// The display id combines make and model: make "A" with model "B" gives "A B", make ""
		// gives "B", and model "" gives "A". Both empty gives "". updateVeh applies the same rule.
		if(mk.isEmpty())
			vid = md;
		else if(md.isEmpty())
			vid = mk;
		else
			vid = mk + " " + md;
		// Trips point to their vehicle through this string rather than through _id, which is why
		// updateVeh rewrites matching Log_Table rows when the name changes.
		cv.put("vehid", vid);
		return database.insert(VehTable, null, cv);
	}

	/**
	 * With no ORDER BY, "first" is whatever row SQLite returns first. An empty table yields the
	 * R.string.def_car text instead of null.
	 */
	public String getFirstVehID() {
		openReadable();
		String sql = "select vehid from Veh_Table";
		Cursor c = database.rawQuery(sql, null);
		if (c.moveToFirst())
			return c.getString(0);
		else
			return context.getString(R.string.def_car);
	}

	/**
	 * Returns every column of the single trip whose _id matches, or an empty cursor.
	 */
	public Cursor findRecord(int rowid) {
		openReadable();
		String sql = "SELECT * FROM Log_Table WHERE _id = " + rowid;
		return database.rawQuery(sql, null);
	}

	/**
	 * Builds a column list that always starts with date, month and year and is followed by the
	 * caller's fields. Those names go into the SQL unquoted, so each one must be a real Log_Table
	 * column.
	 */
	public Cursor getRecsWithinDateRange(long fromDateInMills, long toDateInMills, ArrayList<String> fields, String vehId) {

		String sql;
		openReadable();
		String fromArray = "date,month,year,";
		for(int i=0; i<fields.size(); i++)
			fromArray += fields.get(i) + ",";
		// Drops the trailing comma. Fields ["depodo","notes"] give "date,month,year,depodo,notes",
		// and an empty list gives "date,month,year".
		fromArray = fromArray.substring(0, fromArray.length()-1);
		// Unlike getTotal, this bounds the departure date from below and the arrival date from
		// above, so a trip must start and end inside the range.
		if(vehId.equals(context.getString(R.string.all_vehicles))) {
			sql = "select "+ fromArray +" from Log_Table where depdate >= "+ String.valueOf(fromDateInMills) + " and arrdate <= "+ String.valueOf(toDateInMills);
		}
		else {
			sql = "select "+ fromArray +" from Log_Table where depdate >= "+ String.valueOf(fromDateInMills) + " and arrdate <= "+ String.valueOf(toDateInMills) + " and vehid = '"+ escapeSingleQuotes(vehId) + "'";
		}
		return database.rawQuery(sql, null);
	}

	/**
	 * Turns a Log_Table cursor into Record objects and then closes it. The cursor must hold at
	 * least one row, because the do-while reads values before any move result is checked.
	 */
	public RecordList getRecordList(Cursor cursor) {
		RecordList aRecList = new RecordList();
		cursor.moveToFirst();
		do{
			Record aRec = new Record();
			// Reads by position, so the cursor must carry the full Log_Table layout, as "select *"
			// does: _id, then the columns in the order addTrip puts them.
			int rowId = cursor.getInt(0);
			String vehId = cursor.getString(1);
			long depDate = cursor.getLong(2);
			float depOdometer = cursor.getFloat(3);
			String depLoc = cursor.getString(4);
			long arrDate = cursor.getLong(5);
			float arrOdo = cursor.getFloat(6);
			String arrLoc = cursor.getString(7);
			String type = cursor.getString(8);
			float rate = cursor.getFloat(9);
			float parking = cursor.getFloat(10);
			float toll = cursor.getFloat(11);
			float taxDed = cursor.getFloat(12);
			int date = cursor.getInt(13);
			int month = cursor.getInt(14);
			int year = cursor.getInt(15);
			int hour = cursor.getInt(16);
			int min = cursor.getInt(17);
			String notes = cursor.getString(18);
			String receipt = cursor.getString(19);

			aRec.setRowID(rowId);
			aRec.setVehID(vehId);
			aRec.setDepDate(depDate);
			aRec.setDepOdo(depOdometer);
			aRec.setDepLoc(depLoc);
			aRec.setArrDate(arrDate);
			aRec.setArrOdo(arrOdo);
			aRec.setArrLoc(arrLoc);
			aRec.setType(type);
			aRec.setRate(rate);
			aRec.setParking(parking);
			aRec.setToll(toll);
			aRec.setTaxDed(taxDed);
			aRec.setDate(date);
			aRec.setMonth(month);
			aRec.setYear(year);
			aRec.setHour(hour);
			aRec.setMin(min);
			aRec.setNotes(notes);
			aRec.setReceiptPath(receipt);

			aRecList.add(aRec);
		} while(cursor.moveToNext());
		// The cursor is closed here, so the caller must not read it again.
		cursor.close();
		return aRecList;
	}

	public Cursor getVehicles() {
		String sql;
		openReadable();

		sql = "select * from Veh_Table";
		return database.rawQuery(sql, null);
	}

	/**
	 * Looks up the per-distance rate for one trip type. An unknown type, or an empty table, gives
	 * 0.
	 */
	public float getRate(String type) {
		String sql;
		openReadable();
		sql = "select rate from Exp_Type_Table where typeName='" + escapeSingleQuotes(type) + "'";
		Cursor c = database.rawQuery(sql, null);
		// Only the first matching row counts if several types share the name.
		if (c.moveToFirst())
			return c.getFloat(0);
		else
			return (float) 0.0;
	}

	/**
	 * Collects every distinct place a trip left from or arrived at. Departure places come first,
	 * and arrival places are appended only when not already present, so a place used both ways
	 * appears once.
	 */
	public String[] getTripLocations() {
		openReadable();
		ArrayList<String> tripLocs = new ArrayList<String>();
		//Dep locations
		String sql = "select distinct deploc from Log_Table";
		Cursor c = database.rawQuery(sql, null);
		if(c.moveToFirst())
		{
			// Steps through the rows by count after moveToFirst; each pass reads the current row
			// and then moves on.
			for(int i=0; i<c.getCount(); i++)
			{
				tripLocs.add(c.getString(0));
				c.moveToNext();
			}
		}
		c.close();
		//Arr locations  
		sql = "select distinct arrloc from Log_Table";
		c = database.rawQuery(sql, null);
		if(c.moveToFirst())
		{
			for(int i=0; i<c.getCount(); i++)
			{
				// A linear contains check, so the cost grows with the square of the number of
				// places. A NULL location is kept at most once as a null entry.
				if(!tripLocs.contains(c.getString(0)))
					tripLocs.add(c.getString(0));
				c.moveToNext();
			}
		}
		c.close();
		// Returns a String array sized to the merged list, so it may be empty.
		return tripLocs.toArray(new String[tripLocs.size()]);
	}

	/**
	 * Two columns per row, typeName then rate, in table order.
	 */
	public Cursor getTripTypes() {
		openReadable();
		String sql = "select typeName, rate from Exp_Type_Table";
		return database.rawQuery(sql, null);
	}

	/**
	 * Copies every Record field except the row id into a new Log_Table row, so SQLite assigns _id.
	 * Returns that id, or -1 when the insert fails.
	 */
	public long addTrip(Record aLocalRec){

		openWritable();
		ContentValues cv = new ContentValues();
		cv.put("vehid", aLocalRec.getVehID());
		cv.put("depdate", aLocalRec.getDepDate());
		cv.put("depodo", aLocalRec.getDepOdo());
		cv.put("deploc", aLocalRec.getDepLoc());
		cv.put("arrdate", aLocalRec.getArrDate());
		cv.put("arrodo", aLocalRec.getArrOdo());
		cv.put("arrloc", aLocalRec.getArrLoc());
		cv.put("type", aLocalRec.getType());
		cv.put("taxDedRate", aLocalRec.getRate());
		cv.put("parking", aLocalRec.getParking());
		cv.put("toll", aLocalRec.getToll());
		cv.put("taxded", aLocalRec.getTaxDed());
		cv.put("date", aLocalRec.getDate());
		cv.put("month", aLocalRec.getMonth());
		cv.put("year", aLocalRec.getYear());
		cv.put("hour", aLocalRec.getHour());
		cv.put("min", aLocalRec.getMin());
		cv.put("notes", aLocalRec.getNotes());
		cv.put("receipt", aLocalRec.getReceiptPath());

		return database.insert(LogTable, null, cv);
	}

	/**
	 * Overwrites all stored fields of the trip whose _id equals aLocalRec's row id.
	 */
	public int updateTrip(Record aOrigRec, Record aLocalRec) {

		openWritable();
		int rowid = aLocalRec.getRowID();
		ContentValues cv = new ContentValues();
		cv.put("vehid", aLocalRec.getVehID());
		cv.put("depdate", aLocalRec.getDepDate());
		cv.put("depodo", aLocalRec.getDepOdo());
		cv.put("deploc", aLocalRec.getDepLoc());
		cv.put("arrdate", aLocalRec.getArrDate());
		cv.put("arrodo", aLocalRec.getArrOdo());
		cv.put("arrloc", aLocalRec.getArrLoc());
		cv.put("type", aLocalRec.getType());
		cv.put("taxDedRate", aLocalRec.getRate());
		cv.put("parking", aLocalRec.getParking());
		cv.put("toll", aLocalRec.getToll());
		cv.put("taxded", aLocalRec.getTaxDed());
		cv.put("date", aLocalRec.getDate());
		cv.put("month", aLocalRec.getMonth());
		cv.put("year", aLocalRec.getYear());
		cv.put("hour", aLocalRec.getHour());
		cv.put("min", aLocalRec.getMin());
		cv.put("notes", aLocalRec.getNotes());
		cv.put("receipt", aLocalRec.getReceiptPath());
		int result;
		try {
			// Returns the number of rows changed, 0 when no trip has that id, or -1 when the
			// update throws.
			result = database.update(LogTable, cv, "_id="+rowid, null);
		}
		catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	public int deleteTrip(int rowid, String vehId) {
		openWritable();

		// Returns the number of trip rows removed, 0 or 1 for an existing primary key.
		return database.delete(LogTable, "_id="+rowid, null);
	}

	/**
	 * type and rate are parallel lists: entry i of rate is written to the type named by entry i of
	 * type. rate must be at least as long as type, and names with no row change nothing.
	 */
	public void updateRates(ArrayList<String> type, ArrayList<Float> rate) {
		openWritable();
		for(int i=0; i<type.size(); i++)
		{
			ContentValues cv = new ContentValues();
			cv.put("rate", rate.get(i));
			database.update(ExpTypeTable, cv, "typeName='"+escapeSingleQuotes(type.get(i))+"'", null);
		}
	}

	/**
	 * Renames a trip type in Exp_Type_Table only; trips in Log_Table keep the old type text.
	 */
	public long updateType(String newTypeName, String oldTypeName) {
		long res;
		openWritable();
		ContentValues cv = new ContentValues();
		cv.put("typeName", newTypeName);
		// CONFLICT_IGNORE makes a rename that breaks a table constraint skip the row rather than
		// throw, so the returned count tells whether the rename happened.
		res = database.updateWithOnConflict(ExpTypeTable, cv, "typeName='"+escapeSingleQuotes(oldTypeName)+"'", null, SQLiteDatabase.CONFLICT_IGNORE);
		return res;
	}

	/**
	 * Returns the number of type rows deleted. Trips that used the name keep it as plain text.
	 */
	public long deleteType(String oldTypeName) {
		long res;
		openWritable();
		res = database.delete(ExpTypeTable, "typeName='"+ escapeSingleQuotes(oldTypeName) +"'", null);
		return res;
	}

	/**
	 * Only the name is inserted, so rate takes whatever default the table gives it. Returns the
	 * new row id or -1.
	 */
	public long addType(String typeName) {
		openWritable();
		ContentValues cv = new ContentValues();
		cv.put("typeName", typeName);

		return database.insert(ExpTypeTable, null, cv);
	}

	/**
	 * Newest departure first, for one vehicle or for all of them.
	 */
	public Cursor findAllRecords(String vehId) {
		String sql;
		openReadable();
		if(vehId.equals(context.getString(R.string.all_vehicles))) {
			sql = "select * from Log_Table order by depdate DESC";
		}
		else {
			sql = "select * from Log_Table where vehid = '"+ escapeSingleQuotes(vehId) +"' order by depdate DESC";
		}
		return database.rawQuery(sql, null);
	}

	//Call this method so that all the values of depodo and arrodo are changed in DB according to the default unit change
	public void updateDistChange(String val, String prev_val) {
		// Only val is compared: the kilometers string multiplies both odometer columns by 1.61,
		// and any other value divides them. 100 miles becomes 161.0, and 161 km becomes 100.0.
		String sql;
		openWritable();
		try
		{
			//prev unit was miles. So, miles*1.61 = kms
			if(val.equals(context.getString(R.string.kilometers)))
			{
				// Rounding to two places after each conversion means repeated switching can drift
				// slightly: 10.01 becomes 16.12 and then 10.01 again, but other values may shift
				// by 0.01.
				sql = "update Log_Table set depodo=round((depodo*1.61),2), arrodo=round((arrodo*1.61),2)";
				database.execSQL(sql);
			}
			//prev unit was kms. So kms/1.61 = miles
			else
			{
				sql = "update Log_Table set depodo=round((depodo/1.61),2), arrodo=round((arrodo/1.61),2)";
				database.execSQL(sql);
			}
		}
		catch(Exception e)
		{
			Toast.makeText(context, context.getString(R.string.convert_rec_err), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the larger of the highest departure and the highest arrival odometer logged for the
	 * vehicle. With no trips, max() yields NULL, which getFloat reads as 0.
	 */
	public float getmaxOdoForTrip(String vehid) {
		openReadable();
		float max_odo = 0.0f, max_arriv_odo = 0.0f;
		String sql = "select max(depodo) from Log_Table where vehid='"+escapeSingleQuotes(vehid)+"'";
		Cursor c = database.rawQuery(sql, null);
		if(c!=null && c.moveToFirst())
		{
			max_odo = c.getFloat(0);
		}
		sql = "select max(arrodo) from Log_Table where vehid='"+escapeSingleQuotes(vehid)+"'";
		c = database.rawQuery(sql, null);
		if(c.moveToFirst())
		{
			max_arriv_odo = c.getFloat(0);
			c.close();
		}
		// Arrival readings normally exceed departure readings, but both maxima are compared so
		// that a trip with no arrival reading still counts.
		if(max_arriv_odo > max_odo)
			max_odo = max_arriv_odo;

		return max_odo;
	}

	/**
	 * func selects one aggregate: "TotalTrips", "TripDist", "TaxDed", "MilDed", "ParkingCost" or
	 * "TollCost". Any other string returns 0. Date limits apply to depdate at both ends,
	 * inclusive.
	 */
	public float getTotal(String func, String vehId, long fromDate, long toDate) {
		String sql;
		openReadable();
		if(func.equals("TotalTrips"))//For total tripes logged
		{
			// A 0 at either end turns off the date filter completely, not just that bound.
			if(fromDate == 0 || toDate == 0) {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select count(*) from Log_Table";
				}
				else {
					sql = "select count(*) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"'";
				}
			}
			else {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select count(*) from Log_Table where depdate >= "+fromDate+" and depdate <= "+toDate;
				}
				else {
					sql = "select count(*) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and depdate >= "+fromDate+" and depdate <= "+toDate;
				}
			}
			Cursor c = database.rawQuery(sql, null);
			if (c.moveToFirst())
				return c.getFloat(0);
			else
				return (float) 0.0;
		}
		else if (func.equals("TripDist")) {
			// Rows with arrodo 0 are left out, so trips without an arrival reading add no
			// distance. An empty sum comes back as NULL, which reads as 0.
			if(fromDate == 0 || toDate == 0) {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(arrodo-depodo) from Log_Table where arrodo>0";
				}
				else {
					sql = "select sum(arrodo-depodo) from Log_Table where arrodo>0 and vehid='"+escapeSingleQuotes(vehId)+"'";
				}
			}
			else {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(arrodo-depodo) from Log_Table where arrodo>0 and depdate >= "+fromDate+" and depdate <= "+toDate;
				}
				else {
					sql = "select sum(arrodo-depodo) from Log_Table where arrodo>0 and vehid='"+escapeSingleQuotes(vehId)+"' and depdate >= "+fromDate+" and depdate <= "+toDate;
				}				
			}
			Cursor c = database.rawQuery(sql, null);
			if (c.moveToFirst())
				return c.getFloat(0);
			else
				return (float) 0.0;
		}
		else if (func.equals("TaxDed")) {
			if(fromDate == 0 || toDate == 0) {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(taxded) from Log_Table";
				}
				else {
					sql = "select sum(taxded) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"'";
				}
			}			else {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(taxded) from Log_Table where depdate >= "+fromDate+" and depdate <= "+toDate;
				}
				else {
					sql = "select sum(taxded) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and depdate >= "+fromDate+" and depdate <= "+toDate;
				}
			}
			Cursor c = database.rawQuery(sql, null);
			if (c.moveToFirst())
				return c.getFloat(0);
			else
				return (float) 0.0;
		}
		else if (func.equals("MilDed")) {
			// The mileage deduction multiplies each trip's distance by the rate stored on that
			// trip, not the current type rate: (150 - 100) * 0.5 gives 25 for one trip.
			if(fromDate == 0 || toDate == 0) {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum((arrodo-depodo)*taxDedRate) from Log_Table where arrodo>0";
				}
				else {
					sql = "select sum((arrodo-depodo)*taxDedRate) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrodo>0";
				}
			}			else {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum((arrodo-depodo)*taxDedRate) from Log_Table where arrodo>0 and depdate >= "+fromDate+" and depdate <= "+toDate;
				}
				else {
					sql = "select sum((arrodo-depodo)*taxDedRate) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrodo>0 and depdate >= "+fromDate+" and depdate <= "+toDate;
				}
			}			
			Cursor c = database.rawQuery(sql, null);
			if (c.moveToFirst())
				return c.getFloat(0);
			else
				return (float) 0.0;
		}
		else if (func.equals("ParkingCost")) {
			if(fromDate == 0 || toDate == 0) {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(parking) from Log_Table";
				}
				else {
					sql = "select sum(parking) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"'";
				}
			}			else {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(parking) from Log_Table where depdate >= "+fromDate+" and depdate <= "+toDate;
				}
				else {
					sql = "select sum(parking) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and depdate >= "+fromDate+" and depdate <= "+toDate;
				}
			}			
			Cursor c = database.rawQuery(sql, null);
			if (c.moveToFirst())
				return c.getFloat(0);
			else
				return (float) 0.0;
		}
		else if (func.equals("TollCost")) {
			if(fromDate == 0 || toDate == 0) {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(toll) from Log_Table";
				}
				else {
					sql = "select sum(toll) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"'";
				}
			}			else {
				if(vehId.equals(context.getString(R.string.all_vehicles))) {
					sql = "select sum(toll) from Log_Table where depdate >= "+fromDate+" and depdate <= "+toDate;
				}
				else {
					sql = "select sum(toll) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and depdate >= "+fromDate+" and depdate <= "+toDate;
				}
			}			
			Cursor c = database.rawQuery(sql, null);
			if (c.moveToFirst())
				return c.getFloat(0);
			else
				return (float) 0.0;
		}
		return (float)0.0;
	}

	//Returns trip time taken in milliseconds
	public long getTotalTripTime(String vehId, long fromDate, long toDate) {
		// Sums arrival minus departure in milliseconds over trips that have an arrival date. The
		// date filter uses depdate only, as in getTotal.
		String sql;
		long time = 0;
		openReadable();
		if(fromDate == 0 || toDate == 0) {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select sum(arrdate-depdate) from Log_Table where arrdate>0";
			}
			else {
				sql = "select sum(arrdate-depdate) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrdate>0";
			}
		}
		else {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select sum(arrdate-depdate) from Log_Table where arrdate>0 and depdate >= "+fromDate+" and depdate <= "+toDate;
			}
			else {
				sql = "select sum(arrdate-depdate) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrdate>0 and depdate >= "+fromDate+" and depdate <= "+toDate;
			}
		}			
		Cursor c = database.rawQuery(sql, null);
		// No rows, or a NULL sum, leaves time at 0.
		if (c.moveToFirst())
			time = c.getLong(0);
		return time;
	}

	/*
	 * Returns trip type with most logged distance in the provided date range.
	 * Returns: String array of size 2.
	 * String[0] contains trip type
	 * String[1] contains trip dist; on a tie, the last matching row is kept
	 */
	public String[] getTripDistByType(String vehId, long fromDate, long toDate) {
		// Starts from "" and 0, and a type replaces the current best only when its sum is at least
		// the best so far. A type summing 0 can therefore win, and {"",""} comes back when nothing
		// qualifies.
		String[] typeDist = new String[]{"", ""};
		String sql;
		float dist = 0.0f;
		openReadable();
		if(fromDate == 0 || toDate == 0) {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(arrodo-depodo) from Log_Table where arrodo>0 group by type";
			}
			else {
				sql = "select type, sum(arrodo-depodo) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrodo>0 group by type";
			}
		}
		else {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(arrodo-depodo) from Log_Table where arrodo>0 and depdate>="+fromDate+" and depdate<="+toDate+" group by type";
			}
			else {
				sql = "select type, sum(arrodo-depodo) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrodo>0 and depdate>="+fromDate+" and depdate<="+toDate+" group by type";
			}
		}			
		Cursor c = database.rawQuery(sql, null);
		if (c.moveToFirst()) {
			do
			{
				// Example: sums A=120 and B=80 give {"A","120.0"}. The distance is rebuilt from a
				// float, so it always has a decimal part.
				if(c.getFloat(1) >= dist) {
					typeDist[0] = c.getString(0);
					typeDist[1] = String.valueOf(c.getFloat(1));
					dist = c.getFloat(1);
				}
			} while(c.moveToNext());
		}

		return typeDist;
	}

	/*
	 * Returns trip type with most logged taxded in the provided date range.
	 * Returns: String array of size 2.
	 * String[0] contains trip type
	 * String[1] contains tax dedudction amount; on a tie, the last matching row is kept
	 */
	public String[] getTripTaxDedByType(String vehId, long fromDate, long toDate) {
		// Same selection as getTripDistByType, over summed taxded. Trips without an arrival
		// reading are included, since this query has no arrodo filter.
		String sql;
		float taxDed = 0.0f;
		String[] typeTaxDed = new String[]{"", ""};
		openReadable();
		if(fromDate == 0 || toDate == 0) {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(taxded) from Log_Table group by type";
			}
			else {
				sql = "select type, sum(taxded) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' group by type";
			}
		}
		else {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(taxded) from Log_Table where depdate >= "+fromDate+" and depdate <= "+toDate+" group by type";
			}
			else {
				sql = "select type, sum(taxded) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and depdate >= "+fromDate+" and depdate <= "+toDate+" group by type";
			}
		}			
		Cursor c = database.rawQuery(sql, null);
		if (c.moveToFirst())
		{
			do
			{
				if(c.getFloat(1) >= taxDed) {
					typeTaxDed[0] = c.getString(0);
					typeTaxDed[1] = String.valueOf(c.getFloat(1));
					taxDed = c.getFloat(1);
				}
			} while(c.moveToNext());
		}
		return typeTaxDed;
	}

	/**
	 * Latest departure or arrival time for the vehicle, or for all vehicles. An empty table gives
	 * NULL for both, which reads as 0.
	 */
	public long getmaxDate(String vehid) {
		String sql;
		long max_date = 0;
		openReadable();
		if(vehid.equals(context.getString(R.string.all_vehicles))) {
			sql = "select max(depdate), max(arrdate) from Log_Table";
		}
		else {
			sql = "select max(depdate), max(arrdate) from Log_Table where vehid='"+escapeSingleQuotes(vehid)+"'";	
		}		
		Cursor c = database.rawQuery(sql, null);
		if(c!=null && c.moveToFirst())
		{
			// The arrival maximum can exceed the departure maximum, since a trip arrives after it
			// departs.
			if(c.getLong(0) >= c.getLong(1))
				max_date = c.getLong(0);
			else
				max_date = c.getLong(1);
			c.close();
		}
		return max_date;
	}

	/**
	 * Earliest departure time, or 0 when no trip matches.
	 */
	public long getminDate(String vehid) {
		String sql;
		long min_date = 0;
		openReadable();
		if(vehid.equals(context.getString(R.string.all_vehicles))) {
			sql = "select min(depdate) from Log_Table";
		}
		else {
			sql = "select min(depdate) from Log_Table where vehid='"+escapeSingleQuotes(vehid)+"'";
		}
		Cursor c = database.rawQuery(sql, null);
		if(c!=null && c.moveToFirst())
		{
			min_date = c.getLong(0);
			c.close();
		}
		return min_date;
	}

	/**
	 * Returns the rows used for export, with column aliases that become the header names. Any name
	 * other than the log or vehicle table selects the trip types.
	 */
	public Cursor dBExtract(String tName)
	{
		String sql;
		openReadable();
		if(tName.equals(LogTable))
		{
			// The trip export has 14 columns and leaves out date, month, year, hour, min and
			// receipt. The importers expect exactly this order, with notes last, and rebuild the
			// date fields from depdate.
			sql = "select _id 'Row ID', vehid 'Vehicle ID', depdate 'Departure Date', depodo 'Departure Odo', deploc 'Departure Loc', arrdate 'Arrival Date', arrodo 'Arrival Odo', arrloc 'Arrival Loc', type 'Trip Type', " +
					"taxDedRate 'Tax Deduction Rate', parking 'Parking Cost', toll 'Toll Cost', taxded 'Total Tax Deduction', notes 'Notes' from " + LogTable +" order by vehid, depdate";
		}
		else if(tName.equals(VehTable)) {
			sql = "select _id 'Row ID', make 'Make', model 'Model', year 'Year', lic 'Lic#', vin 'VIN', insuranceNo 'Insurance#', notes 'Notes', picture 'Picture Path', vehid 'Vehicle ID' from " + VehTable;
		}
		else {
			// Three columns, matching the three placeholders in the trip-type import.
			sql = "select _id 'Row ID', typeName 'Trip Type', rate 'Tax Deduction Rate' from " + ExpTypeTable;
		}

		return database.rawQuery(sql, null);
	}
	
	/**
	 * Imports from impDir in a fixed order: Vehicles.csv, then Trip_Types.csv, then Trip_Log.csv.
	 * The vehicle file must exist, otherwise "fnf" is returned; the other two are skipped when
	 * absent. Returns "fnf", "ge" or "done".
	 */
	public String dbImport(File impDir) {
		String data, col;
		String[] colArr = null, dataArr;
		openWritable();

		File impFile = new File(impDir, "Vehicles.csv");

		try {
			// Each table's reader is closed on normal exit and before a rethrow. If another
			// exception escapes, the method returns "ge" without reaching a close call.
			BufferedReader br = new BufferedReader(new FileReader(impFile));
			// The first line is a header and is not imported. An empty file gives null here, and
			// the split then throws, so the method returns "ge".
			col = br.readLine();
			colArr = col.split(",");
			String insertStr1 = "insert into "+ VehTable +" (_id, make, model, year, lic, vin, insuranceNo, notes, picture, vehid) values(";
			String insertStr2 = ")";
			// A row with fewer than ten values throws ArrayIndexOutOfBoundsException and ends the
			// whole import with "ge".
			while((data = br.readLine()) != null)
			{
				StringBuilder sb = new StringBuilder(insertStr1);
				ArrayList<Object> args = new ArrayList<Object>();

				//read first column (Row ID)
				dataArr = splitRow(data, 10);
				// Values are bound to ? placeholders, so text with quotes or commas needs no
				// escaping in the SQL.
				sb.append("?,");
				args.add(dataArr[0]);

				//read second column (Make)
				sb.append("?,");
				args.add(dataArr[1]);

				//read third column (Model)
				sb.append("?,");
				args.add(dataArr[2]);

				//read fourth column (Year)
				sb.append("?,");
				args.add(dataArr[3]);

				//read fifth column (Lic)
				sb.append("?,");
				args.add(dataArr[4]);

				//read sixth column (Vin)
				sb.append("?,");
				args.add(dataArr[5]);

				//read seventh column (Insurance No)
				sb.append("?,");
				args.add(dataArr[6]);

				//read eigth column (Notes)
				sb.append("?,");
				args.add(dataArr[7]);

				//read ninth column (Pic Path)
				sb.append("?,");
				args.add(dataArr[8]);

				//read tenth column (Vehid)
				sb.append("?");
				args.add(dataArr[9]);

				sb.append(insertStr2);
				try
				{
					// Keeps the backup's own _id, so a re-imported vehicle gets its old row id
					// when that id is free.
					database.execSQL(sb.toString(), args.toArray());
				}
				//insertion failed probably due to duplicate _id. Try update then
				catch (SQLException e) {
					//if the row with this _id already holds this vehid, update it instead of inserting
					if(e.toString().contains("SQLiteConstraintException"))
					{
						// The row id is taken, but it holds the same vehicle name, so the backup's
						// values overwrite it. updateVeh also renames that vehicle's trips from
						// dataArr[9] to the name it recomputes.
						if(checkVehID(Integer.valueOf(dataArr[0]), dataArr[9]))
						{
							updateVeh(Integer.valueOf(dataArr[0]), dataArr[1], dataArr[2], dataArr[3], dataArr[4], dataArr[5], dataArr[6], dataArr[7], dataArr[8], dataArr[9]);
						}
						else {
							// When the only vehicle is the default one with no trips, it is
							// deleted, freeing its row id, and the same insert is run again.
							long default_car_del = chkDefCarAndDel();
							if(default_car_del>0) 
								database.execSQL(sb.toString(), args.toArray());
							else
								// Another vehicle holds the row id: the backed-up one gets a new id (insert gives
								// -1 when its name is there already).
								addVeh(dataArr[1], dataArr[2], dataArr[3], dataArr[4], dataArr[5], dataArr[6], dataArr[7], dataArr[8]);
						}
					}
					else {
						// Errors other than constraint violations stop the import; the outer catch
						// turns them into "ge", and rows already inserted stay.
						br.close();
						throw e;
					}
				}
			}
			br.close();
			// Runs only after the vehicle file was read to its end without an escaping error.
			MainActivity.storeVehids();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "fnf";
		} catch (Exception e) {
			e.printStackTrace();
			return "ge";
		}

		//------------------------------------ Exp_Types Table
		File impFile1 = new File(impDir, "Trip_Types.csv");

		// Trip types are optional; a missing file leaves the table as it is.
		if(impFile1.exists())
		{
			try {
				BufferedReader br = new BufferedReader(new FileReader(impFile1));
				col = br.readLine();
				colArr = col.split(",");
				String insertStr1 = "insert into "+ ExpTypeTable +" (_id, typeName, rate) values(";
				String insertStr2 = ")";
				while((data = br.readLine()) != null)
				{
					StringBuilder sb = new StringBuilder(insertStr1);
					ArrayList<Object> args = new ArrayList<Object>();

					//read first column (Row ID)
					dataArr = data.split(",");
					// Rows are split on every comma here, so a type name containing a comma moves
					// the rate into the wrong column.
					sb.append("?,");
					args.add(dataArr[0]);

					//read second column (Type Name)
					sb.append("?,");
					args.add(dataArr[1]);

					//read third column (Rate)
					sb.append("?");
					args.add(dataArr[2]);

					sb.append(insertStr2);
					try
					{
						// A clash with an existing row is skipped rather than merged, so an
						// existing type keeps its current rate.
						database.execSQL(sb.toString(), args.toArray());
					}
					//insertion failed probably due to duplicate _id. Odd in this case. But, fine. Do nothing.
					catch (SQLException e) {
						//if it is 'SQLiteConstraintException' then it simply couldn't have insterted the same values
						if(e.toString().contains("SQLiteConstraintException"))
							continue;
						else {
							e.printStackTrace();
							br.close();
							throw e;
						}
					}
				}
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "fnf";
			} catch (Exception e) {
				e.printStackTrace();
				return "ge";
			}
		}

		//------------------------------------- Log Table
		File impFile2 = new File(impDir, "Trip_Log.csv");

		// Trips are imported last, after the vehicles their vehid values refer to.
		if(impFile2.exists())
		{
			try {
				BufferedReader br = new BufferedReader(new FileReader(impFile2));
				col = br.readLine();
				colArr = col.split(",");
				Calendar cal;
				// Locale.FRANCE affects only week rules; the fields read below are computed in the
				// device's default time zone.
				cal = Calendar.getInstance(Locale.FRANCE);
				String insertStr1 = "insert into "+ LogTable +" (_id, vehid, depdate, depodo, deploc, arrdate, arrodo, arrloc, type, taxDedRate, parking, toll, taxded, " +
						"date, month, year, hour, min, notes) values(";
				String insertStr2 = ")";
				while((data = br.readLine()) != null)
				{
					StringBuilder sb = new StringBuilder(insertStr1);
					ArrayList<Object> args = new ArrayList<Object>();

					//read first column (Row ID)
					dataArr = data.split(",");
					// Rows are split on every comma, so a note containing commas keeps only the
					// text before its first comma.
					sb.append("?,");
					args.add(dataArr[0]);

					//read second column (VehID)
					sb.append("?,");
					args.add(dataArr[1]);

					//read third column (DepDate)
					sb.append("?,");
					args.add(dataArr[2]);
					// The calendar follows each row's depdate, so date, month, year, hour and min
					// are recomputed rather than read from the file. Calendar.MONTH is stored as it
					// is (January is 0), as every other writer and reader of month does.
					cal.setTimeInMillis(Long.valueOf(dataArr[2]));

					//read fourth column (DepOdo)
					sb.append("?,");
					args.add(dataArr[3]);

					//read fifth column (DepLoc)
					sb.append("?,");
					args.add(dataArr[4]);

					//read sixth column (ArrDate)
					sb.append("?,");
					args.add(dataArr[5]);

					//read seventh column (ArrOdo)
					sb.append("?,");
					args.add(dataArr[6]);

					//read eight column (ArrLoc)
					sb.append("?,");
					args.add(dataArr[7]);

					//read ninth column (Type)
					sb.append("?,");
					args.add(dataArr[8]);

					//read tenth column (taxDedRate)
					sb.append("?,");
					args.add(dataArr[9]);

					//read eleventh column (parking)
					sb.append("?,");
					args.add(dataArr[10]);

					//read twelfth column (toll)
					sb.append("?,");
					args.add(dataArr[11]);

					//read thirteenth column (taxded)
					sb.append("?,");
					args.add(dataArr[12]);

					sb.append("?,?,?,?,?,");
					// For a depdate of 15 March at 14:05 local time, this stores 15, 2, the year,
					// 14 and 5.
					args.add(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
					args.add(String.valueOf(cal.get(Calendar.MONTH)));
					args.add(String.valueOf(cal.get(Calendar.YEAR)));
					args.add(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
					args.add(String.valueOf(cal.get(Calendar.MINUTE)));

					sb.append("?");
					// String.split drops trailing empty strings, so a row whose notes field is
					// empty has 13 parts and gets "" here.
					if(dataArr.length >= 14)
						args.add(dataArr[13]);//notes
					else
						args.add("");//add empty notes

					sb.append(insertStr2);

					try
					{
						database.execSQL(sb.toString(), args.toArray());
					}
					//insertion failed probably due to duplicate _id. Odd in this case. But, fine. Do nothing.
					catch (SQLException e) {
						//if it is 'SQLiteConstraintException' then it simply couldn't have insterted the same values
						e.printStackTrace();
						// Duplicate trip ids are skipped one by one, and each skip is still
						// printed. Any other SQL error ends the import with "ge".
						if(e.toString().contains("SQLiteConstraintException"))
							continue;
						else {
							br.close();
							throw e;
						}						
					}
				}
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "fnf";
			} catch (Exception e) {
				e.printStackTrace();
				return "ge";
			}
		}
		// Reached only when every present file was read without an escaping error.
		return "done";
	}

	/**
	 * Splits one Vehicles.csv row. The export puts a value holding a comma in double quotes, with
	 * its own double quotes doubled. A row of at most cols comma-separated parts holds no such
	 * value and is split on every comma, as the files written before are.
	 */
	private static String[] splitRow(String data, int cols) {
		String[] dataArr = data.split(",");
		if (dataArr.length <= cols)
			return dataArr;
		ArrayList<String> vals = new ArrayList<String>();
		// \G anchors each match where the previous one ended. Group 1 is a quoted value that may
		// contain doubled quotes, group 2 an unquoted run up to a comma, and group 3 the comma or
		// the end. With cols 3, the row 7,"x, ""y""",z becomes ["7", "x, \"y\"", "z"].
		Matcher m = Pattern.compile("\\G(?:\"((?:[^\"]|\"\")*)\"|([^,]*))(,|$)").matcher(data);
		while (m.find()) {
			vals.add(m.group(1) != null ? m.group(1).replace("\"\"", "\"") : m.group(2));
			// Stops at the end of the row; without the break, the next find would match an empty
			// string at the end and add a spurious empty value.
			if (m.group(3).isEmpty())
				break;
		}
		return vals.toArray(new String[vals.size()]);
	}

	/**
	 * Uses the database field as left by the caller, which is always an import method that has
	 * opened it for writing.
	 */
	private boolean checkVehID (int rowid, String vehid) {
		// True only when that exact row id holds that exact vehicle name.
		String sql = "select * from Veh_Table where _id="+rowid+" and vehid='"+escapeSingleQuotes(vehid)+"'";
		Cursor c = database.rawQuery(sql, null);
		if(c.moveToFirst())
			return true;
		return false;
	}

	//to check if the default car is the only car present in system 
	//and there is no trip against this car
	//and delete the car 
	private long chkDefCarAndDel()	{
		// Returns the number of vehicle rows deleted, so it is 0 when nothing was removed.
		long res = 0;
		String sql = "select make from Veh_Table";
		Cursor c = database.rawQuery(sql, null);
		// The default vehicle is recognised by its make equalling the def_car string, and only
		// when it is the single vehicle row.
		if(c.moveToFirst() && c.getCount() == 1 && c.getString(0).equals(context.getString(R.string.def_car))) {
			// A quote in the def_car string would break this literal, since it is not passed
			// through escapeSingleQuotes.
			sql = "select * from Log_Table where vehid='"+context.getString(R.string.def_car)+"'";
			Cursor cur = database.rawQuery(sql, null);
			// The delete targets row id 1. If the lone default vehicle has another id, nothing is
			// deleted and 0 is returned, so the caller falls back to addVeh.
			if(cur.getCount() == 0)
				res = deleteVeh(1, context.getString(R.string.def_car));
		}
		return res;
	}

	/**
	 * Imports one CSV stream into the table named by tName, using the same row rules as dbImport.
	 * The caller chooses which streams to pass and in what order. Returns "pass", or "fail" on any
	 * exception.
	 */
	public String importFromGD(InputStream is, String tName) {

		String data, col;
		String[] colArr = null, dataArr;
		openWritable();
		try {
			//------------------------------------ Log Table
			if(tName.equals(LogTable))
			{
				// Closing the BufferedReader also closes the InputStreamReader and the stream it
				// wraps.
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				col = br.readLine();
				colArr = col.split(",");
				Calendar cal;
				cal = Calendar.getInstance(Locale.FRANCE);
				String insertStr1 = "insert into "+ LogTable +" (_id, vehid, depdate, depodo, deploc, arrdate, arrodo, arrloc, type, taxDedRate, parking, toll, taxded, " +
						"date, month, year, hour, min, notes) values(";
				String insertStr2 = ")";
				while((data = br.readLine()) != null)
				{
					StringBuilder sb = new StringBuilder(insertStr1);
					ArrayList<Object> args = new ArrayList<Object>();

					//read first column (Row ID)
					dataArr = data.split(",");
					sb.append("?,");
					args.add(dataArr[0]);

					//read second column (VehID)
					sb.append("?,");
					args.add(dataArr[1]);

					//read third column (DepDate)
					sb.append("?,");
					args.add(dataArr[2]);
					// As in dbImport, date, month, year, hour and min come from depdate rather
					// than from the file.
					cal.setTimeInMillis(Long.valueOf(dataArr[2]));

					//read fourth column (DepOdo)
					sb.append("?,");
					args.add(dataArr[3]);

					//read fifth column (DepLoc)
					sb.append("?,");
					args.add(dataArr[4]);

					//read sixth column (ArrDate)
					sb.append("?,");
					args.add(dataArr[5]);

					//read seventh column (ArrOdo)
					sb.append("?,");
					args.add(dataArr[6]);

					//read eight column (ArrLoc)
					sb.append("?,");
					args.add(dataArr[7]);

					//read ninth column (Type)
					sb.append("?,");
					args.add(dataArr[8]);

					//read tenth column (taxDedRate)
					sb.append("?,");
					args.add(dataArr[9]);

					//read eleventh column (parking)
					sb.append("?,");
					args.add(dataArr[10]);

					//read twelfth column (toll)
					sb.append("?,");
					args.add(dataArr[11]);

					//read thirteenth column (taxded)
					sb.append("?,");
					args.add(dataArr[12]);

					sb.append("?,?,?,?,?,");
					args.add(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
					args.add(String.valueOf(cal.get(Calendar.MONTH)));
					args.add(String.valueOf(cal.get(Calendar.YEAR)));
					args.add(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
					args.add(String.valueOf(cal.get(Calendar.MINUTE)));

					sb.append("?");
					if(dataArr.length >= 14)
						args.add(dataArr[13]);//notes
					else
						args.add("");//add empty notes

					sb.append(insertStr2);

					try
					{
						database.execSQL(sb.toString(), args.toArray());
					}
					//insertion failed probably due to duplicate _id. Odd in this case. But, fine. Do nothing.
					catch (SQLException e) {
						//if it is 'SQLiteConstraintException' then it simply couldn't have inserted the same values
						e.printStackTrace();
						if(e.toString().contains("SQLiteConstraintException"))
							continue;
						else {
							br.close();
							throw e;
						}
					}
				}
				br.close();				
			}

			//------------------------------------ Veh_Table
			else if(tName.equals(VehTable)) {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				col = br.readLine();
				colArr = col.split(",");
				String insertStr1 = "insert into "+ VehTable +" (_id, make, model, year, lic, vin, insuranceNo, notes, picture, vehid) values(";
				String insertStr2 = ")";
				while((data = br.readLine()) != null)
				{
					StringBuilder sb = new StringBuilder(insertStr1);
					ArrayList<Object> args = new ArrayList<Object>();

					//read first column (Row ID)
					dataArr = splitRow(data, 10);
					// splitRow keeps a quoted value with commas, such as a note, in one column, as
					// dbImport does.
					sb.append("?,");
					args.add(dataArr[0]);

					//read second column (Make)
					sb.append("?,");
					args.add(dataArr[1]);

					//read third column (Model)
					sb.append("?,");
					args.add(dataArr[2]);

					//read fourth column (Year)
					sb.append("?,");
					args.add(dataArr[3]);

					//read fifth column (Lic)
					sb.append("?,");
					args.add(dataArr[4]);

					//read sixth column (Vin)
					sb.append("?,");
					args.add(dataArr[5]);

					//read seventh column (Insurance No)
					sb.append("?,");
					args.add(dataArr[6]);

					//read eigth column (Notes)
					sb.append("?,");
					args.add(dataArr[7]);

					//read ninth column (Pic Path)
					sb.append("?,");
					args.add(dataArr[8]);
					
					//read tenth column (Vehid)
					sb.append("?");
					args.add(dataArr[9]);

					sb.append(insertStr2);
					try
					{
						database.execSQL(sb.toString(), args.toArray());
					}
					//insertion failed probably due to duplicate _id. Try update then
					catch (SQLException e) {
						//if the row with this _id already holds this vehid, update it instead of inserting
						if(e.toString().contains("SQLiteConstraintException"))
						{
							if(checkVehID(Integer.valueOf(dataArr[0]), dataArr[9]))
							{
								updateVeh(Integer.valueOf(dataArr[0]), dataArr[1], dataArr[2], dataArr[3], dataArr[4], dataArr[5], dataArr[6], dataArr[7], dataArr[8], dataArr[9]);
							}
							else {
								long default_car_del = chkDefCarAndDel();
								if(default_car_del>0) 
									database.execSQL(sb.toString(), args.toArray());
								else
									// Another vehicle holds the row id: the backed-up one gets a new id (insert gives
									// -1 when its name is there already).
									addVeh(dataArr[1], dataArr[2], dataArr[3], dataArr[4], dataArr[5], dataArr[6], dataArr[7], dataArr[8]);
							}
						}
						else {
							br.close();
							throw e;
						}
					}
				}
				br.close();
				// Runs only for the vehicle stream and only after it was read without an escaping
				// error.
				MainActivity.storeVehids();
			}

			//------------------------------------ Trip_Types
			else {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				col = br.readLine();
				colArr = col.split(",");
				String insertStr1 = "insert into "+ ExpTypeTable +" (_id, typeName, rate) values(";
				String insertStr2 = ")";
				while((data = br.readLine()) != null)
				{
					StringBuilder sb = new StringBuilder(insertStr1);
					ArrayList<Object> args = new ArrayList<Object>();

					//read first column (Row ID)
					dataArr = data.split(",");
					sb.append("?,");
					args.add(dataArr[0]);

					//read second column (Type Name)
					sb.append("?,");
					args.add(dataArr[1]);

					//read third column (Rate)
					sb.append("?");
					args.add(dataArr[2]);

					sb.append(insertStr2);
					try
					{
						database.execSQL(sb.toString(), args.toArray());
					}
					//insertion failed probably due to duplicate _id. Odd in this case. But, fine. Do nothing.
					catch (SQLException e) {
						//if it is 'SQLiteConstraintException' then it simply couldn't have inserted the same values
						if(e.toString().contains("SQLiteConstraintException"))
							continue;
						else {
							e.printStackTrace();
							br.close();
							throw e;
						}						
					}
				}
				br.close();
			}
			// A missing table name never reaches here as an error: any tName that is not the log
			// or vehicle table is read as trip types.
			return "pass";
		} catch (Exception e) {
			e.printStackTrace();
			return "fail";
		}
	}

	/**
	 * "1=1" lets every filter below start with " and ". A calDate of 0 or less means no date
	 * filter. The first two entries of search_date_filter select the trips departing after and
	 * before the day that starts at calDate, and anything else those departing on that day.
	 */
	public Cursor searchRecord(String dateFilter, long calDate, String[] notesContaining, String vehId) {
		// Builds the query by appending filters. Only the date filters use bound arguments; the
		// note and vehicle filters are quoted inline.
		String sql;
		String[] args = null;
		openReadable();
		String[] filter_choice = context.getResources().getStringArray(R.array.search_date_filter);
		// Matched by exact string equality with the resource array, so dateFilter must be one of
		// its entries.
		String greaterThan = filter_choice[0];
		String lessThan = filter_choice[1];
		sql = "select * from Log_Table where 1=1";
		if(calDate > 0)
		{
			// Calendar.add moves by one calendar day, so a day of 23 or 25 hours across a clock
			// change still ends at the next midnight.
			Calendar nextDay = Calendar.getInstance();
			nextDay.setTimeInMillis(calDate);
			nextDay.add(Calendar.DATE, 1);
			// "After" starts at the following day, so trips on the chosen day are excluded. For a
			// day starting at D, this gives depdate >= D + 1 day.
			if(dateFilter.equals(greaterThan)) {
				sql = sql+" and depdate>=?";
				args = new String[] {String.valueOf(nextDay.getTimeInMillis())};
			}
			else if (dateFilter.equals(lessThan)) {
				// "Before" ends at the start of the chosen day, since calDate is the first
				// millisecond of that day.
				sql = sql+" and depdate<"+calDate;				
			}
			else {
				// "On" is the half-open range [D, D + 1 day), so a trip at midnight of the next
				// day is not counted.
				sql = sql+" and depdate>=? and depdate<?";
				args = new String[] {String.valueOf(calDate), String.valueOf(nextDay.getTimeInMillis())};
			}
		}
		// Terms are combined with OR. For ["a","b"] the result is " and (notes like '%a%' or notes
		// like '%b%')". A % or _ inside a term keeps its LIKE meaning.
		if(notesContaining != null && notesContaining.length > 0)
		{
			sql = sql + " and (";
			for(int i=0; i<notesContaining.length; i++)
				sql = sql + "notes like '%" + escapeSingleQuotes(notesContaining[i]) + "%' or ";
			// Removes the final " or " of four characters before the closing bracket.
			sql = sql.substring(0, sql.length()-4);
			sql = sql + ")";
		}
		if(!vehId.equals(context.getString(R.string.all_vehicles))) {
			sql = sql + " and vehid = '"+ escapeSingleQuotes(vehId) +"'";
		}		
		// args stays null when no placeholder was added, as with the "before" filter or when there
		// is no date.
		return database.rawQuery(sql, args);
	}

	public Cursor getVehDetails(String vehId) {
		String sql;
		openReadable();
		// Returns the vehicle's columns without vehid; an unknown name gives an empty cursor.
		sql = "select _id, make, model, year, lic, vin, insuranceNo, notes, picture from Veh_Table where vehid='"+ escapeSingleQuotes(vehId) +"'";
		return database.rawQuery(sql, null);
	}

	/**
	 * Writes new values to vehicle row rowid and renames its trips. vehId must be the vehicle's
	 * current name, because trips are found by it, while the new name is always rebuilt from make
	 * and model.
	 */
	public long updateVeh(int rowid, String mk, String md, String year, String lc, String vin, String insuranceNo, String notes, String pic_path, String vehId) {
		long result;
		openWritable();
		String vid;
		if(mk.isEmpty())
			vid = md;
		else if(md.isEmpty())
			vid = mk;
		else
			vid = mk + " " + md;
		ContentValues cv = new ContentValues();
		cv.put("make", mk);
		cv.put("model", md);
		cv.put("year", year);
		cv.put("lic", lc);
		cv.put("vin", vin);
		cv.put("insuranceNo", insuranceNo);
		cv.put("notes", notes);
		cv.put("picture", pic_path);
		cv.put("vehid", vid);
		try {
			// A failure here returns -1 before any trip is touched.
			result = database.update(VehTable, cv, "_id="+rowid, null);
		}
		catch (Exception e) {
			return -1;
		}
		//updating the vehid column in Log_Table so that the vehids are in synch
		ContentValues conV = new ContentValues();
		conV.put("vehid", vid);
		// Example: a vehicle "A B" given model "C" becomes "A C", and every trip logged under "A
		// B" moves to "A C". With no name change, this rewrites the same value.
		database.update(LogTable, conV, "vehid='"+escapeSingleQuotes(vehId)+"'", null);
		return result;
	}

	/**
	 * Removes the vehicle row by id and its trips by name. Returns the vehicle rows deleted, or -1
	 * when that delete throws.
	 */
	public long deleteVeh(int rowid, String vehId) {
		long res;
		openWritable();
		//deleting the row from Veh_Table
		try {
			res = database.delete(VehTable, "_id="+rowid, null);
		}
		catch (Exception e) {
			return -1;
		}
		//deleting the rows in Log_Table with vehid = vehId 
		database.delete(LogTable, "vehid='"+escapeSingleQuotes(vehId)+"'", null);
		//if no vehicle is left, then delete all rows in Log_Table
		String sql = "select count(*) from Veh_Table";
		// Once the last vehicle is gone, the trip table is emptied too, including trips whose
		// vehid matched no vehicle.
		Cursor c = database.rawQuery(sql, null);
		if(c.moveToFirst() && c.getInt(0)==0)
			database.delete(LogTable, null, null);
		// The count of vehicle rows removed; trip deletions are not reflected in it.
		return res;
	}

	/**
	 * Every saved location row in table order.
	 */
	public Cursor getLocs() {
		openReadable();
		String sql = "select * from Loc_Table";
		return database.rawQuery(sql, null);
	}

	/**
	 * Does not open the database itself, so a method that sets the database field must have been
	 * called first on this instance.
	 */
	public void addLoc(String address, double lat, double longi) {
		ContentValues cv = new ContentValues();
		cv.put("address", address);
		cv.put("lat", lat);
		cv.put("long", longi);
		database.insert(LocTable, null, cv);
	}

	/**
	 * Like addLoc, relies on an earlier open call. Only the address changes, and lat and long stay
	 * as stored.
	 */
	public void updateLoc(String address, int rowid) {
		ContentValues cv = new ContentValues();
		cv.put("address", address);		
		database.update(LocTable, cv, "_id="+rowid, null);
	}

	/**
	 * Runs the same distance query as getTripDistByType but returns every type's total instead of
	 * the top one.
	 */
	public HashMap getTripDistByTypeForGraph(String vehId,
			long fromDate, long toDate) {
		openReadable();
		HashMap typeDistHM;
		String sql;
		if(fromDate == 0 || toDate == 0) {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(arrodo-depodo) from Log_Table where arrodo>0 group by type";
			}
			else {
				sql = "select type, sum(arrodo-depodo) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrodo>0 group by type";
			}
		}
		else {				
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(arrodo-depodo) from Log_Table where arrodo>0 and depdate >= "+fromDate+" and depdate <= "+toDate+" group by type";
			}
			else {
				sql = "select type, sum(arrodo-depodo) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and arrodo>0 and depdate >= "+fromDate+" and depdate <= "+toDate+" group by type";
			}
		}			
		Cursor c = database.rawQuery(sql, null);
		typeDistHM = new HashMap<String, Float>();
		if (c.moveToFirst()) {
			do
			{
				// Maps type text to summed distance; a NULL type becomes a null key.
				typeDistHM.put(c.getString(0), c.getFloat(1));
			} while(c.moveToNext());
		}
		return typeDistHM;		
	}

	/**
	 * Per-type tax deduction totals for every type, built as getTripTaxDedByType builds them.
	 */
	public HashMap getTripTaxDedByTypeForGraph(String vehId,
			long fromDate, long toDate) {
		openReadable();
		HashMap typeTaxDedHM;
		String sql;
		if(fromDate == 0 || toDate == 0) {
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(taxded) from Log_Table group by type";
			}
			else {
				sql = "select type, sum(taxded) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' group by type";
			}
		}
		else {		
			if(vehId.equals(context.getString(R.string.all_vehicles))) {
				sql = "select type, sum(taxded) from Log_Table where depdate >= "+fromDate+" and depdate <= "+toDate+" group by type";
			}
			else {
				sql = "select type, sum(taxded) from Log_Table where vehid='"+escapeSingleQuotes(vehId)+"' and depdate >= "+fromDate+" and depdate <= "+toDate+" group by type";				
			}
		}			
		Cursor c = database.rawQuery(sql, null);
		typeTaxDedHM = new HashMap<String, Float>();
		if (c.moveToFirst())
		{
			do
			{
				typeTaxDedHM.put(c.getString(0), c.getFloat(1));
			} while(c.moveToNext());
		}
		return typeTaxDedHM;
	}

	//Scheduler 

	public long addSched(String type, String days, long from_time, long to_time) {
		// Writes after openReadable, which works because the helper normally returns the
		// read-write connection; on a read-only fallback the insert would fail and return -1.
		openReadable();
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("days", days);
		cv.put("from_time", from_time);
		cv.put("to_time", to_time);
		return database.insert(SchedTable, null, cv);
	}

	/**
	 * Replaces all four fields of schedule id and returns the number of rows changed.
	 */
	public int updSched(int id, String type, String days, long from_time, long to_time) {
		openReadable();
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("days", days);
		cv.put("from_time", from_time);
		cv.put("to_time", to_time);
		return database.update(SchedTable, cv, "_id="+id, null);
	}

	/**
	 * Returns the number of schedule rows removed.
	 */
	public int delSched(int id) {
		openReadable();
		return database.delete(SchedTable, "_id="+id, null);
	}

	public Cursor getSched() {
		openReadable();
		String sql = "select * from " + SchedTable;
		return database.rawQuery(sql, null);
	}

	/**
	 * An empty cursor when no schedule has this id.
	 */
	public Cursor getSchedRow(int id) {
		openReadable();
		String sql = "select * from " + SchedTable + " where _id="+id;
		return database.rawQuery(sql, null);
	}

	//Takes days (seperated by commas), from time (in ms), to time (in ms), id of the row, which should be ignored while comparing
	//Returns the type name if match is found, empty string otherwise
	public String checkOverlappingSched(String days, long ft, long tt, int id) {
		// Excludes row id so that an edited schedule is not compared with itself; a new schedule
		// should pass an id that no row holds.
		openReadable();
		String return_type = "";
		// The three tests together catch every overlap, with touching ends counting. For a new
		// 9:30–11:00: an existing 9:00–10:00 ends inside it, 10:00–12:00 starts inside it, and
		// 8:00–12:00 covers it.
		String sql = "select type, days from " + SchedTable + " where _id!="+id+" and ((to_time>="+ft+" and to_time<="+tt+") or " +
				"(from_time>="+ft+" and from_time<="+tt+") or (from_time<="+ft+" and to_time>="+tt+"))";
		Cursor c = database.rawQuery(sql, null);   
		if(c.moveToFirst())
		{
			do
			{	
				// Spaces are removed from the stored days before splitting, but the days argument
				// is used as passed.
				String[] db_days = c.getString(1).replace(" ", "").split(",");
				for(int i=0; i<db_days.length; i++)
				{
					// A substring test on the raw days text; the first time-overlapping row with
					// any shared day decides the result.
					if(days.contains(db_days[i]))
					{
						return_type = c.getString(0);
						return return_type;
					}
				}
			} while(c.moveToNext());	
		}    
		return return_type;
	}

	//This sets an alarm to fire the trial expired popup after the trial period
	public void setTrialAlarm() {
		// Schedules an alarm to fire TRIAL_PERIOD_DAYS days after the first-popup date stored in
		// preferences.
		SharedPreferences spAuto = context.getSharedPreferences(context.getString(R.string.SPAuto), 0);
		// With no stored date this is 0, so the target lies 15 days after the epoch, already in
		// the past, and AlarmManager delivers such an alarm promptly.
		long fp_date = spAuto.getLong(context.getString(R.string.SPCFirstPopUpDate), 0);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, TrialExpired.class);
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for this request code and updates its
		// extras, so no second pending broadcast is created.
		PendingIntent pi = PendingIntent.getBroadcast(context, trial_alarm, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fp_date);
		// Adds whole calendar days, so clock changes in between do not move the time of day.
		cal.add(Calendar.DAY_OF_MONTH, TRIAL_PERIOD_DAYS);
		// An RTC alarm does not wake a sleeping device; it is delivered when the device next
		// wakes.
		am.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
	}
}
