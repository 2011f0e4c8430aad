/*
 * Shows a poison's name, its optional HTML summary and a list of its section titles, received from
 * PoisonList under "POISON". Picking a title opens Details at that section. The emergency help
 * title instead opens a dialog that offers the full version from the app store.
 */
package com.lanroro.poisonlite.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanroro.poisonlite.R;
import com.lanroro.poisonlite.data.Poison;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class PoisonMenu extends ListActivity {

    static final String TAG = PoisonMenu.class.getSimpleName();

    Poison poison;
    ArrayList<String> captions = new ArrayList<String>();
    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poison_menu);

        list = getListView();

        poison = (Poison) getIntent().getSerializableExtra("POISON");
        Log.d(TAG, poison + "");

        TextView tw = (TextView) findViewById(R.id.poison_name);
        tw.setText(poison.name);

        // INVISIBLE hides the group line but keeps its space in the layout, as it does for the
        // header below.
        findViewById(R.id.poison_group).setVisibility(View.INVISIBLE);

        String summary = poison.summary;
        if (summary != null && summary.length() > 0) {
            ((TextView) findViewById(R.id.poison_header)).setText(Html.fromHtml(summary));
        } else {
            findViewById(R.id.poison_header).setVisibility(View.INVISIBLE);
        }

        // Captions follow the info map's insertion order, so list positions match the page order
        // in DetailsPagerAdapter.
        for (Map.Entry<String, String> entry : poison.info.entrySet()) {
            captions.add(entry.getKey());
        }

        list.setAdapter(new ArrayAdapter(this, R.layout.poison_menu_item, R.id.menu_item_caption, captions));

    }


    @Override
    protected void onListItemClick(ListView l, View item, int position, long id) {
        String caption = captions.get(position);
        Log.i(TAG, "Clicked on "+caption);
        // Compares against the same exact title that DBPoisonProvider replaces. Other titles pass
        // both the whole poison and the caption, so Details can open on that page.
        if(!caption.equals("Неотложная помощь"))
        startActivity(new Intent(this, Details.class).
                putExtra("POISON", (Serializable) poison).putExtra("ITEM", caption));
        else onLite();
    }

    public void onLite() {
        final AlertDialog.Builder lite_alert = new AlertDialog.Builder(this);
        lite_alert.setMessage(R.string.trial);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Ссылка на полную версию.
                 Intent market = new Intent(Intent.ACTION_VIEW);
                // A market: link is handled by an installed app store app. If none is installed,
                // startActivity throws ActivityNotFoundException.
                market.setData(Uri.parse("market://details?id=com.example.fullapp"));
                startActivity(market);

            }
        };
        // Does nothing beyond the dialog's default dismissal.
        DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        lite_alert.setPositiveButton("Да, обновить", ok);
        lite_alert.setNegativeButton("Нет, спасибо", no);
        lite_alert.show();
    }

}
