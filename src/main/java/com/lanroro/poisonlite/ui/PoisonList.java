/*
 * The main screen lists poison names from the database and filters them as the user types.
 * onCreate opens the shared database through DH and fills a cursor adapter with all names. It then
 * sets the search mode, which attaches the text watcher, and each later text change runs a new
 * query and swaps the adapter's cursor. Tapping a row loads the full record by its id and opens
 * PoisonMenu with it. onDestroy closes the current cursor and the database handle.
 */
package com.lanroro.poisonlite.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanroro.poisonlite.R;
import com.lanroro.poisonlite.data.DBPoisonProvider;
import com.lanroro.poisonlite.data.Poison;
import com.lanroro.poisonlite.db.DH;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PoisonList extends Activity implements View.OnClickListener {

    private static final String TAG = PoisonList.class.getSimpleName();

    static final String FROM = "poison";

    static final String FROM_CONTENT = FROM + String.format(" join %s on %s=", DH.TABLE_CONTENT, DH.CONTENT_ID);


    /**
     * After splitFields this is {"_id as _id", "name"}. Column 0 is the id read in onItemClick.
     */
    static final String[] FIELDS = DH.splitFields(
            DH.ID, DH.NAME);

    /**
     * Binds the name column to text1. SimpleCursorAdapter also needs an _id column in the cursor,
     * which FIELDS provides.
     */
    static final String[] ADAPTER_FIELDS = {DH.NAME};
    public static final String[] ALL = new String[]{"*"};



    private static final Map<Integer, String> fieldMap = new HashMap<Integer, String>() {{
    }};

    private static final int SEARCH_MODE_NAME_START = 0;
    private static final int SEARCH_MODE_NAME_CONTAINS = 1;
    private static final int SEARCH_MODE_PHARM_GROUP = 2;
    private static final int SEARCH_MODE_ACTION = 3;
    private static final int SEARCH_MODE_USAGE = 4;
    private final static int MIN_SEARCH_LENGTH = 4;//минимальная длина в поиск

    private SimpleCursorAdapter adapter;
    private ListView list;
    private EditText search;
    private SQLiteDatabase db;


    /**
     * Starting at -1 guarantees the first setSearchMode call applies, because no mode equals -1.
     */
    private int searchMode = -1;

    TextWatcher quickSearch = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is trimmed, so input made only of spaces lists every name.
            String constraint = editable.toString().trim();
            Log.i(TAG, "Filter: " + constraint);
            Cursor cursor = getCursorForSearchString(constraint);
            if (cursor != null) {
                // changeCursor closes the previous cursor, leaving only the current one for
                // onDestroy to close.
                adapter.changeCursor(cursor);
                if (cursor.getCount() > 0) {
                    list.setSelection(0);
                }
            }
        }
    };

    private Cursor getCursorForSearchString(String constraint) {
        // Every case falls through to the name search, so the mode only changes the hint.
        switch (searchMode) {
            case SEARCH_MODE_ACTION:

            case SEARCH_MODE_USAGE:

            case SEARCH_MODE_PHARM_GROUP:

            case SEARCH_MODE_NAME_START:

            case SEARCH_MODE_NAME_CONTAINS:

            default:
                if (constraint != null && constraint.length() > 0) {
                    // For example, typing "ars" gives the bound pattern "%ARS%", a substring match
                    // in either position. Because the text is bound as an argument, a typed % or _
                    // still acts as a LIKE wildcard.
                    constraint = "%" + constraint + "%";
                    return db.query(FROM, FIELDS, "name like ?", new String[] {constraint.toUpperCase()}, null, null, "name");
                } else {
                    // An empty or null constraint lists every row, ordered by name.
                    return db.query(FROM, FIELDS, null, null, null, null, "name");
                }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poison_list);

        try {
            db = DH.getDB(this);
        } catch (IOException e) {
            Log.e(TAG, "Error while open DB", e);
            DH.deleteDB(this); // delete corrupted DB
            return;
        }

        list = (ListView) findViewById(R.id.list);

        // The first cursor lists every name, because searchMode is still -1 and the constraint is
        // null.
        adapter =  new SimpleCursorAdapter(this, R.layout.poison_list_item, getCursorForSearchString(null), ADAPTER_FIELDS, new int[] {android.R.id.text1} );
        list.setAdapter(adapter);

        search = (EditText) findViewById(R.id.search);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Cursor c = adapter.getCursor();

                // Binding other rows moves the cursor, so it is moved to the tapped row. Column 0
                // is the _id from FIELDS.
                c.moveToPosition(position);
                Poison poison = DBPoisonProvider.getPoison(c.getInt(0), db);

                startActivity(new Intent(PoisonList.this, PoisonMenu.class).putExtra("POISON", (Serializable) poison));
            }

        });

        // The mode also indexes the search_mode_hint array.
        setSearchMode(SEARCH_MODE_NAME_CONTAINS);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returned early: no DB was opened.
        if (adapter == null) return;
        Cursor c = adapter.getCursor();
        if (c!=null && !c.isClosed()) c.close();
        db.close();
    }

    private void setSearchMode(int mode) {
        if (searchMode != mode) {
            searchMode = mode;

            // The watcher is detached while the text is cleared, so clearing does not run a query,
            // and the list keeps its current cursor.
            search.removeTextChangedListener(quickSearch);
            search.setHint(getResources().getStringArray(R.array.search_mode_hint)[searchMode]);
            search.setText("");

            search.addTextChangedListener(quickSearch);
        }
    }

    @Override
    public void onClick(View view) {
        // Clearing the text here fires the watcher, which reloads the full list.
        switch (view.getId()){
            case R.id.clear:
                search.setText("");
                break;
            case R.id.about:
                showAbout();
                break;
        }
    }

    public void showAbout(){
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.aboutdialog);
        dialog.setCancelable(true);
        dialog.setTitle(getString(R.string.title));
        dialog.show();
    }
}
