package com.alrano.android.assi;

import android.widget.TextView;

public class MgLogger {

    public TextView textView;

    String[] lines = new String[5];
    int index = 0;

    public void i(String tag, String s) {

        if (textView != null) {
            // Five-slot ring: index wraps from 4 back to 0, overwriting the oldest line; nothing
            // is kept while textView is null. The view shows the kept lines, oldest first.
            lines[index] = tag + s + "\n";
            index++;
            if (index >= lines.length)
                index = 0;
            final StringBuilder text = new StringBuilder();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[(index + i) % lines.length];
                if (line != null)
                    text.append(line);
            }
            final TextView view = textView;
            // trace also runs on the SDK's request thread, so the text is set on the view's thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setText(text);
                }
            });
        }
    }

}
