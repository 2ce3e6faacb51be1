/*
 * Builds and shows preset MessageDialogFragment dialogs for network errors, the game-finish prompt
 * and the withdraw/login notice. Each public method creates a new fragment with createBuilder,
 * chains setters on it and ends with show(activity), so all configuration is in place before the
 * fragment builds its view. The network-error variants all go through showDialog and
 * buildNetworkError, and differ only in the positive button label and the click listener.
 */
package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;

public class DialogHelper {
    public static MessageDialogFragment createBuilder() {
        return new MessageDialogFragment();
    }

    public static void showNetworkError(Activity activity) {
        showNetworkError(activity, null);
    }

    public static void showNetworkError(Activity activity, DialogInterface.OnClickListener listener) {
        showDialog(activity, android.R.string.ok, listener);
    }

    public static void showDialog(Activity activity, int positiveButtonResId, DialogInterface.OnClickListener listener) {
        // buildNetworkError fills in the title, message, positive label and listener, and show is
        // chained last.
        buildNetworkError(createBuilder(), positiveButtonResId, listener).show(activity);
    }

    private static MessageDialogFragment buildNetworkError(MessageDialogFragment builder, int positiveButtonResId, DialogInterface.OnClickListener listener) {
        return builder.setTitle(R.string.dialog_network_error_title).
                setMessage(R.string.dialog_network_error_msg).
                setPositiveButton(positiveButtonResId).
                setButtonListener(listener);
    }

    public static void showNetworkErrorFinish(Activity activity) {
        showDialog(activity, R.string.finish_game, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener ignores which, so gameFinish runs for the button tap and also for a
                // back press, because MessageDialogFragment.cancel reports to the same listener
                // with which 0.
                PangSdk.getInstance().gameFinish(activity);
            }
        });
    }

    public static void showGameFinish(Activity activity, DialogInterface.OnClickListener listener) {
        createBuilder().
                setMessage(R.string.dialog_finish_game_ask_msg).
                setPositiveButton(R.string.finish_game).
                setNegativeButton(android.R.string.cancel).
                setButtonListener(listener).
                show(activity);
    }

    public static void showWithdraw(Activity activity, boolean migrate, DialogInterface.OnClickListener listener) {
        final MessageDialogFragment builder = createBuilder();
        builder.setTitle(activity.getString(R.string.dialog_withdraw_login_title)).
                setButtonListener(listener).
                setCancelable(false);
        // setCancelable(false) stops outside touches from cancelling, but the back key still calls
        // cancel and reaches the listener.
        if (migrate) {
            builder.
                    setMessage(activity.getString(R.string.dialog_withdraw_login_msg)).
                    setPositiveButton(activity.getString(R.string.return_withdraw)).
                    setNegativeButton(android.R.string.cancel);
        } else {
            // Only a negative button is set here, so the OK tap reports BUTTON_NEGATIVE, and
            // MessageDialogFragment does not add its default positive button.
            builder.setMessage(activity.getString(R.string.dialog_login_return_user_over_days)).
                    setNegativeButton(activity.getString(android.R.string.ok));
        }
        builder.show(activity);
    }
}
