/*
 * Full-screen modal that lists the combo's values as buttons in a centred, scrollable black column
 * and reports the chosen item. Every button carries its FieldComboItem as the view tag. The
 * surrounding frame shares the same click handler but has no tag, so clicking it just closes the
 * dialog.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cybetec.Preferences;
import com.cybetec.R;
import com.cybetec.field.FieldComboItem;
import com.cybetec.field.ICombo;

/**
 * A modal dialog shown for choosing values in ComboBox.
 */
public class ComboBoxDialog extends Dialog implements View.OnClickListener {
    /**
     * Listener for received value.
     */
    public interface OnValueSelectListener {
        public void onSelect(FieldComboItem value);
    }

    private final ICombo mCombo;
    private final OnValueSelectListener mListener;

    /**
     * Constructor.
     * 
     * @param context context
     * @param combo combobox for which this dialog is displayed
     * @param listener listener to deliver selected value
     */
    public ComboBoxDialog(Context context, ICombo combo, OnValueSelectListener listener) {
        super(context, R.style.FullScreenDialog);
        mCombo = combo;
        mListener = listener;

        FrameLayout frame = new FrameLayout(context);
        frame.setOnClickListener(this);

        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(10, 10, 10, 10);
        layout.setBackgroundColor(Color.BLACK);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Buttons are added in the order that getValuesSet iterates.
        for (FieldComboItem item : mCombo.getValuesSet()) {
            Button b = (Button) LayoutInflater.from(context).inflate(R.layout.dialog_button, null);
            b.setText(item.name);
            layout.addView(b);
            b.setTag(item);
            b.setOnClickListener(this);
        }
        scroll.addView(layout);
        // Wrap-content sizing with centre gravity keeps the list in the middle, leaving the rest
        // of the frame as a tap-to-close area.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        frame.addView(scroll, lp);
        setContentView(frame);

        // The window's full-screen flag mirrors the preference, so the dialog matches the app's
        // current mode. The transparent window background lets the untinted frame area show what
        // lies behind.
        if (Preferences.getInstance().isFullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onClick(View v) {
        // The listener runs before cancel, and only for a button click; in either case the dialog
        // is cancelled.
        if (v.getTag() != null)
            mListener.onSelect((FieldComboItem) v.getTag());
        cancel();
    }
}
