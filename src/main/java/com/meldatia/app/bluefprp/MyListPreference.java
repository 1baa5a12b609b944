/*
 * A ListPreference that builds its normal row view and returns it after passing it through
 * AlarmUtils.enableMultiLineTitle. Both constructors only forward to the base class.
 */
package com.meldatia.app.bluefprp;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MyListPreference extends ListPreference {

    public MyListPreference(Context context) {
        super(context);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return AlarmUtils.enableMultiLineTitle(super.getView(convertView, parent));
    }

}
