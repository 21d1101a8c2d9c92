package com.belbelix.androidsdk.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belbelix.androidsdk.logging.BelbelixLogger;

/**
 * The ad choices icon. A click opens its link in whatever app handles it.
 */
public class AdChoicesView extends ImageView {

    public AdChoicesView(Context context) {
        super(context);
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When nothing handles the link (or it is null), the click is logged and otherwise ignored.
     */
    public void setLink(final String url) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not open AdChoices link", e, "url", url);
                }
            }
        });
    }
}
