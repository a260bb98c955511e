// Stand-in for Material Components' MaterialButton: its AAR can't be built here (see README).
// A plain framework button, with the constructor that layout inflation calls.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
