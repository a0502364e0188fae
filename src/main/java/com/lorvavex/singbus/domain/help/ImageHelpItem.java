/*
 * Help list entry that shows a picture. It keeps a drawable resource id and, when its view is
 * created, places that image into the layout's image view, reporting item type 2.
 */
package com.lorvavex.singbus.domain.help;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lorvavex.singbus.R;

public class ImageHelpItem extends HelpItem {
    private final int imageResourceId;

    public ImageHelpItem(Context context,
                         String description,
                         int imageResourceId) {
        super(context, description);
        this.imageResourceId = imageResourceId;
    }

    @Override
    public int getViewResourceId() {
        return R.layout.list_help_item_image;
    }

    @Override
    public void createView(View view) {
        // The view must contain an ImageView with id image, as list_help_item_image is expected
        // to; otherwise findViewById returns null and setImageResource fails.
        ImageView imageView = view.findViewById(R.id.image);
        imageView.setImageResource(imageResourceId);
    }

    @Override
    public int getHelpItemType() {
        return 2;
    }
}
