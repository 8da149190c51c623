/*
 * A checkbox preference that behaves like the support library's CheckBoxPreference except that its
 * title can wrap across lines. The four constructors pass straight to the superclass.
 * onBindViewHolder runs the normal binding first, then turns off single-line mode on the title.
 */
package com.elrizo.britneyspears;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    final public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title is looked up by android.R.id.title. If the row layout has no such view, the
        // result is null and the row is left as bound.
        TextView view = (TextView) holder.findViewById(android.R.id.title);
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}
