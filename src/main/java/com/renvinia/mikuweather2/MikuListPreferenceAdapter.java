/*
 * ListView adapter for picking one of six fixed colours. Each row is a radio button labelled with
 * texts[position] in its colour, next to a text view with that colour's hex label. Tapping a row
 * saves the colour and its index under keys built from type, with and without the current city id,
 * then sends a Back key press. getItem and getItemId return fixed values, so rows are only
 * identified by position.
 */
package com.renvinia.mikuweather2;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

public class MikuListPreferenceAdapter extends BaseAdapter {
    int color;
    private LayoutInflater mInflater;
    CharSequence[] texts;
    SharedPreferences sp;
    Context context;
    String type;
    String current_nh;

    public MikuListPreferenceAdapter(Context c, CharSequence[] texts, String type) {
        mInflater = LayoutInflater.from(c);
        this.texts = texts;
        this.type = type;
        this.context = c;
        sp = c.getSharedPreferences("mikuweather", Context.MODE_PRIVATE);
        // The city id is read once; "1" is used when none is stored.
        current_nh = sp.getString("current_nh", "1");
    }

    @Override
    public int getCount() {
        // colorset has six entries, so texts must hold at most six labels or colorset[position]
        // throws.
        return texts.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressWarnings({ "deprecation", "ResourceType" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int colorset[];
        // A recycled view keeps its holder; label, colour, check state and listener are set again
        // for the position it now shows.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listpreferencecell, parent, false);
            holder.rb = (RadioButton) convertView.findViewById(R.id.radioButton);
            holder.tv = (TextView) convertView.findViewById(R.id.colordisplay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The view's context shadows the field here and is used for the colour resources.
        final Context context = convertView.getContext();
        holder.rb.setText("      " + texts[position]);
        color = Color.WHITE;
        colorset = new int[]{context.getResources().getColor(R.color.colorPink),
                context.getResources().getColor(R.color.tianyiblue),
                context.getResources().getColor(R.color.DGD),
                context.getResources().getColor(R.color.colorOrange),
                context.getResources().getColor(R.color.mikugreen),
                Color.WHITE};
        // The colorset order must match the switch below so each row's text colour and hex label
        // agree.
        color = colorset[position];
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
        // The row is checked when its position equals the index stored under current_nh + type +
        // "settings"; the default 5 checks the white row when nothing is saved.
        holder.rb.setChecked(position == sp.getInt(current_nh + type + "settings", 5));
        holder.rb.setTextColor(color);
        holder.rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes four keys. For example, with city "101" and type "X" they are "101X" and
                // "X" set to the colour, and "Xsettings" and "101Xsettings" set to the position.
                // commit finishes before the Back press below.
                sp.edit().putInt(current_nh + type, colorset[position])
                        .putInt(type, colorset[position])
                        .putInt(type + "settings", position)
                        .putInt(current_nh + type + "settings", position)
                        .putBoolean("after_delete", true).commit();
                // Instrumentation.sendKeyDownUpSync cannot run on the main thread, so the
                // simulated Back press is sent from a new thread.
                new Thread() {
                    public void run() {
                        Instrumentation inst = new Instrumentation();
                        inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                    }
                }.start();
            }
        });
        return convertView;
    }

    /**
     * Cached in the row view's tag so recycled rows skip the findViewById calls.
     */
    private final class ViewHolder {
        RadioButton rb;
        TextView tv;
    }
}
