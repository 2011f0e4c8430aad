/*
 * Supplies one page per section of a Poison, in the order of its info map. The captions list is
 * built once in the constructor, and a caption's index is its page position. Each page shows the
 * caption and the section's HTML, with img tags loaded from the app's assets and scaled to fit the
 * screen. Pages are inflated on demand and removed in destroyItem, and the view itself serves as
 * the page key.
 */
package com.lanroro.poisonlite.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanroro.poisonlite.R;
import com.lanroro.poisonlite.data.Poison;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetailsPagerAdapter extends PagerAdapter {

    private Poison poison;

    private Context context;
    /**
     * A snapshot of the caption list taken in the constructor. getCount, getPageTitle and
     * instantiateItem all index into it, so later changes to poison.info are not reflected.
     */
    private List<String> captions = new ArrayList<String>();

    private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d = null;
            try {
                // Image sources resolve under the assets "img/" folder. A missing file leaves d
                // null.
                d = Drawable.createFromStream(context.getAssets().open("img/" + source), null);
            } catch (IOException e) {
                Log.d("FILE", " image not found", e);
            }

            try{
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int deviceHeight = metrics.heightPixels;
                int deviceWidth = metrics.widthPixels;
                // Scales the larger image side to 95% of the shorter screen side, enlarging or
                // shrinking as needed. For example, a 1080x1920 screen and a 400x300 image give
                // 1080/400*0.95 = 2.565, so the bounds become 1026x769.
                float scale =  (float) Math.min(deviceWidth,deviceHeight)/Math.max(d.getIntrinsicWidth(),d.getIntrinsicHeight()) * 0.95f;
                Log.d("DEVICE", " deviceWidth = "+deviceWidth+"  deviceHeight="+deviceHeight+" "+d.getIntrinsicWidth()+" "+d.getIntrinsicHeight() );
                d.setBounds(0,0,(int) (d.getIntrinsicWidth()*scale), (int) (d.getIntrinsicHeight()*scale));
            } catch (NullPointerException e){
                Log.d("FILE", " image not setBounds", e);
            }
            return d;
        }
    };

    public DetailsPagerAdapter(Poison poison, Context context) {
        this.context = context;
        this.poison = poison;

        for (Map.Entry<String, String> entry : poison.info.entrySet()) {
            captions.add(entry.getKey());
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return captions.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return captions.get(position);
    }

    public int getPosition(String item) {
        for (int i = 0; i < captions.size(); i++) {
            if (captions.get(i).equals(item)) return i;
        }
        // Falls back to 0 when no caption matches, including when item is null.
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.details_page, container, false);
        container.addView(view);

        TextView tv = (TextView) view.findViewById(R.id.item_title);
        tv.setText(Html.fromHtml(captions.get(position)));

        tv = (TextView) view.findViewById(R.id.item_details);
        tv.setText(Html.fromHtml(poison.info.get(captions.get(position)), imgGetter, null));

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity comparison is enough.
        return view == object;
    }

}
