/*
 * Holds a named image as bytes, so the item can be serialized while a Bitmap cannot.
 */
package se.dalnetro.mymmxtc.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A cached image stored by ImageList through ArraySerializer. A Bitmap is not Serializable, so the
 * image is kept as PNG bytes; a null image stays null.
 */
public class ImageItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private byte[] image;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getImage() {
		// Decodes the bytes again on every call, so each call returns a new Bitmap.
		return image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	public void setImage(Bitmap bitmap) {
		if (bitmap == null) {
			image = null;
		} else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect, and decoding later gives
			// back the same pixels.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			image = stream.toByteArray();
		}
	}
}
