/*
 * Lets a list of records travel inside a Bundle by flattening each record's fields into a Parcel
 * and rebuilding them on the other side. writeToParcel writes the count and then each record's
 * twenty fields. The Parcel constructor reads them back through readFromParcel in the same order.
 */
package ixdavel.andriod.mileagebuddy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RecordList extends ArrayList<Record> implements Parcelable {		
	private static final long serialVersionUID = 1L;

	//Using this Parcelable Creator, you generate instances to read data from the Parcel
     public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    	
         @Override
         public RecordList createFromParcel(Parcel in) {
             return new RecordList(in); 
         }
 
         @Override
         public Object[] newArray(int size) {
             return null;
         }    	
     };    
     
     public RecordList() {    	 
     }
     
     /**
      * Reading must mirror writeToParcel exactly. The Parcel holds no field names, so one value
      * read in the wrong order or with the wrong type shifts every later value.
      */
     public RecordList(Parcel in) {
         readFromParcel(in);
     }     
           
     private void readFromParcel(Parcel in) {
         // Clearing first means the list holds only what the Parcel supplies; with a count of zero
         // the list ends empty.
         clear();
         int size = in.readInt();
         // For a count of 2, the loop reads twenty values for the first record and then twenty for
         // the second, in the sequence writeToParcel produced.
         for (int i=0; i<size; i++) {
        	Record rec = new Record();
 			rec.setRowID(in.readInt());
 			rec.setVehID(in.readString());
 			rec.setDepDate(in.readLong());
 			rec.setDepOdo(in.readFloat());
 			rec.setDepLoc(in.readString());
 			rec.setArrDate(in.readLong());
 			rec.setArrOdo(in.readFloat());
 			rec.setArrLoc(in.readString());
 			rec.setType(in.readString());
 			// Rate is read before parking and toll, matching the write side rather than the order
 			// in which Record declares its fields.
 			rec.setRate(in.readFloat());
 			rec.setParking(in.readFloat());
 			rec.setToll(in.readFloat());
 			rec.setTaxDed(in.readFloat());
 			rec.setDate(in.readInt());
 			rec.setMonth(in.readInt());
 			rec.setYear(in.readInt());
 			rec.setHour(in.readInt());
 			rec.setMin(in.readInt());
 			rec.setNotes(in.readString());
 			rec.setReceiptPath(in.readString());
             add(rec);
         }
     }     
     
     @Override
      public int describeContents() {
          // Zero means that the flattened list carries no file descriptors.
          return 0;
      }
 
     //The method you use to actually write your data to the Parcel.
     @Override
     public void writeToParcel(Parcel dest, int flags) {
         int size = size();
         dest.writeInt(size);
         for (int i=0; i<size; i++) {
             Record rec = get(i);
             dest.writeInt(rec.getRowID());
             dest.writeString(rec.getVehID());
             dest.writeLong(rec.getDepDate());
             dest.writeFloat(rec.getDepOdo());
             dest.writeString(rec.getDepLoc());
             dest.writeLong(rec.getArrDate());
             dest.writeFloat(rec.getArrOdo());
             dest.writeString(rec.getArrLoc());
             dest.writeString(rec.getType());
             dest.writeFloat(rec.getRate());
             dest.writeFloat(rec.getParking());
             dest.writeFloat(rec.getToll());
             dest.writeFloat(rec.getTaxDed());
             dest.writeInt(rec.getDate());
             dest.writeInt(rec.getMonth());
             dest.writeInt(rec.getYear());
             dest.writeInt(rec.getHour());
             dest.writeInt(rec.getMin());
             dest.writeString(rec.getNotes());
             dest.writeString(rec.getReceiptPath());
         }
     }
 }
