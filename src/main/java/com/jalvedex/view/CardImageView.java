package com.jalvedex.view;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.chat.Card;

/** Shows a card's picture, in gray when the card says so (an offline friend). */
public class CardImageView extends ImageView {
    /**
     * One filter is shared by every instance and built the first time a gray card is shown.
     */
    private static ColorMatrixColorFilter grayFilter;

    public CardImageView(Context context) {
        super(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the card's picture, or nothing for a null card. */
    public void refreshWithCard(Card card) {
        if (card == null) {
            setImageDrawable(null);
            return;
        }
        setImageDrawable(card.getDefaultDrawable());
        if (card.isGrayScaled()) {
            if (grayFilter == null) {
                ColorMatrix m = new ColorMatrix();
                m.setSaturation(0);
                grayFilter = new ColorMatrixColorFilter(m);
            }
            setColorFilter(grayFilter);
        } else {
            // The filter is cleared so that a view which last showed a gray card does not stay
            // gray.
            clearColorFilter();
        }
    }
}
