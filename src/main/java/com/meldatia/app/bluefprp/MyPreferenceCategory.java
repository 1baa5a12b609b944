/*
 * A PreferenceCategory that builds its normal header view and returns it after passing it through
 * AlarmUtils.enableMultiLineTitle. Both constructors only forward to the base class.
 */
package com.meldatia.app.bluefprp;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MyPreferenceCategory extends PreferenceCategory {

    public MyPreferenceCategory(Context context) {
        super(context);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return AlarmUtils.enableMultiLineTitle(super.getView(convertView, parent));
    }

}
