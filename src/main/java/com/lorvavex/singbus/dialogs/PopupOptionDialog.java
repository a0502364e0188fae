package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.adapters.PopupOptionListAdapter;
import com.lorvavex.singbus.domain.Analytics;
import com.lorvavex.singbus.domain.PopupOption;

import java.util.List;

/**
 * A bottom-anchored options menu. Callers add options to the list after construction, so the list
 * is bound only when the dialog is first shown. A tapped option runs its own action, which
 * dismisses the dialog itself.
 */
public class PopupOptionDialog extends Dialog {
    private final List<PopupOption> options;

    /**
     * onCancelListener runs on back or an outside touch and may be null.
     */
    public PopupOptionDialog(Context context, List<PopupOption> options, DialogInterface.OnCancelListener onCancelListener) {
        super(context, R.style.dialog_more_option);
        this.options = options;
        setOnCancelListener(onCancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_more_option);

        ListView optionList = findViewById(R.id.bus_arrival_option);
        optionList.setAdapter(new PopupOptionListAdapter(getContext(), options));
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();
            // Without a window the dialog is not shown at all. Any failure while showing is
            // reported to Analytics instead of thrown.
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Anchors the menu to the bottom of the screen.
                layoutParams.gravity = Gravity.BOTTOM;
                window.setAttributes(layoutParams);
                super.show();
            }
        } catch (Exception e) {
            Analytics.trackException(e);
        }
    }
}
