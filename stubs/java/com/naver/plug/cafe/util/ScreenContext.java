/**
 * Stand-in for the Naver Cafe SDK's screen context that its search screens hold: c(int) looks up
 * a string, a(title, items) shows a menu of labels whose chosen Runnable is run.
 */
package com.naver.plug.cafe.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.util.Pair;

import java.util.List;

public class ScreenContext {
    private final Context context;

    public ScreenContext(Context context) {
        this.context = context;
    }

    public String c(int resId) {
        return context.getString(resId);
    }

    public void a(String title, final List<Pair<String, Runnable>> items) {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).first;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        items.get(which).second.run();
                    }
                })
                .show();
    }
}
