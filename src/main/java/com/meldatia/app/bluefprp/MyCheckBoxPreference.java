/*
 * A CheckBoxPreference that builds its normal row view and returns it after passing it through
 * AlarmUtils.enableMultiLineTitle. Both constructors only forward to the base class.
 */
package com.meldatia.app.bluefprp;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MyCheckBoxPreference extends CheckBoxPreference {

    public MyCheckBoxPreference(Context context) {
        super(context);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return AlarmUtils.enableMultiLineTitle(super.getView(convertView, parent));
    }

}
