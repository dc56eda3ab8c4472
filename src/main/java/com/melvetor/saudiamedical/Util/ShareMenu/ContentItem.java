package com.melvetor.saudiamedical.Util.ShareMenu;

import android.content.Context;
import android.content.Intent;

/**
 * One piece of content that the share menu can offer as plain text.
 */
public class ContentItem {

    private final String text;

    /**
     * The number only tells the items of a menu apart; the share intent carries the text.
     */
    public ContentItem(int contentId, String text) {
        // The id is not kept. Two items with the same text build the same intent.
        this.text = text;
    }

    /**
     * Each call builds a new ACTION_SEND intent. A null text gives an intent whose text extra is
     * null.
     */
    public Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
