/*
 * Builds a text label for one of the engine's names and places it on the game layout at scaled
 * coordinates. Too-wide names are measured with the engine's canvas font at the requested size and
 * cut with an ellipsis, and the font size is restored afterwards. The view is kept in
 * engine.nameLabels under its index for RemoveNameLabelTask.
 */
package com.jalvedex.game;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;

class CreateNameLabelTask implements Runnable {
    final Object[] args;
    final GameEngine engine;

    CreateNameLabelTask(GameEngine gameengine, Object[] args) {
        engine = gameengine;
        this.args = args;
    }

    /**
     * args: 0 name index, 1 x, 2 y, 3 text size, 4 background color, optional 6 width (default 200)
     * and 7 height (default 100).
     */
    public void run() {
        int index = LangUtils.intValue(args[0]);
        // An index at or beyond the names array length creates no label.
        if (index < engine.names.length) {
            AbsoluteLayout ablayout = (AbsoluteLayout) CanvasActivity.instance.findViewById(RR.id("gameengine_layout"));
            TextView textview = new TextView(ablayout.getContext());
            String text = engine.names[LangUtils.intValue(args[0])];
            int textSize = ((Number) args[3]).intValue();
            textview.setTextSize(textSize);
            textview.setVisibility(View.VISIBLE);
            textview.setBackgroundColor(((Number) args[4]).intValue());
            int width = 200;
            if (args.length >= 7)
                width = ((Number) args[6]).intValue();
            float oldSize = engine.canvasFont.getTextSize();
            engine.canvasFont.setTextSize(textSize);
            // Shorten the name and append an ellipsis until it fits the label width
            if (engine.papaya.fontstringWidth(text) > width) {
                // Estimates one character's width as an eight-letter sample's width divided by 8,
                // minus 1, to get a starting length.
                int charWidth = (int) engine.canvasFont.measureText("NameRank") / 8 - 1;
                int len;
                // Grows the prefix while it plus the ellipsis stays narrower than width, stopping
                // one character short of the full text.
                for (len = Math.min(width / charWidth, text.length());
                     engine.papaya.fontstringWidth(text.substring(0, len) + "...") < width && len < text.length() - 1; len++) ;
                // Then shrinks it until it fits, keeping at least one character; e.g. width 200
                // and charWidth 9 start the search at 22 characters.
                for (; engine.papaya.fontstringWidth(text.substring(0, len) + "...") > width && len > 1; len--) ;
                text = text.substring(0, len) + "...";
            }
            engine.canvasFont.setTextSize(oldSize);
            textview.setText(text);
            engine.papaya.fontgetHeight();
            int height;
            if (args.length >= 8)
                height = (Integer) args[7];
            else
                height = 100;
            // Sizes and positions are design units multiplied by scaleX and scaleY; e.g. x 100 at
            // scaleX 1.5 places the label at 150 pixels.
            textview.setLayoutParams(new AbsoluteLayout.LayoutParams((int) (width * engine.scaleX), (int) (height * engine.scaleY), (int) (LangUtils.intValue(args[1]) * engine.scaleX), (int) (LangUtils.intValue(args[2]) * engine.scaleY)));
            ablayout.addView(textview);
            engine.nameLabels.put(Integer.valueOf(index), textview);
        }
    }
}
