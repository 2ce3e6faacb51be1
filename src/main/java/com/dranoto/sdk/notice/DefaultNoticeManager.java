/*
 * Shows up to two server-supplied notices as dialogs in a fixed order: the pending notice first,
 * then the exit notice. createDialog builds each one as either a web page or a plain message.
 * State lives only in the two notice fields, which the setters fill beforehand. show reads those
 * fields and adds dismiss listeners that chain from the pending dialog to the exit dialog. The
 * caller's callback gets RESULT_OK once, after the last shown dialog closes, unless a notice whose
 * action is "Exit" ends the game instead, in which case the callback is not called.
 */
package com.dranoto.sdk.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dranoto.sdk.FullscreenHost;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.dialog.WebDialogFragment;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;

class DefaultNoticeManager extends NoticeManager implements FullscreenHost {
    private GetGameInformation.Data.NoticeObject pendingNotice;
    private GetGameInformation.Data.NoticeObject exitNotice;

    @Override
    public void setPendingNotice(GetGameInformation.Data.NoticeObject notice) {
        pendingNotice = notice;
    }

    @Override
    public void setExitNotice(GetGameInformation.Data.NoticeObject notice) {
        exitNotice = notice;
    }

    @Override
    public boolean hasNotice() {
        // Gives the same answer as show's return value: false only when both notices are null.
        return pendingNotice != null || exitNotice != null;
    }

    @Override
    public boolean show(Activity activity, @NonNull BaseFragment.DialogResultCallback callback) {
        // Returns false without showing anything or calling the callback when both notices are
        // null, so the caller must continue on its own; otherwise the callback comes later from a
        // dismiss listener.
        if (!showPendingNotice(activity, callback)) {
            if (!showExitNotice(activity, callback)) {
                return false;
            }
        }

        return true;
    }

    private boolean showExitNotice(final Activity activity, final BaseFragment.DialogResultCallback callback) {
        if (exitNotice == null) {
            return false;
        }

        final MessageDialogFragment dialog = createDialog(exitNotice);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The action is compared ignoring case, so "exit" or "EXIT" also ends the game; a
                // null action falls through to the callback.
                if ("Exit".equalsIgnoreCase(exitNotice.getAction())) {
                    PangSdk.getInstance().gameFinish(activity);
                } else {
                    callback.onResult(Activity.RESULT_OK, null);
                }
            }
        }).show(activity);

        return true;
    }

    private boolean showPendingNotice(final Activity activity, final BaseFragment.DialogResultCallback callback) {
        if (pendingNotice == null) {
            return false;
        }

        final MessageDialogFragment dialog = createDialog(pendingNotice);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if ("Exit".equalsIgnoreCase(pendingNotice.getAction())) {
                    PangSdk.getInstance().gameFinish(activity);
                } else {
                    // Chains to the exit notice and passes the callback on, so it fires only after
                    // that second dialog closes, or right here when there is no exit notice.
                    if (!showExitNotice(activity, callback)) {
                        callback.onResult(Activity.RESULT_OK, null);
                    }
                }
            }
        }).show(activity);

        return true;
    }

    private MessageDialogFragment createDialog(GetGameInformation.Data.NoticeObject notice) {
        MessageDialogFragment dialog;
        // Type "url" in any case treats the content as a page address for a web dialog; every
        // other type, including null, shows the content as message text.
        if ("url".equalsIgnoreCase(notice.getType())) {
            WebDialogFragment webDialog = new WebDialogFragment();
            webDialog.setUrl(notice.getContent());
            dialog = webDialog;
        } else {
            dialog = DialogHelper.createBuilder();
            dialog.setMessage(notice.getContent());
        }

        // Without a title from the notice, the generic notices string is used.
        if (!TextUtils.isEmpty(notice.getTitle())) {
            dialog.setTitle(notice.getTitle());
        } else {
            dialog.setTitle(R.string.notices);
        }

        // Only the "Confirm" action gets an OK button; "Exit", null or any other action labels the
        // button with the finish-game string.
        if ("Confirm".equalsIgnoreCase(notice.getAction())) {
            dialog.setPositiveButton(android.R.string.ok);
        } else {
            dialog.setPositiveButton(R.string.finish_game);
        }

        return dialog;
    }
}
