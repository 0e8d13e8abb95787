package pl.droidsonroids.gif;

import java.io.IOException;
import java.io.InputStream;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Stand-in for android-gif-drawable's GifDrawable (stubs/, not the real library, whose native
 * decoder cannot load on a JVM): it shows the GIF's first frame.
 */
public class GifDrawable extends BitmapDrawable {

	public GifDrawable(AssetManager assets, String assetName) throws IOException {
		super(firstFrame(assets, assetName));
	}

	private static Bitmap firstFrame(AssetManager assets, String assetName) throws IOException {
		InputStream in = assets.open(assetName);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("not an image: " + assetName);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}
}
