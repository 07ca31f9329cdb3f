/*
 * Opens per-congress SQLite databases that ship pre-filled as zip archives in assets, so no schema
 * is created in code and onCreate and onUpgrade are empty. copyDatabaseIfMissing probes for the
 * file by opening it read-only. When the probe fails, it unzips "<assetsFolder>/<name>.zip" into
 * the app's database directory. getDatabase and closeDatabase share a reference count so holders
 * of one helper share a single open handle. Because getInstance builds a new helper on every call,
 * that count and handle belong to each helper separately.
 */
package pl.bramevex.myconf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.bramevex.myconf.common.AppLog;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Number of getDatabase calls not yet matched by closeDatabase on this helper.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;
    /**
     * Directory part of the database path, created by copyFromAssets when it does not exist yet.
     */
    private String databaseDir;

    public static String EMPTY_DB_ARCHIVE = "emptydb.zip";
    
    private DatabaseHelper(Context context, String databaseName) {
        // The version is fixed at 1, and the empty onUpgrade means no migration ever runs.
        super(context, databaseName, null, 1);        
        String databasePath = context.getDatabasePath(databaseName).getAbsolutePath();  
        // Cuts the path at its last separator, so ".../databases/name" becomes ".../databases".
        databaseDir = databasePath.substring(0, databasePath.lastIndexOf(File.separatorChar));
    }
    
    public static synchronized DatabaseHelper getInstance(Context context, String databaseName) {
        // Returns null for a null or empty name. Otherwise it returns a new helper each time, with
        // nothing cached between calls.
        if (databaseName != null && databaseName.length() > 0) 
            return new DatabaseHelper(context.getApplicationContext(), databaseName);
        else
            return null;
    }
    
    // Reference-counted: only the first caller opens the database
    public synchronized SQLiteDatabase getDatabase(){
        // For example, the first getDatabase call raises the count to 1 and opens the database,
        // and a second call raises it to 2 and gets the same handle. Two closeDatabase calls then
        // bring the count back to 0 and close it.
        if (openCount.incrementAndGet() == 1) {
            database = this.getReadableDatabase();
        }   
        return database;
    }
    
    // Closes the database once the last holder releases it
    public synchronized void closeDatabase(){
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }
    
    // false when the database is missing and could not be copied
    public boolean copyDatabaseIfMissing(Context context, String path, String assetsFolder) {
    	    	
    	AppLog.verbose("DataBaseHelper", "Checking if DataBase exists in filesystem..");      
        if (databaseExists(context, path)) {
            AppLog.verbose("DataBaseHelper", "DataBase already exist in filesystem"); 
        }
        else {
        	AppLog.verbose("DataBaseHelper", "Copying DataBase from assets...");
            if (!copyFromAssets(context, path, assetsFolder))
                return false;
            AppLog.verbose("DataBaseHelper", "Copying finished.");
        }
        return true;
    }
    

    private boolean databaseExists(Context context, String path){
        SQLiteDatabase checkDB = null;

        try{
            // A read-only open succeeds only when the file exists and SQLite can open it. An
            // SQLiteException is treated as "missing", which leads to a copy.
            checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath(path).getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch(SQLiteException e) {
            AppLog.info("DataBaseHelper", "checkDataBase(), Database does't exist yet");
        }

        if (checkDB != null)
            checkDB.close();

        return checkDB != null;
    }

    
    /**
     * Every entry in the archive, whatever its name, is written to the same database file, so if
     * the archive holds several file entries only the last one remains. A directory entry creates
     * a directory at the database path instead. The method returns false on any IOException,
     * including a missing archive.
     */
    private boolean copyFromAssets(Context context, String path, String assetsFolder){

        File databaseDirectory = new File(databaseDir);
        if (!databaseDirectory.exists()) {
            databaseDirectory.mkdirs();
        }

        ZipEntry zipEntry = null;
        ZipInputStream is = null;
        
        FileOutputStream fos = null;
        BufferedOutputStream dest = null;
        int count = 0;
        
        byte data[] = new byte[2048];
        
        try {
            is = new ZipInputStream(context.getAssets().open(assetsFolder + "/" + path + ".zip"));
            zipEntry = is.getNextEntry();

            while(zipEntry != null){
                String outputFileFullPath = context.getDatabasePath(path).getAbsolutePath();
                File outputFile = new File(outputFileFullPath);
                // Removes the previous file before each entry is written, so no stale bytes from
                // an older copy remain.
                if(outputFile.exists()){
                    outputFile.delete();
                }
                if(zipEntry.isDirectory()){
                    outputFile.mkdirs();
                } else{
                    fos = new FileOutputStream(outputFileFullPath);
                    dest = new BufferedOutputStream(fos, 2048);
                    // read returns -1 at the end of the current entry, not of the whole archive;
                    // getNextEntry then moves on to the next entry.
                    while((count = is.read(data, 0, 2048)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                }
                is.closeEntry();
                zipEntry = is.getNextEntry();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            context.getDatabasePath(path).delete(); // no truncated database is left behind
            return false;
        }
        return true;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public synchronized void close() {
        if (database != null){
            database.close();
        }
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /**
     * Returns true only when Context.deleteDatabase actually removed the named database.
     */
    public static boolean deleteDatabase(Context context, String name) {
        return context.deleteDatabase(name);
    }
    
}
