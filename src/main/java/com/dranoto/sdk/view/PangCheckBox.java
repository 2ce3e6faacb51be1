/*
 * Adds no behaviour to CheckBox; it gives layouts a named type to inflate with their attributes.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The SDK's check box, declared in its layouts.
 */
public class PangCheckBox extends CheckBox {
    public PangCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
