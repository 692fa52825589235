package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;

/**
 * A TextView that can step through several strings: setTexts shows the first at once and each
 * next one interval ms later, staying on the last. Any other setText ends the steps.
 */
public class DynamicTextView extends TextView {
  /**
   * String resource IDs of the steps; set to null once an outside setText ends the steps.
   */
  private int[] texts;
  private int interval;
  /** Bumped by every new text, so a step queued for an older one does nothing. */
  private int generation;
  private boolean stepping;

  public DynamicTextView(Context context) {
    super(context);
  }

  public DynamicTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * textIDs must hold at least one ID, because the first step reads texts[0].
   */
  public void setTexts(int interval, int[] textIDs) {
    this.interval = interval;
    this.texts = textIDs;
    showStep(0);
  }

  private void showStep(final int index) {
    // The stepping flag lets the setText override keep texts when the call comes from a step.
    stepping = true;
    setText(texts[index]);
    stepping = false;
    if (index + 1 < texts.length) {
      // This is read after setText has bumped generation, so any later text, including a new
      // setTexts, makes this step do nothing.
      final int current = generation;
      ViewUtils.postDelayed(new Runnable() {
        public void run() {
          if (current == generation)
            showStep(index + 1);
        }
      }, interval);
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    generation++;
    if (!stepping)
      texts = null;
    super.setText(text, type);
  }
}
