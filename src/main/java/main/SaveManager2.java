/*
 * Saves and loads a single game record in the MIDP record store named "HD". The slot arguments are
 * ignored and only index 0 of the three-entry static arrays is used. `saveGame` writes a save
 * flag, the save time as text, the map type, the map variant and then the player's own data, and
 * `loadGame` reads them back in that same order. The player object must exist on the world screen
 * for either to work.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import app.merchant.WorldScreen;

public final class SaveManager2 {
   private static boolean[] hasSave;
   private static String[] saveTimes;
   private static byte[] savedMapTypes;
   private static byte[] savedMapVariants;

   
   /**
    * Treats any failure to open the store the same as having no records.
    */
   public static boolean isSaveEmpty() {
     boolean empty = false;
     try {
       RecordStore r;
       if ((r = RecordStore.openRecordStore("HD", true)).getNumRecords() == 0) {
         empty = true;
       }
       r.closeRecordStore();
     }
     catch (Exception ex) {
       empty = true;
       ex.printStackTrace();
     }
     return empty;
   }


   /**
    * Reads record 1 only. If the flag is false, nothing else is read. On an exception, the
    * returned flag keeps whatever value it had before.
    */
   public static boolean loadGame(int slot) { 
   try {
       RecordStore r;
       byte[] buf;
       DataInputStream in;
       r = RecordStore.openRecordStore("HD", true);
       buf = r.getRecord(1);
       ByteArrayInputStream bis = new ByteArrayInputStream(buf);
       in = new DataInputStream(bis);
       hasSave[0] = in.readBoolean();
       if (hasSave[0]) {
         saveTimes[0] = in.readUTF();
         savedMapTypes[0] = in.readByte();
         savedMapVariants[0] = in.readByte();
         WorldScreen.getInstance().getPlayer().load(in);
       }
       in.close();
       bis.close();
       r.closeRecordStore();
     } catch (Exception e) {
		e.printStackTrace();
     }
     return hasSave[0];
   }
 
   
   public static void saveGame(int slot) {
     try {
	RecordStore r;
	 ByteArrayOutputStream bos;
	 DataOutputStream out;
	 byte[] buf;
     
     r = RecordStore.openRecordStore("HD", true);
     bos = new ByteArrayOutputStream();
     out = new DataOutputStream(bos);

     hasSave[0] = true;
     out.writeBoolean(hasSave[0]);
       
     Calendar d = Calendar.getInstance();
     
     // `HOUR` is 0 to 11, so 12 is added for PM to get 24-hour time; for example, 3:05:07 PM
     // becomes "15:05:07".
     int hour = d.get(Calendar.HOUR);
     int m = d.get(Calendar.MINUTE);
     int s = d.get(Calendar.SECOND);
     int amPm = d.get(Calendar.AM_PM);
     int h = amPm == Calendar.PM ? hour + 12 : hour;
     
     StringBuffer buffTime = new StringBuffer();
     buffTime.append(((h < 10) ? "0" : "")).append(h).append(":");
     buffTime.append(((m < 10) ? "0" : "")).append(m).append(":");
     buffTime.append(((s < 10) ? "0" : "")).append(s);
     
     saveTimes[0] = buffTime.toString();
     out.writeUTF(saveTimes[0] );
     // loadGame reads the map type and variant back into the same arrays.
     savedMapTypes[0] = WorldScreen.getInstance().getMapType();
     out.writeByte(savedMapTypes[0]);
     savedMapVariants[0] = WorldScreen.getInstance().getMapVariant();
     out.writeByte(savedMapVariants[0]);
       
     WorldScreen.getInstance().getPlayer().save(out);
     buf = bos.toByteArray();
     
    // The first save adds the only record, which gets id 1 in a new store; later saves overwrite
    // record 1, which `loadGame` reads.
    if (r.getNumRecords() == 0) 
    {
		for (int i1 = 0; i1 <= 0; i1++)
			r.addRecord(buf, 0, buf.length);
    }
    else
    	r.setRecord(1, buf, 0, buf.length);
        
     r.closeRecordStore();
     out.close();
     bos.close();
     } catch (Exception e) {
		e.printStackTrace();
     }
   }


   static {
     // The arrays have three entries each, but only index 0 is read or written; -1 marks a map
     // that has not been saved.
     hasSave = new boolean[] { false, false, false };
     saveTimes = new String[] { "", "", "" };
     savedMapTypes = new byte[] { -1, -1, -1 };
     savedMapVariants = new byte[] { -1, -1, -1 };
   }
}
