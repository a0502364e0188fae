/*
 * Shows a title-less welcome dialog whose message text comes from a string resource. The text is
 * turned into rich text with clickable links. The "#quickstart" link opens HelpActivity and closes
 * the dialog, and the close button only closes it. The owning SingBusActivity is kept so the link
 * handler can start the new activity.
 */
package com.lorvavex.singbus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvavex.singbus.R;
import com.lorvavex.singbus.activities.HelpActivity;
import com.lorvavex.singbus.activities.SingBusActivity;
import com.lorvavex.singbus.util.RichTextHelper;
import com.lorvavex.singbus.util.SafeLinkMovementMethod;

import java.util.HashMap;
import java.util.Map;

public class WelcomeDialog extends Dialog
{
    private final SingBusActivity activity; 
    
    public WelcomeDialog(SingBusActivity activity)
    {
        super(activity);
        
        this.activity = activity;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Context context = this.getContext();
        
        // Android requires window features to be requested before setContentView, so these two
        // calls must stay in this order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_welcome);
        
        final ImageButton btn = (ImageButton) findViewById(R.id.close_button);
        final TextView welcomeMessage = (TextView) findViewById(R.id.welcome_message);
        
        // Keys are link targets found in the message text and values are what runs when that link
        // is tapped.
        Map<String, Runnable> linkActions = new HashMap<>();
        linkActions.put("#quickstart", this::onQuickStartLinkClicked);
        
        String welcomeMessageTxt = context.getString(R.string.welcome_message);
        welcomeMessage.setText(RichTextHelper.buildRichTextWithLinks(welcomeMessageTxt, linkActions));
        // Without a movement method on the TextView, the link spans would be drawn but taps on
        // them would not be handled.
        welcomeMessage.setMovementMethod(SafeLinkMovementMethod.getInstance());
        
        btn.setOnClickListener(v -> this.dismiss());
    }
    
    private void onQuickStartLinkClicked() 
    {
        // The intent is built from the stored activity, so HelpActivity is started from an
        // Activity context.
        Intent intent = new Intent(this.activity, HelpActivity.class);
        
        this.activity.startActivity(intent);
        this.dismiss();
    }
}
