/*
 * Builds the customer service menu from a layout chosen by the current theme and routes each
 * button tap. The page buttons pass fixed URLs from CsManagerImpl to CsManager.openPage, and only
 * the Q&A page needs the account. Logout and withdrawal ask for confirmation first, and both close
 * this fragment before logging out. The cafe button needs game information with a nonzero cafe id,
 * and its handler uses the activity that CsManagerImpl recorded when it opened this screen.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.Withdraw;

@SuppressWarnings("WeakerAccess")
public class CsFragment extends BaseFragment implements View.OnClickListener {
    @Override
    @Nullable
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the theme attribute layout_cs, so each host theme can supply its
        // own screen; passing true makes resolveAttribute follow references to the final resource
        // id.
        TypedValue layoutCs = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(R.attr.layout_cs, layoutCs, true);

        View view = inflater.inflate(layoutCs.resourceId, container, false);

        // Every one of these ids must exist in the themed layout, because a missing view makes
        // findViewById return null and this call throw.
        view.findViewById(R.id.btnNotices).setOnClickListener(this);
        view.findViewById(R.id.btnGuide).setOnClickListener(this);
        view.findViewById(R.id.btnQna).setOnClickListener(this);
        view.findViewById(R.id.btnTerms).setOnClickListener(this);
        view.findViewById(R.id.btnLogout).setOnClickListener(this);
        view.findViewById(R.id.btnWithdraw).setOnClickListener(this);
        view.findViewById(R.id.btnClose).setOnClickListener(this);

        // The cafe button is only shown when the game has a cafe configured
        View naverCafeButton = view.findViewById(R.id.btnNaverCafe);
        // Missing game information or a zero cafe id leaves the button as the layout defined it,
        // with no click listener.
        if (getSession().getGameInformation() != null
                && getSession().getGameInformation().getNaverCafeId() != 0) {
            naverCafeButton.setVisibility(View.VISIBLE);
            naverCafeButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnClose) {
            closeFragment();
        } else if (id == R.id.btnNotices) {
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.noticeUrl, false);
        } else if (id == R.id.btnGuide) {
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.guideUrl, false);
        } else if (id == R.id.btnQna) {
            // Q&A passes true, so openPage requires an account id and adds it to the app data
            // before opening.
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.qnaUrl, true);
        } else if (id == R.id.btnTerms) {
            CsManager.getInstance().openPage(getActivity(), CsManagerImpl.ruleUrl, false);
        } else if (id == R.id.btnLogout) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts; the fragment is closed first and logout is
                    // requested afterwards with the same activity.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        closeFragment();
                        LoginManager.getInstance().logout(getActivity());
                    }
                }
            };

            DialogHelper.createBuilder()
                        .setMessage(R.string.dialog_logout_ask_msg)
                        .setPositiveButton(R.string.logout)
                        .setNegativeButton(android.R.string.cancel)
                        .setButtonListener(onClickListener)
                        .show(getActivity());
        } else if (id == R.id.btnWithdraw) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Withdrawal is sent only after confirmation, and the server reply decides
                        // the outcome: success closes and logs out, while an unsuccessful reply or
                        // a failure leaves the screen open with no message.
                        new Withdraw(false).send(new Request.OnRequestListener<Withdraw>() {
                            @Override
                            public void onResponse(Withdraw withdraw) {
                                if (withdraw.isSuccess()) {
                                    closeFragment();
                                    LoginManager.getInstance().logout(getActivity());
                                }
                            }
                            @Override public void onFailure(Withdraw withdraw) {}
                        });
                    }
                }
            };

            DialogHelper.createBuilder()
                        .setTitle(R.string.withdraw_account)
                        .setMessage(R.string.dialog_withdraw_ask_msg)
                        .setPositiveButton(R.string.withdraw_account)
                        .setNegativeButton(android.R.string.cancel)
                        .setCancelable(false)
                        .setButtonListener(onClickListener)
                        .show(getActivity());
        } else if (id == R.id.btnNaverCafe) {
            // The cast holds because CsManager's instance holder always creates a CsManagerImpl.
            // The activity is the one passed to startCustomerServiceActivity and is held only
            // weakly, so it may already be gone.
            Activity activity = ((CsManagerImpl) CsManager.getInstance()).getActivity();

            if (activity == null) {
                return;
            }

            // The menu closes before the cafe opens, and the cafe is shown on the recorded
            // activity rather than the fragment's own.
            closeFragment();

            // Hiding before showing makes the cafe screen open afresh even if it was already
            // visible.
            PangSdk.getInstance().hideNaverCafe(activity);
            PangSdk.getInstance().showNaverCafe(activity);
        }
    }
}
