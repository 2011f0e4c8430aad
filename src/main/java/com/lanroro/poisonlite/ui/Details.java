/*
 * Shows a poison's sections as swipeable pages under a title indicator. It is opened from
 * PoisonMenu with the Poison under "POISON" and the caption to start on under "ITEM". Without a
 * poison it finishes at once.
 */
package com.lanroro.poisonlite.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lanroro.poisonlite.R;
import com.lanroro.poisonlite.data.Poison;
import com.viewpagerindicator.PageIndicator;

public class Details extends Activity {

    static final String TAG = Details.class.getSimpleName();

    Poison poison;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details);

        poison = (Poison) getIntent().getSerializableExtra("POISON");
        String startItem = getIntent().getStringExtra("ITEM");

        if (poison == null) {
            finish();
            return;
        }

        TextView tv = (TextView) findViewById(R.id.poison_name);
        tv.setText(poison.name);

        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        PageIndicator indicator = (PageIndicator) findViewById(R.id.title_page_indicator);

        DetailsPagerAdapter adapter = new DetailsPagerAdapter(poison, getApplicationContext());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);

        // getPosition returns 0 for a null or unknown caption, so the first section is shown in
        // that case.
        indicator.setCurrentItem(adapter.getPosition(startItem));


    }


}
