/*
 * Provides a dialog built as a fragment that also implements DialogInterface. Callers chain
 * setters that store a title, a message, button labels, listeners and optional custom content,
 * then call show. The view is built later from those fields in onCreateContentView. Each text has
 * a String form and a resource-id form: setting one clears the other, and the String wins if both
 * are present. Button taps, cancel and back press all dismiss first and then report to one shared
 * buttonListener, while the show and dismiss listeners fire from onResume and onDestroyView.
 */
package com.dranoto.sdk.dialog;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.BaseFragment;

import java.util.UUID;

public class MessageDialogFragment extends BaseFragment implements DialogInterface, View.OnClickListener {
    /**
     * Only onTouch and the content touch handler read this flag, so the back key cancels whatever
     * its value.
     */
    private boolean cancelable;
    private String title, message, positiveButtonText, negativeButtonText, neutralButtonText;
    @StringRes
    private int titleResId, messageResId, positiveButtonResId, negativeButtonResId, neutralButtonResId;
    private OnShowListener onShowListener;
    private OnDismissListener onDismissListener;
    private OnClickListener buttonListener;
    private View customView;
    @LayoutRes
    private int layoutResId;
    /**
     * Each instance gets a distinct random tag, which getFragmentTag returns.
     */
    private final String tag = UUID.randomUUID().toString();

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Content is chosen in this order: a supplied customView, then layoutResId, then the
        // default dialog_msg layout.
        FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout.dialog_default_layout, container, false);
        if (customView != null) {
            rootView.addView(customView);
        } else if (layoutResId != 0) {
            customView = inflater.inflate(layoutResId, rootView, false);
            rootView.addView(customView);
        } else {
            customView = inflater.inflate(R.layout.dialog_msg, rootView, false);
            rootView.addView(customView);
            // The default layout with no button configured gets an OK positive button. For
            // example, createBuilder().setMessage(id).show(a) ends up with positiveButtonResId =
            // android.R.string.ok. The field itself is changed, so a later view build keeps that
            // button.
            if (negativeButtonText == null && neutralButtonText == null && positiveButtonText == null &&
                    negativeButtonResId == 0 && neutralButtonResId == 0 && positiveButtonResId == 0) {
                positiveButtonResId = android.R.string.ok;
            }
        }
        // Title and message are looked up by id, so a custom layout without those ids is skipped
        // without error.
        setupTextView(rootView, R.id.title, title, titleResId);
        setupTextView(rootView, R.id.message, message, messageResId);

        setupButton(rootView, R.id.buttonPositive, positiveButtonText, positiveButtonResId);
        setupButton(rootView, R.id.buttonNegative, negativeButtonText, negativeButtonResId);
        setupButton(rootView, R.id.buttonNeutral, neutralButtonText, neutralButtonResId);
        // A touch listener that returns true consumes the event, so touches on the content are not
        // passed on to its parent views.
        if (customView != null && cancelable) {
            // Consume touches on the dialog content itself
            customView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        return rootView;
    }

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    /**
     * The click listener is attached even when no label is set. Only setText makes a button
     * VISIBLE, so an unset button keeps the visibility its layout gives it.
     */
    private void setupButton(View rootView, int buttonResId, String buttonText, @StringRes int resId) {
        TextView button = rootView.findViewById(buttonResId);
        if (button == null) {
            return;
        }
        button.setOnClickListener(this);
        if (buttonText == null && resId == 0) return;
        setText(button, buttonText, resId);
    }

    /**
     * Callers make sure text or resId is set. The String takes precedence, so resId is used only
     * when text is null.
     */
    private void setText(TextView textView, String text, @StringRes int resId) {
        if (text != null) {
            textView.setText(text);
        } else {
            textView.setText(resId);
        }
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * When neither source is set, the view is not looked up and keeps its layout state.
     */
    private void setupTextView(View rootView, int textViewResId, String text, @StringRes int resId) {
        if (text == null && resId == 0) {
            return;
        }
        final TextView textView = rootView.findViewById(textViewResId);
        if (textView != null) {
            setText(textView, text, resId);
        }
    }

    /**
     * Each text setter clears the other form, so the last call wins, whether it passed a String or
     * a resource id.
     */
    public MessageDialogFragment setTitle(String title) {
        this.title = title;
        titleResId = 0;
        return this;
    }

    public MessageDialogFragment setTitle(@StringRes int titleResId) {
        this.title = null;
        this.titleResId = titleResId;
        return this;
    }

    public MessageDialogFragment setMessage(String message) {
        this.message = message;
        messageResId = 0;
        return this;
    }

    public MessageDialogFragment setMessage(@StringRes int messageResId) {
        this.message = null;
        this.messageResId = messageResId;
        return this;
    }

    public MessageDialogFragment setPositiveButton(String text) {
        this.positiveButtonText = text;
        positiveButtonResId = 0;
        return this;
    }

    public MessageDialogFragment setNegativeButton(String text) {
        this.negativeButtonText = text;
        negativeButtonResId = 0;
        return this;
    }

    public MessageDialogFragment setPositiveButton(@StringRes int textResId) {
        this.positiveButtonText = null;
        positiveButtonResId = textResId;
        return this;
    }

    public MessageDialogFragment setNegativeButton(@StringRes int textResId) {
        this.negativeButtonText = null;
        this.negativeButtonResId = textResId;
        return this;
    }

    public MessageDialogFragment setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MessageDialogFragment setButtonListener(OnClickListener buttonListener) {
        this.buttonListener = buttonListener;
        return this;
    }

    public MessageDialogFragment setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    public MessageDialogFragment setOnShowListener(OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
        return this;
    }

    /**
     * A view passed here takes precedence over setLayoutResId when the content is built.
     */
    public MessageDialogFragment setCustomView(View customView) {
        this.customView = customView;
        return this;
    }

    public MessageDialogFragment setLayoutResId(@LayoutRes int layoutResId) {
        this.layoutResId = layoutResId;
        return this;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        dismiss();
        if (buttonListener == null) {
            return;
        }
        if (R.id.buttonPositive == id) {
            buttonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else if (R.id.buttonNeutral == id) {
            buttonListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
        } else if (R.id.buttonNegative == id) {
            buttonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Override
    protected void commitTransaction(FragmentTransaction transaction) {
        // commitAllowingStateLoss lets the dialog open or close after the activity has saved its
        // state, but that change may be lost when the state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        // onShow fires on every resume, not only the first, so returning from the background calls
        // it again.
        super.onResume();
        if (onShowListener != null) {
            onShowListener.onShow(this);
        }
    }

    @Override
    public void cancel() {
        dismiss();
        if (buttonListener == null) {
            return;
        }
        buttonListener.onClick(this, 0);
    }

    @Override
    public void dismiss() {
        closeFragment();
    }

    @Override
    public boolean onBackPressed() {
        cancel();
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (cancelable) {
            cancel();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // onDismiss is tied to view teardown, so it fires after dismiss and after any other
        // destruction of the view.
        super.onDestroyView();
        notifyDismiss(this);
    }

    public void notifyDismiss(DialogInterface dialogInterface) {
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialogInterface);
        }
    }
}
