package com.alrano.android.assi;

import android.widget.TextView;

public class MgLogger {

    public TextView textView;

    String[] ss = new String[5];
    int index = 0;

    public void i(String tag, String s) {

        if (textView != null) {
            // Five-slot ring: index wraps from 4 back to 0, overwriting the oldest line; nothing
            // is kept while textView is null.
            ss[index] = tag + s + "\n";
            index++;
            if (index >= ss.length)
                index = 0;
        }
    }

}
