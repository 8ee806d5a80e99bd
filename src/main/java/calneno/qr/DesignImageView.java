/*
 * ImageView that tints itself on each dispatchDraw. It uses the icon colour that ColorUtils picks
 * for the global Utils.DESIGN_ID. The view's Context must be an Activity, and DESIGN_ID must parse
 * as an integer, or drawing throws.
 */
package calneno.qr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.utils.ColorUtils;
import com.example.utils.Utils;

public class DesignImageView extends ImageView {

	private String mCurrentDesignId = "";
	Paint paint = null;
	private Context mContext = null;
	private boolean previousPress = false;

	public DesignImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public DesignImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public DesignImageView(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	protected void dispatchDraw(android.graphics.Canvas canvas) {
		super.dispatchDraw(canvas);
		// getIconColor returns a colour resource ID, which getColor turns into the actual colour
		// value.
		int colorFilter = this.getResources().getColor(
				ColorUtils.getIconColor((Activity) mContext,
						Integer.parseInt(Utils.DESIGN_ID)));
		// SRC_ATOP keeps the image's alpha and replaces its colours, so only the drawn shape takes
		// the tint.
		setColorFilter(new PorterDuffColorFilter(colorFilter,
				android.graphics.PorterDuff.Mode.SRC_ATOP));
	}
}
