package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for android-gif-drawable's GifImageView (stubs/, not the real library): a plain
 * ImageView that shows a {@link GifDrawable}'s first frame.
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}
}
