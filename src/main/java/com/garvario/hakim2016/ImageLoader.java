package com.garvario.hakim2016;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts a screen's background picture into its image view.
 */
final class ImageLoader {

	private ImageLoader() {
	}

	static void loadImage(ImageView view, Resources resources, int drawableId) {
		view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId));
	}
}
