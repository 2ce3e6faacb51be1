/*
 * Lets a layout container drive its three login buttons as one. setButtons picks which buttons are
 * visible by bit mask, and the click listener and enabled state are forwarded to each button found
 * by id. Ids missing from the inflated layout are skipped rather than failing.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginManager;

/**
 * Holds the login buttons loginGoogle, loginFaceBook and loginNaver declared inside it in the
 * layout. The click listener and the enabled state go to the buttons.
 */
public class LoginSelectView extends LinearLayout {
    /**
     * The two arrays are parallel: index i pairs a button id with its mask bit, so both must keep
     * the same order and length.
     */
    private static final int[] BUTTON_IDS = {R.id.loginGoogle, R.id.loginFaceBook, R.id.loginNaver};
    private static final int[] BUTTON_TYPES = {LoginManager.GOOGLE, LoginManager.FACE_BOOK, LoginManager.NAVER};

    public LoginSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param buttons mask of LoginManager.GOOGLE (1), FACE_BOOK (2) and NAVER (4); the other
     *                buttons are gone.
     */
    public void setButtons(int buttons) {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            View button = findViewById(BUTTON_IDS[i]);
            if (button != null) {
                // Example: mask 5 (1|4) shows the first and third buttons and hides the second;
                // mask 0 hides all three.
                button.setVisibility((buttons & BUTTON_TYPES[i]) != 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The container itself never gets the listener; callers tell the buttons apart by the id of
     * the clicked view.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        for (int id : BUTTON_IDS) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int id : BUTTON_IDS) {
            View button = findViewById(id);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }
}
