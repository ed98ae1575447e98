/*
 * Plain data holder for one record: vehicle id, departure and arrival times, odometer readings and
 * locations, a type, rate, parking, toll and tax deduction amounts, date parts, notes and a
 * receipt image path. Each of its fields has a getter and a setter that store and return the value
 * as given. RecordList writes and reads these fields in a fixed order to pass lists of records
 * between activities.
 */
package ixdavel.andriod.mileagebuddy;

public class Record {

	private int rowID;
	private String vehID;
	/**
	 * depDate and arrDate are long values kept apart from the int date, month, year, hour and min
	 * fields; the setters store each one on its own, and nothing here ties them together.
	 */
	private long depDate;
	private float depOdo;
	private String depLoc;
	private long arrDate;
	private float arrOdo;
	private String arrLoc;
	private String type;
	private float parking;
	private float toll;
	private float rate;
	private float taxDed;
	private int date;
	private int month;
	private int year;
	private int hour;
	private int min;
	private String notes;
	private String receiptPath;
	
	/**
	 * Leaves numbers at zero and strings null; RecordList uses this constructor and then fills
	 * every field through the setters.
	 */
	public Record(){		
		
	}

	/**
	 * The parameter order differs from the field order: rate comes before parking and toll. A call
	 * such as (..., type, 0.5f, 3f, 2f, ...) therefore sets rate 0.5, parking 3 and toll 2.
	 */
	public Record(int rowID, String vehID, long depDate, float depOdo, String depLoc, long arrDate, float arrOdo, String arrLoc,
				String type, float rate, float parking, float toll, float taxDed, int date, int month, int year, int hour, int min, 
				String notes, String receiptPath){
		this.rowID = rowID;
		this.vehID = vehID;
		this.depDate = depDate;
		this.depOdo = depOdo;
		this.depLoc = depLoc;
		this.arrDate = arrDate;
		this.arrOdo = arrOdo;
		this.arrLoc = arrLoc;
		this.type = type;
		this.parking = parking;
		this.toll = toll;
		this.rate = rate;
		this.taxDed = taxDed;
		this.date = date;
		this.month = month;
		this.year = year; 
		this.hour = hour;
		this.min = min;
		this.notes = notes;
		this.receiptPath = receiptPath;
	}


	public void setRowID(int rowID) {
		this.rowID = rowID;
	}

	public int getRowID() {
		return rowID;
	}  
	
	public void setVehID(String vehID) {
		this.vehID = vehID;
	}

	public String getVehID() {
		return vehID;
	}
		
	public void setDepDate(long depDate) {
		this.depDate = depDate;
	}

	public long getDepDate() {
		return depDate;
	}  

	public void setDepOdo(float depOdo) {
		this.depOdo = depOdo;
	}

	public float getDepOdo() {
		return depOdo;
	}  
	
	public void setDepLoc(String depLoc) {
		this.depLoc = depLoc;
	}

	public String getDepLoc() {
		return depLoc;
	}	
	
	public void setArrDate(long arrDate) {
		this.arrDate = arrDate;
	}

	public long getArrDate() {
		return arrDate;
	}  

	public void setArrOdo(float arrOdo) {
		this.arrOdo = arrOdo;
	}

	public float getArrOdo() {
		return arrOdo;
	}  
	
	public void setArrLoc(String arrLoc) {
		this.arrLoc = arrLoc;
	}

	public String getArrLoc() {
		return arrLoc;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}  

	public void setRate(float rate) {
		this.rate = rate;
	}

	public float getRate() {
		return rate;
	}  
	
	public void setParking(float parking) {
		this.parking = parking;
	}
	
	public float getParking() {
		return parking;
	}  

	public void setToll(float toll) {
		this.toll = toll;
	}
	
	public float getToll() {
		return toll;
	}  

	public void setTaxDed(float taxDed) {
		this.taxDed = taxDed;
	}
	
	public float getTaxDed() {
		return taxDed;
	}  
	
	public void setDate(int date) {
		this.date = date;
	}
	
	public int getDate() {
		return date;
	}  
	
	public void setMonth(int month) {
		this.month = month;
	}
	
	public int getMonth() {
		return month;
	}  

	public void setYear(int year) {
		this.year = year;
	}
	
	public int getYear() {
		return year;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}
	
	public int getHour() {
		return hour;
	}

	public void setMin(int min) {
		this.min = min;
	}
	
	public int getMin() {
		return min;
	}  
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setReceiptPath(String receiptPath) {
		this.receiptPath = receiptPath;
	}
	
	public String getReceiptPath() {
		return receiptPath;
	}
}
