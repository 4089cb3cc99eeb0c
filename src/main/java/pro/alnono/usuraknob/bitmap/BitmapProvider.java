/*
 * Base for bitmap sources: subclasses implement load, and the protected bitmap field backs
 * hasBitmap and getBitmap.
 */
package pro.alnono.usuraknob.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

abstract public class BitmapProvider {
	protected Bitmap bitmap;

	public boolean hasBitmap() {
		return bitmap != null;
	}

	public abstract Bitmap load(Context context, int height, int width);

	public Bitmap getBitmap() {
		return bitmap;
	}

}
