/*
 * A dialog that offers to download an app, showing an image, a title and a message taken from
 * resource ids given by the caller. Confirm closes the dialog and then runs the caller's
 * onDownload action. Cancel and close only dismiss.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.singbus.R;

public class DownloadAppDialog extends Dialog {

    /**
     * Resource ids that are resolved against getContext() only in onCreate.
     */
    private final int imageResourceId;
    private final int titleResourceId;
    private final int messageResourceId;
    private final Runnable onDownload;

    public DownloadAppDialog(Context context, int imageResourceId, int titleResourceId, int messageResourceId, Runnable onDownload) {
        super(context);
        this.imageResourceId = imageResourceId;
        this.titleResourceId = titleResourceId;
        this.messageResourceId = messageResourceId;
        this.onDownload = onDownload;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download_app);

        ImageView image = findViewById(R.id.image);
        TextView title = findViewById(R.id.title);
        TextView message = findViewById(R.id.message);
        Button cancel = findViewById(R.id.cancel_button);
        Button confirm = findViewById(R.id.confirm_button);
        ImageButton closeButton = findViewById(R.id.close_button);

        image.setImageResource(imageResourceId);
        title.setText(getContext().getString(titleResourceId));
        message.setText(getContext().getString(messageResourceId));

        cancel.setOnClickListener( (v) -> dismiss());
        closeButton.setOnClickListener((v) -> dismiss());

        confirm.setOnClickListener( (v) -> {
            // The dismiss is requested before the caller's action runs, and the action runs only
            // on confirm.
            dismiss();
            onDownload.run();
        });

    }
}
