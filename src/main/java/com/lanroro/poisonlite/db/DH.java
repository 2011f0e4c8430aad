/*
 * Manages the single read-only SQLite database that the app shares. On first open it unzips the
 * database from the APK assets into a file, preferring app-specific external storage, and it
 * reopens the cached handle whenever that handle has been closed. A version number kept in
 * SharedPreferences forces a fresh unpack when the stored value is lower than DB_VERSION. It also
 * holds table and column name constants, plus helpers that turn field lists into SQL column
 * expressions with aliases.
 */
package com.lanroro.poisonlite.db;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public class DH {
    private static final String TAG = "DBH";
    public static final String UNPACK = "dbh_unpack";
    /**
     * A static cached handle returned to every caller of getDB, so it outlives any single
     * activity.
     */
    private static SQLiteDatabase db = null;
    private final static String DB_NAME = "drugs";
    private final static String ASSET_NAME = "poison.zip.amr";

    /**
     * 100 MiB, which is 104857600 bytes. It is only exposed through getDBsize.
     */
    private final static long DB_SIZE = 100*1024*1024l;

    private final static String DB_VERSION_TAG = "DB_VERSION";
    /**
     * Raising this value makes copyDBifNeeded replace the existing file on the next getDB call.
     */
    private final static int DB_VERSION = 15;

    public static final String TABLE_DRUGS = "drugs";

    public static final String TABLE_FIRMS = "firms";

    public static final String TABLE_CONTENT = "content";

    public static final String ID = "_id";
    public static final String NAME = "name";

    public static final String PHARM_GROUP = "pharm_group";
    public static final String PHARM_ACTION = "pharm_action";
            public static final String COMPOSITION = "composition";
            public static final String SIDE_EFFECT = "side_effect";
            public static final String USAGE = "usage";
            public static final String OVERDOSE = "overdose";
            public static final String SPECIAL = "special";
            public static final String DOSAGE = "dosage";
            public static final String KINETICS = "kinetics";
            public static final String STORAGE = "storage";
            public static final String INTERACTION = "interaction";
            public static final String CONTRAS = "contras";

    public static final String FIRM_ID = "firm_id";
    public static final String FIRM_NAME = "firm_name";

    public static final String CONTENT_ID = "content_id";
    public static final String CONTENT_TEXT = "_text";

    public static void deleteDB(Context context) {
        File file = new File(getDBPath(context));
        file.delete();
    }

    /**
     * Splits on commas followed by optional whitespace, so "a.id, b.name" becomes ["a.id",
     * "b.name"] before aliasing.
     */
    public static String[] fields(String input) {
        return splitFields(input.split(",\\s*"));
    }

    public static SQLiteDatabase getDB(Context context) throws IOException {
        // Opens only when there is no handle yet or the previous one was closed, for example by
        // PoisonList.onDestroy.
        if (db == null || !db.isOpen()) {
            copyDBifNeeded(context);
            Log.d(TAG, "Opening DB");
            db = SQLiteDatabase.openDatabase(getDBPath(context), null, SQLiteDatabase.OPEN_READONLY);
        }
        return db;
    }

    public static long getDBsize() {
        return DB_SIZE;
    }

    public static String[] splitFields(String... fields) {
        String[] result = new String[fields.length];

        // If the first field ends in ID, ignoring case, it gets an " as _id" alias. This changes
        // the caller's array and needs at least one field. For example, "_id" becomes "_id as
        // _id".
        if (fields[0].toUpperCase().endsWith("ID")) fields[0] += " as _id";

        for (int i = 0; i < fields.length; i++) {
            result[i] = fields[i];
            // Dotted names without an alias get one with the dots replaced: "drugs.name" becomes
            // "drugs.name as drugs_name". "firms.firm_id as _id" is left alone because it already
            // contains " as ".
            if (result[i].contains(".") && !result[i].contains(" as ")) {
                result[i] += " as " + result[i].replaceAll("\\.", "_");
            }

        }
        return result;

    }


    private static String getDBPath(Context context) {
        String result = "";

        try {
            // getExternalFilesDir returns null when external storage is unavailable. The
            // NullPointerException branch below then falls back to the internal databases path.
            String dataDir = context.getExternalFilesDir(null).getAbsolutePath() + "/";
            File oldExtDb = context.getDatabasePath("poison");
            // Removes any copy in the internal databases directory, so the external file is the
            // only copy in use.
            if (oldExtDb.exists()) oldExtDb.delete();
            result = dataDir + "poison";
        } catch (NoSuchMethodError ignored) {

            // getExternalFilesDir is not available on older platforms
            String dataDir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/db/";
            result = dataDir + "poison";

        } catch (NullPointerException ignored) {
            // don't store database on external storage - can't find it

            File intDb = context.getDatabasePath("poison");
            result = intDb.getAbsolutePath();
        }

        return result;
    }

    private static void copyDBifNeeded(Context context) throws IOException {
        boolean needCopy = false;

        File dbfile = new File(getDBPath(context));
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        if (!dbfile.exists()) {
            Log.d(TAG, "DB doesn't exist");
            // Creates the directory for the chosen path before the file is written into it.
            dbfile.getParentFile().mkdirs();
            needCopy = true;
        } else if (sharedPreferences.getInt(DB_VERSION_TAG, 0) < DB_VERSION) {
            Log.d(TAG, "Forcing updating DB");
            needCopy = true;
        }

        if (needCopy) {
            // Announces the unpack to any receivers of UNPACK before the copy starts.
            context.sendBroadcast(new Intent(UNPACK));
            Log.d(TAG, "Unpacking DB from assets");

            InputStream in = context.getAssets().open(ASSET_NAME);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(dbfile);
                unpackZip(in, out);
            } finally {
                // Both streams are closed even if unpacking throws. unpackZip also closes them on
                // success.
                in.close();
                if (out != null) out.close();
            }

            Log.d(TAG, "Copying complete!");
            // The version is stored only after the unpack finishes without an exception. A failed
            // copy leaves the stored version low, so the copy is retried on the next open.
            sharedPreferences.edit().putInt(DB_VERSION_TAG, DB_VERSION).commit();
        }
    }

    private static void unpackZip(InputStream in, OutputStream out) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));

        while (zis.getNextEntry() != null) {
            byte[] buffer = new byte[1024];
            int count;
            // ZipInputStream.read returns -1 at the end of the current entry, which ends this loop
            // for that entry.
            while ((count = zis.read(buffer)) > -1) {
                out.write(buffer, 0, count);

            }
            out.close();
            zis.closeEntry();
        }
        zis.close();
        in.close();
    }

}
