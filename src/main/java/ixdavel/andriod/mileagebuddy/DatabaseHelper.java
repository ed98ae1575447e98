/*
 * Defines and manages the app's SQLite database. A fresh install creates the vehicle, trip log,
 * expense type, location and schedule tables, then seeds the expense types with rates read from
 * string resources. Upgrades from older schema versions add only the tables those versions lacked.
 * getInstance lazily creates one shared helper, and closeDB closes it.
 */
package ixdavel.andriod.mileagebuddy;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DBName = "DB_MileageBuddy";

	private static final String VehTable = "Veh_Table";
	private static final String LogTable = "Log_Table";
	private static final String ExpTypeTable = "Exp_Type_Table";
	private final static String LocTable="Loc_Table";
	private final static String SchedTable="Sched_Table";

	/**
	 * Schema version 3. onUpgrade holds one guarded step per earlier version, so raising this
	 * number needs a matching branch there.
	 */
	private static int versionNumber = 3;
	private static DatabaseHelper dbHelper = null;
	Context ctx;

	public DatabaseHelper(Context context) {
		super(context, DBName, null, versionNumber);
		ctx = context;
	}

	/**
	 * The first call creates the helper and keeps it. Later calls ignore their ctx argument and
	 * return that first instance.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(ctx);
		}
		return dbHelper;
	}

	/**
	 * Does nothing if getInstance has never been called, because helpers built with the public
	 * constructor are not stored here.
	 */
	public static void closeDB() {
		if (dbHelper != null)
			dbHelper.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createVehTable(db); // run for every first time install
		createMileageLog(db);
		createExpTypeTable(db);
		createLocTable(db);
		createSchedTable(db);
		populateTripTypes(db);
	}

	/**
	 * The checks are independent and cumulative. An upgrade from version 1 creates both the
	 * location and schedule tables, while one from version 2 creates only the schedule table.
	 * Fresh installs get both through onCreate instead.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 2) {
			createLocTable(db);
		}
		
		if(oldVersion < 3){
			createSchedTable(db);
		}
	}

	private void createVehTable(SQLiteDatabase db) {
		String DBCreate = "Create Table " + VehTable
				+ "(_id integer primary key autoincrement, " + "make text, "
				+ "model text, lic text, vehid text, year text default '', "
				+ "vin text default '', " + "insuranceNo text default '', "
				+ "notes text default '', " + "picture text default '', "
				+ "unique (vehid))";
		db.execSQL(DBCreate);
	}

	private void createMileageLog(SQLiteDatabase db) {
		String DBCreate = "Create Table " + LogTable
				+ "(_id integer primary key autoincrement, "
				+ "vehid text, depdate integer, depodo integer, deploc text, "
				+ "arrdate integer, arrodo integer, "
				+ "arrloc text, " + "type text, " + "taxDedRate float, "
				+ "parking float, toll float, taxded float, "
				+ "date integer, month integer, " 
				+ "year integer, hour integer, min integer, "
				+ "notes text default '', " + "receipt text default '')";
		db.execSQL(DBCreate);
	}

	private void createExpTypeTable(SQLiteDatabase db) {
		String DBCreate = "Create Table " + ExpTypeTable
				+ "(_id integer primary key autoincrement, "
				+ "typeName text default '', " + "rate float default 0, "
				+ "unique (typeName))";
		db.execSQL(DBCreate);
	}
	
	private void createLocTable(SQLiteDatabase db){
		String DBCreate = "Create Table "+LocTable+
				"(_id integer primary key autoincrement, "
				+"address text default '', "
				+"lat float default 0, "
				+"long float default 0, "
				+"unique (lat, long))";
		db.execSQL(DBCreate);
	}
	
	private void createSchedTable(SQLiteDatabase db){
		String DBCreate = "Create Table "+SchedTable+
				"(_id integer primary key autoincrement, "
				+"type text, "
				+"days text, "
				+"from_time long default 0, "
				+"to_time long default 0)";
		db.execSQL(DBCreate);
		
	}
	
	/**
	 * Populates the expensetype table with default values
	 * @param db the database being created
	 */
	private void populateTripTypes(SQLiteDatabase db){
		ArrayList<String> types = new ArrayList<String>();
		ArrayList<Float> rates = new ArrayList<Float>();
		types.add(ctx.getString(R.string.business));
		types.add(ctx.getString(R.string.medical));
		types.add(ctx.getString(R.string.moving));
		types.add(ctx.getString(R.string.charity));
		types.add(ctx.getString(R.string.personal));

		// Each rate is parsed from its string resource, so a non-numeric value throws
		// NumberFormatException and aborts onCreate. Rates are matched to types by list index.
		rates.add(Float.valueOf(ctx.getString(R.string.business_rate)));
		rates.add(Float.valueOf(ctx.getString(R.string.medical_rate)));
		rates.add(Float.valueOf(ctx.getString(R.string.moving_rate)));
		rates.add(Float.valueOf(ctx.getString(R.string.charity_rate)));
		// Personal trips get a zero rate.
		rates.add(Float.valueOf(0));

		// A type name that repeats an earlier one breaks the unique typeName constraint. The error
		// is printed and that row is skipped.
		for (int i = 0; i < types.size(); i++) {
			String temp = "insert into " + ExpTypeTable + "(typeName, rate)"
					+ " values('" + escapeSingleQuotes(types.get(i)) + "'," + rates.get(i) + ")";
			try {
				db.execSQL(temp);
			} catch (SQLiteConstraintException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Doubles each single quote for the SQL literal, so Driver's becomes Driver''s.
	 */
	private String escapeSingleQuotes(String text){
		return text.replace("'", "''");
	}
}
