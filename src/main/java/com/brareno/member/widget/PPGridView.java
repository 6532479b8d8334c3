package com.brareno.member.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of the member dialogs.
 */
public class PPGridView extends GridView {
    public PPGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
