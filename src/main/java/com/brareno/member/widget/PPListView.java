package com.brareno.member.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the member screens.
 */
public class PPListView extends ListView {
    public PPListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
