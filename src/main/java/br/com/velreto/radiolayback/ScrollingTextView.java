package br.com.velreto.radiolayback;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose long text scrolls sideways by itself (marquee) without having focus.
 */
public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	// The marquee runs only in a focused view, so this view always reports focus.
	@Override
	public boolean isFocused() {
		return true;
	}
}
