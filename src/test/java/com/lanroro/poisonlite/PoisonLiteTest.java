/*
 * Drives the app under Robolectric through the Start helpers and checks what each screen shows.
 * Splash unpacks the database file and opens PoisonList, where search text filters the rows. A row
 * opens a ListActivity menu of one poison's sections, and a caption in that menu opens Details at
 * that section or, for the emergency one, an upgrade dialog. The later tests call DH and
 * DBPoisonProvider directly: the shared read-only handle, reopening after close, deleting and
 * unpacking again, and the projections built by fields and splitFields. forgetDB runs before every
 * test so no test inherits an open handle.
 */
package com.lanroro.poisonlite;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static com.lanroro.poisonlite.Start.launch;
import static com.lanroro.poisonlite.Start.names;
import static com.lanroro.poisonlite.Start.next;
import static com.lanroro.poisonlite.Start.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanroro.poisonlite.data.DBPoisonProvider;
import com.lanroro.poisonlite.data.Poison;
import com.lanroro.poisonlite.db.DH;
import com.lanroro.poisonlite.ui.Details;
import com.lanroro.poisonlite.ui.PoisonList;
import com.lanroro.poisonlite.ui.Splash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** One test for each thing that the app does, then the rules that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PoisonLiteTest {

    /**
     * The names in the order the unfiltered list must show them; row indices given to menu count
     * into this order, so menu(2) opens МЫШЬЯК.
     */
    static final List<String> ALL = asList("БЛЕДНАЯ ПОГАНКА", "МЕТАНОЛ", "МЫШЬЯК", "УГАРНЫЙ ГАЗ", "ЦИАНИДЫ");

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests expect the unpacked database here, in the external files folder under the name
     * poison; they check its size, delete it or block it with a folder.
     */
    final File dbFile = new File(context.getExternalFilesDir(null), "poison");

    @Before
    public void forgetDB() throws Exception {
        // DH keeps its handle in a static field, which outlives the files of the test that opened it.
        Field db = DH.class.getDeclaredField("db");
        // setAccessible lets the static field be read whatever access it declares.
        db.setAccessible(true);
        // The handle is closed, not cleared: getDB is expected to open a fresh handle once the old
        // one is closed, as getDBSharesOneHandleAndReopensAfterClose checks.
        if (db.get(null) != null) ((SQLiteDatabase) db.get(null)).close();
    }

    /** Opens the poison in the given row of the list, as a tap does. */
    static ListActivity menu(int row) throws Exception {
        // Goes through the whole launch each time, so every call unpacks and opens the list anew.
        Activity list = launch();
        // The click is queued as a start request; next then waits for it and starts the menu
        // screen.
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(row);
        return (ListActivity) next(list);
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // screen has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void splashUnpacksOpensListAndFinishes() throws Exception {
        // setup takes the splash through create, start and resume before next waits for it to open
        // the list.
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(next(splash) instanceof PoisonList);
        // By the time the list is open the file must already hold data.
        assertTrue(dbFile.length() > 0);
        // The splash may finish after starting the list, so this polls instead of checking once.
        assertTrue(waitFor(splash::isFinishing));
    }

    @Test
    public void failedUnpackDeletesTheFileAndStays() throws Exception {
        assertTrue(dbFile.mkdirs()); // the unpack cannot write over a folder
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The failed unpack is expected to remove whatever blocked the path, so the folder made
        // above must disappear.
        assertTrue(waitFor(() -> !dbFile.exists()));
        // With no database the splash neither opens a screen nor closes itself.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        // PoisonList fails the same way, and closing it then must not crash.
        assertTrue(dbFile.mkdirs());
        Robolectric.buildActivity(PoisonList.class).setup().destroy();
    }

    @Test
    public void olderSavedVersionUnpacksAgain() throws Exception {
        // Closing forces the next getDB to open again rather than return the shared handle.
        DH.getDB(context).close();
        new FileOutputStream(dbFile).close();
        // An empty file together with version 14 saved under DB_VERSION must make getDB unpack
        // over the file, or row 1 could not read МЫШЬЯК.
        context.getSharedPreferences("DBH", Context.MODE_PRIVATE).edit().putInt("DB_VERSION", 14).commit();
        assertEquals("МЫШЬЯК", DBPoisonProvider.getPoison(1, DH.getDB(context)).name);
    }

    @Test
    public void searchNarrowsTheSortedList() throws Exception {
        Activity screen = launch();
        EditText search = screen.findViewById(R.id.search);
        ListView list = screen.findViewById(R.id.list);
        // The hint shown first is item 1 of search_mode_hint.
        assertEquals(screen.getResources().getStringArray(R.array.search_mode_hint)[1], search.getHint());
        assertEquals(ALL, names(list));
        search.setText("газ");
        // Matching ignores case: lowercase газ finds УГАРНЫЙ ГАЗ.
        assertEquals(asList("УГАРНЫЙ ГАЗ"), names(list));
    }

    @Test
    public void searchWithoutMatchesThenEmptied() throws Exception {
        Activity screen = launch();
        EditText search = screen.findViewById(R.id.search);
        ListView list = screen.findViewById(R.id.list);
        search.setText("ртуть");
        // A query with no match leaves the list empty instead of falling back to all rows.
        assertEquals(0, names(list).size());
        search.setText(" ");
        // A single space counts as no query and brings every row back.
        assertEquals(ALL, names(list));
    }

    @Test
    public void clearButtonListsAllAgain() throws Exception {
        Activity screen = launch();
        EditText search = screen.findViewById(R.id.search);
        search.setText("ЦИАН");
        // The clear button must both empty the field and restore the full list.
        screen.findViewById(R.id.clear).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(ALL, names((ListView) screen.findViewById(R.id.list)));
    }

    @Test
    public void aboutButtonOpensTheDialog() throws Exception {
        Activity screen = launch();
        screen.findViewById(R.id.about).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.title), shadowOf(dialog).getTitle());
        // The dialog can be dismissed with back or an outside tap.
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void rowOpensTheMenuOfThatPoison() throws Exception {
        ListActivity menu = menu(2);
        assertEquals("МЫШЬЯК", text(menu, R.id.poison_name));
        // Row 2 has a summary, so the header shows it.
        assertEquals("Высокотоксичный элемент; опасны пыль, растворы солей и газ арсин.", text(menu, R.id.poison_header));
        assertEquals(asList("Синонимы и другое", "Токсикология", "Клиника"), names(menu.getListView()));
        // On a short screen the d-pad scrolls the next row into view, then the centre key opens the selected one.
        RuntimeEnvironment.setQualifiers("+h240dp");
        Activity screen = launch();
        ListView list = screen.findViewById(R.id.list);
        list.requestFocus();
        for (int key : new int[] {KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER}) {
            // ListView opens the selected row when the centre key is released, so each key goes as
            // a down and an up.
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // The presses are expected to end on row 2, МЫШЬЯК.
        assertEquals("МЫШЬЯК", text(next(screen), R.id.poison_name));
    }

    @Test
    public void menuWithoutSummaryHidesIt() throws Exception {
        // Row 4, ЦИАНИДЫ, has no summary; INVISIBLE keeps the header's space in the layout, unlike
        // GONE.
        assertEquals(View.INVISIBLE, menu(4).findViewById(R.id.poison_header).getVisibility());
    }

    @Test
    public void getPoisonRules() throws Exception {
        SQLiteDatabase db = DH.getDB(context);
        // An id with no row gives null. Ids are not list positions: getPoison(1) is МЫШЬЯК while
        // list row 1 is МЕТАНОЛ.
        assertNull(DBPoisonProvider.getPoison(99, db));
        // An empty header gives no "Синонимы и другое" entry.
        assertEquals(asList("Токсикология", "Клиника"), new ArrayList<String>(DBPoisonProvider.getPoison(4, db).info.keySet()));
        // The emergency section of the lite build holds a notice in place of its text.
        assertTrue(DBPoisonProvider.getPoison(2, db).info.get("Неотложная помощь").contains("недоступны в лайт версии"));
    }

    @Test
    public void captionOpensDetailsAtItsSection() throws Exception {
        ListActivity menu = menu(0);
        // Caption row 1 of the first poison's menu.
        shadowOf(menu.getListView()).performItemClick(1);
        Activity details = next(menu);
        assertEquals("БЛЕДНАЯ ПОГАНКА", text(details, R.id.poison_name));
        ViewPager pager = details.findViewById(R.id.view_pager);
        // The pager opens on the page of the tapped caption, page 1 of four.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Внешний вид", pager.getAdapter().getPageTitle(1));
        View page = pager.getChildAt(1);
        assertEquals("Внешний вид", ((TextView) page.findViewById(R.id.item_title)).getText().toString());
        // The details text is Spanned, with images embedded as ImageSpan.
        Spanned text = (Spanned) ((TextView) page.findViewById(R.id.item_details)).getText();
        assertTrue(text.toString().startsWith("Шляпка оливковая"));
        assertEquals(64, text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable().getIntrinsicWidth());
    }

    @Test
    public void detailsFallsBackOrCloses() throws Exception {
        Poison poison = DBPoisonProvider.getPoison(5, DH.getDB(context));
        // The cast makes putExtra store the poison as a Serializable; the ITEM title names no
        // section.
        Intent intent = new Intent(context, Details.class).putExtra("POISON", (Serializable) poison).putExtra("ITEM", "Нет такого");
        ViewPager pager = Robolectric.buildActivity(Details.class, intent).setup().get().findViewById(R.id.view_pager);
        // An unknown section falls back to the first page.
        assertEquals(0, pager.getCurrentItem());
        // Without extras Details has nothing to show and finishes itself.
        assertTrue(Robolectric.buildActivity(Details.class).setup().get().isFinishing());
    }

    @Test
    public void emergencyCaptionOffersTheUpgrade() throws Exception {
        ListActivity menu = menu(1);
        assertEquals("Неотложная помощь", names(menu.getListView()).get(3));
        shadowOf(menu.getListView()).performItemClick(3);
        // The emergency caption starts nothing; it only shows the dialog.
        assertNull(shadowOf(menu).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.trial), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog buttons deliver their clicks through a posted message, so the looper must run
        // before the start appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void declinedUpgradeOnlyCloses() throws Exception {
        ListActivity menu = menu(1);
        shadowOf(menu.getListView()).performItemClick(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button dismisses the dialog and starts nothing.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void getDBSharesOneHandleAndReopensAfterClose() throws Exception {
        SQLiteDatabase db = DH.getDB(context);
        // getDB returns the same handle while it stays open.
        assertSame(db, DH.getDB(context));
        assertTrue(db.isReadOnly());
        db.close();
        // After close a new handle replaces the old one, and it is open.
        assertNotSame(db, DH.getDB(context));
        assertTrue(DH.getDB(context).isOpen());
    }

    @Test
    public void deleteDBMakesTheNextGetDBUnpack() throws Exception {
        DH.getDB(context).close();
        // deleteDB removes the file once the handle is closed.
        DH.deleteDB(context);
        assertFalse(dbFile.exists());
        // The next getDB unpacks the file again, so reads work.
        assertEquals("МЫШЬЯК", DBPoisonProvider.getPoison(1, DH.getDB(context)).name);
    }

    @Test
    public void fieldsBuildProjections() {
        // fields splits on commas, trims each name and aliases it with dots turned to underscores:
        // drugs.name becomes drugs.name as drugs_name. splitFields leaves plain names and names
        // with their own alias unchanged.
        assertArrayEquals(new String[] {"_id as _id", "drugs.name as drugs_name"}, DH.fields("_id, drugs.name"));
        assertArrayEquals(new String[] {"name", "drugs.name as n"}, DH.splitFields("name", "drugs.name as n"));
    }
}
