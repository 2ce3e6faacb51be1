/*
 * Shows the service and privacy terms with three check boxes and records the user's agreement in
 * the SDK preferences. show packs both URLs into the fragment arguments. onCreateContentView reads
 * them back, wires the boxes and buttons, and keeps confirm disabled until both required boxes are
 * checked. Confirm stores the choices and URLs and finishes with RESULT_OK. Leaving any other way,
 * by back press or by the view being destroyed, goes through a cancel dialog, so the user either
 * returns to the terms or takes the dialog's finish button, which ends the game through PangSdk.
 */
package com.dranoto.sdk.terms;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.DialogHelper;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.dialog.WebDialogFragment;
import com.dranoto.sdk.fragment.BaseFragment;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.view.PangCheckBox;

/**
 * web 상세 약관을 보여주며, 약관에 동의 할 수 있도록 한다.
 */
public final class TermsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String EXTRA_TERMS_URL = "extra_terms_url";
    private static final String EXTRA_PRIVACY_URL = "extra_privacy_url";

    private String termsUrl;
    private String privacyUrl;
    private PangCheckBox termsCheck;
    private PangCheckBox privacyCheck;
    /**
     * This is the optional night-notification consent: it never affects whether confirm is
     * enabled, and its state is saved on confirm.
     */
    private PangCheckBox notifyNightCheck;
    private View confirmButton;

    /**
     * 동의가 끝나면 resultCallback 통해 알려준다.
     * @param activity 생성하기 위한 activity
     * @param termsUrl 서비스 약관 url
     * @param privacyUrl 개인정보 취급 url
     * @param resultCallback 결과에 따른 callback
     */
    public static void show(Activity activity,
                            String termsUrl, String privacyUrl, DialogResultCallback resultCallback) {
        // The URLs travel in the fragment arguments and are read back in onCreateContentView.
        Bundle args = new Bundle();
        args.putString(EXTRA_TERMS_URL, termsUrl);
        args.putString(EXTRA_PRIVACY_URL, privacyUrl);
        FragmentHelper.create(activity, TermsFragment.class)
                .setResultCallback(resultCallback)
                .show(activity, args);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments, a missing terms URL or a missing privacy URL each lead to the
        // network-error dialog and a null view, and the check box fields then stay null.
        if (getArguments() == null) {
            showErrorDialog();
            return null;
        }
        termsUrl = getArguments().getString(EXTRA_TERMS_URL);
        if (termsUrl == null) {
            showErrorDialog();
            return null;
        }
        privacyUrl = getArguments().getString(EXTRA_PRIVACY_URL);
        if (privacyUrl == null) {
            showErrorDialog();
            return null;
        }

        View dialogView = inflater.inflate(R.layout.frag_terms, container, false);
        termsCheck = dialogView.findViewById(R.id.checkTerms);
        privacyCheck = dialogView.findViewById(R.id.checkPrivacy);
        notifyNightCheck = dialogView.findViewById(R.id.checkNotifyNight);
        confirmButton = dialogView.findViewById(R.id.btnConfirm);
        // Confirm starts disabled because both required boxes start unchecked, and
        // onCheckedChanged turns it on and off from then on.
        confirmButton.setEnabled(false);

        // Only the two required boxes get the change listener, so toggling the night box alone
        // never changes the confirm button.
        termsCheck.setOnCheckedChangeListener(this);
        privacyCheck.setOnCheckedChangeListener(this);
        confirmButton.setOnClickListener(this);

        View allButton = dialogView.findViewById(R.id.btnAll);
        allButton.setOnClickListener(this);
        View showTermButton = dialogView.findViewById(R.id.btnShowTerms);
        showTermButton.setOnClickListener(this);
        View showPrivacyButton = dialogView.findViewById(R.id.btnShowPrivacy);
        showPrivacyButton.setOnClickListener(this);

        return dialogView;
    }

    private void showErrorDialog() {
        DialogHelper.showNetworkErrorFinish(getActivity());
    }

    private void finishAgreement() {
        // The first-agreement event is sent only while the preference flag is set, and the flag is
        // cleared first, so a later agreement sends no second event.
        if (getPreferences().isFirstAgreement()) {
            getPreferences().clearFirstAgreement();
            PangSdk.getInstance().notifyEvent("First_Agreement", null);
        }
        getPreferences().setAgreed(true);
        // The accepted URLs are stored next to the agreed flag, so the preferences keep which
        // documents this agreement covered.
        getPreferences().setTermsUrl(termsUrl);
        getPreferences().setPrivacyUrl(privacyUrl);

        // This is the only place in this class that ends the flow with a result.
        finishWithResult(Activity.RESULT_OK);
    }

    @Override
    public boolean onBackPressed() {
        // Back only opens the cancel dialog, and returning true marks the press as handled here.
        showCancelDialog();
        return true;
    }

    private void showCancelDialog() {
        // The activity is captured now because the listeners below may run after this fragment is
        // detached, when getActivity would no longer return it.
        final Activity activity = getActivity();
        final MessageDialogFragment dialog = DialogHelper.createBuilder()
                .setMessage(R.string.dialog_cancel_terms_msg)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(R.string.finish)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // If the fragment is still added, as when the dialog came from a back press,
                    // dismissing just leaves the user on the terms screen. Once it has been
                    // removed, a new TermsFragment is shown with the same URLs and result
                    // callback.
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // 닫혔으면 같은 callback으로 다시 보여준다.
                        if (!isAdded()) {
                            TermsFragment.show(activity, termsUrl, privacyUrl, getResultCallback());
                        }
                    }
                });
        dialog.setButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // The dismiss listener is cleared first so that closing the dialog on
                            // finish does not reopen the terms screen.
                            dialog.setOnDismissListener(null);
                            PangSdk.getInstance().gameFinish(activity);
                        }
                    }
                })
                .show(getActivity());
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Check-all also ticks the optional night box and enables confirm directly.
        if (id == R.id.btnAll) {
            termsCheck.setChecked(true);
            privacyCheck.setChecked(true);
            notifyNightCheck.setChecked(true);
            confirmButton.setEnabled(true);
        } else if (id == R.id.btnConfirm) {
            // If confirm is reached without both required boxes checked, nothing is saved.
            if (!termsCheck.isChecked() || !privacyCheck.isChecked()) {
                // 필수 약관에 동의하지 않으면 니가 어디를 눌러 -_-;
                return;
            }
            // The terms value is always true here because of the guard above, while the night
            // choice may be false.
            getPreferences().setTermsAgreed(termsCheck.isChecked());
            getPreferences().setNightNotifyAgreed(notifyNightCheck.isChecked());
            finishAgreement();
        } else if (id == R.id.btnShowTerms) {
            // The check box label doubles as the web dialog's title.
            showDocument(termsUrl, termsCheck.getText().toString());
        } else if (id == R.id.btnShowPrivacy) {
            showDocument(privacyUrl, privacyCheck.getText().toString());
        }
    }

    private void showDocument(String url, String title) {
        FragmentHelper.create(getActivity(), WebDialogFragment.class)
                .setUrl(url)
                .setTitle(title)
                .show(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // If the view is destroyed before both required boxes are checked, the cancel dialog
        // appears, and its dismiss reopens this screen. Without boxes the error dialog is shown.
        if (termsCheck != null && (!termsCheck.isChecked() || !privacyCheck.isChecked())) {
            // 제대로 동의하지 않으면 계속 동의할 때까지 보여준다.
            showCancelDialog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Confirm is enabled only while both required boxes are checked, whichever box changed.
        confirmButton.setEnabled(termsCheck.isChecked() && privacyCheck.isChecked());
    }
}
