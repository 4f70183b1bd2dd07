/*
 * Backs a list of color choices for a color preference, with one radio row per choice. getView
 * shows each choice's text tinted in its color with a hex label, and checks the row whose index
 * matches the stored per-city selection. Tapping a row stores the color and its index under
 * per-city and global keys, sets the after_delete flag and then injects a back key press. The type
 * string passed in forms the key names, so the same adapter serves any color setting whose keys
 * follow this form.
 */
package com.renvinia.mikuweather2.adapters;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.utils.RRUtil;

@SuppressWarnings("ALL")
public class MikuColorPickerPreferenceAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Labels for the rows; getView indexes a six-entry color table by position, so at most six
     * labels can be shown.
     */
    private CharSequence[] texts;
    private String type;
    private String currentCityId;

    public MikuColorPickerPreferenceAdapter(Context context, CharSequence[] texts, String type) {
        this.mInflater = LayoutInflater.from(context);
        this.texts = texts;
        this.type = type;
        currentCityId = RRUtil.readString("current_nh", "1");
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder is built once per inflated row and kept in the row's tag, so a reused row
        // skips the view lookups.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listpreferencecell, parent, false);

            holder.rb = (RadioButton) convertView.findViewById(R.id.radioButton);
            holder.tv = (TextView) convertView.findViewById(R.id.colordisplay);

            convertView.setTag(holder);
        } else {
            // A recycled row is filled again below for its new position.
            holder = (ViewHolder) convertView.getTag();
        }

        Context context = convertView.getContext();
        holder.rb.setText("      " + texts[position]);
        // Position i's color is colorset[i]; the hex labels below are literals and are kept in
        // step with these colors by hand.
        final int[] colorset = new int[]{
                context.getResources().getColor(R.color.colorPink),
                context.getResources().getColor(R.color.tianyiblue),
                context.getResources().getColor(R.color.DGD),
                context.getResources().getColor(R.color.colorOrange),
                context.getResources().getColor(R.color.mikugreen),
                Color.WHITE
        };
        int color = colorset[position];
        switch (position) {
            case 0:
                holder.tv.setText("#EC8AAA");
                break;
            case 1:
                holder.tv.setText("#66CCFF");
                break;
            case 2:
                holder.tv.setText("#484848");
                break;
            case 3:
                holder.tv.setText("#FFBF00");
                break;
            case 4:
                holder.tv.setText("#39C5BB");
                break;
            case 5:
                holder.tv.setText("#FFFFFF");
                break;
        }
        // The checked row is the one whose index equals the per-city selection, which defaults to
        // 5, the white row, when nothing is stored. It is re-evaluated on every getView, so
        // recycled rows do not keep a stale check.
        holder.rb.setChecked(position == RRUtil.readInteger(currentCityId + this.type + "settings", 5));

        holder.rb.setTextColor(color);

        holder.rb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The color is stored per city under cityId + type, where the weather adapters
                // read it, and globally under type. The index is stored both ways too, so the
                // checked row can be restored.
                RRUtil.writeInteger(currentCityId + type, colorset[position]);
                RRUtil.writeInteger(type, colorset[position]);
                RRUtil.writeInteger(type + "settings", position);
                RRUtil.writeInteger(currentCityId + type + "settings", position);
                RRUtil.writeBoolean("after_delete", true);
                // Simulate a back key press to close the picker
                new Thread() {
                    @Override
                    public void run() {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    }
                }.start();
            }
        });
        return convertView;
    }

    private final class ViewHolder {
        RadioButton rb;
        TextView tv;
    }
}
