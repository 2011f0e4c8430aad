/*
 * Loads one poison record by its row id from the read-only SQLite database and builds a Poison
 * whose info map holds titled sections in display order. The poison row supplies the name, the
 * header, the summary and a list of content ids. A second query on the content table then fetches
 * the title and text of each section. A non-empty header goes in first as a synonyms section, and
 * the emergency help section's text is swapped for a lite-version notice.
 */
package com.lanroro.poisonlite.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanroro.poisonlite.db.DH;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DBPoisonProvider implements Serializable {

    public static final String[] ALL = new String[]{"*"};

    private static final Map<String, String> FIELDS_MAP = new HashMap() {{
    }};

    private static final List<String> CONTENT_FIELDS = new ArrayList() {{

    }};

    static final String FROM = "poison";

    public static Poison getPoison(int id, SQLiteDatabase db) {
        Poison res = null;

        // The int id is joined into the selection directly. When no row matches, the method
        // returns null, and the close at the end still runs.
        Cursor cursor = db.query(FROM, ALL, "_id=" + id, null, null, null, null);
        if (cursor.moveToFirst()) {
            res = new Poison();
            res.name = cursor.getString(cursor.getColumnIndex(DH.NAME));
            res.header = cursor.getString(cursor.getColumnIndex("header"));
            res.summary = cursor.getString(cursor.getColumnIndex("summary"));
            // The "external" value is pasted as is into the IN clause below, so it must be a
            // comma-separated list of content ids. A null value is pasted as the text "null".
            String content_ids = cursor.getString(cursor.getColumnIndex("external"));
            // The first cursor is closed here and the variable is reused for the content query, so
            // the final close covers both the match and no-match paths.
            cursor.close();
            // A LinkedHashMap keeps insertion order, so the header entry comes first and the
            // sections follow in the order their content rows are returned.
            HashMap<String, String> tmp_info_map = new LinkedHashMap<String, String>();
            if (res.header != null && res.header.length() > 0) tmp_info_map.put("Синонимы и другое", res.header);
            cursor = db.query(DH.TABLE_CONTENT, ALL, DH.CONTENT_ID + " in (" + content_ids + ")",
                    null, null, null, null);
            while (cursor.moveToNext()) {
                // Columns 1 and 2 are read by position as title and text. A repeated title
                // overwrites the earlier text but keeps its first position.
                tmp_info_map.put(cursor.getString(1), cursor.getString(2));
            }
            cursor.close();
            for (Map.Entry<String, String> entry : tmp_info_map.entrySet()) {
                String key = entry.getKey();
                // The emergency help section is replaced with a notice in the lite version
                if (key.equals("Неотложная помощь")) {
                    res.info.put(entry.getKey(), "Возможность \"Неотложной помощи\" недоступны в лайт версии программы.\n\nОбновите  до полной версии.");
                    continue;
                }
                res.info.put(entry.getKey(), entry.getValue());
            }
        }
        cursor.close();
        return res;
    }

}
