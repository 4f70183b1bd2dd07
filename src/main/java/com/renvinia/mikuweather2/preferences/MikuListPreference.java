/*
 * List preference whose dialog shows its entries through MikuColorPickerPreferenceAdapter instead
 * of the default list. The constructor reads the entries and a type string from the styleable
 * attributes, and onPrepareDialogBuilder hands both, with the context, to a new adapter each time
 * the dialog is built.
 */
package com.renvinia.mikuweather2.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.renvinia.mikuweather2.R;
import com.renvinia.mikuweather2.adapters.MikuColorPickerPreferenceAdapter;

public class MikuListPreference extends ListPreference {
    private String type;
    private CharSequence[] texts;
    private Context context;
    public MikuListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        texts = getEntries();
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.MikuListPreference);
        // Reads the first attribute of the MikuListPreference styleable, null if the XML omits it;
        // recycle() returns the TypedArray for reuse.
        type = ta.getString(0);
        ta.recycle();
    }

    protected void onBindView(View view) {
        super.onBindView(view);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        ListAdapter adapter = new MikuColorPickerPreferenceAdapter(context,texts,type);
        builder.setAdapter(adapter,null);
    }
}
