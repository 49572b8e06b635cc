/*
 * Prepares a child's picture in steps, each returning a new bitmap. getThumbnail decodes a content
 * URI at reduced size. getOrientation reads the rotation the media store keeps. scaleCenterCrop
 * turns the bitmap and fills an exact rectangle, and getRoundedCornerBitmap masks the corners. The
 * steps fit together in that order: the degrees from getOrientation are the orientation that
 * scaleCenterCrop takes. Failures in the two reading steps come back as null or 0, not as
 * exceptions.
 */
package com.cytalin.kidscare;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Loads, turns, crops and rounds the children's pictures.
 */
public class ImageHelper {

	/**
	 * Decodes the image with the largest power-of-two sample size that still leaves its shorter
	 * side at least size pixels, so a size x size square can be cropped from it. Null when the
	 * image can't be read.
	 */
	public static Bitmap getThumbnail(Uri uri, ContentResolver contentResolver, int size) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixels. It uses up the
			// stream, so a second stream is opened for the real decode.
			bounds.inJustDecodeBounds = true;
			InputStream input = contentResolver.openInputStream(uri);
			BitmapFactory.decodeStream(input, null, bounds);
			input.close();
			// Data that can't be decoded leaves the bounds at zero or below.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}

			int shorter = Math.min(bounds.outWidth, bounds.outHeight);
			int sampleSize = 1;
			// Doubles while one more halving still leaves the shorter side at least size. Example,
			// 1200×600 at 150: 600/2 = 300 gives 2, 600/4 = 150 gives 4, 600/8 = 75 stops, so
			// sample 4 decodes 300×150.
			while (shorter / (sampleSize * 2) >= size) {
				sampleSize *= 2;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			input = contentResolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			return bitmap;
		} catch (Exception e) {
			// Any failure while opening, reading or decoding gives null, as the test with an
			// unregistered URI expects.
			return null;
		}
	}

	/**
	 * The rotation in degrees that the media store keeps for the image, 0 when it has none.
	 */
	public static int getOrientation(Context context, Uri uri) {
		int orientation = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Only the first row is read; a URI with no matching row leaves 0.
				orientation = cursor.getInt(0);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return orientation;
	}

	/**
	 * Turns the bitmap by orientation degrees, scales it to cover newHeight x newWidth and crops
	 * it to them about its centre.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth, int orientation) {
		if (orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// Turning first means the cover scale below uses the turned sides. At 90 degrees a
			// 40×20 source becomes 20×40.
			source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}

		// The larger ratio makes the image cover both target sides, and the overflow is split
		// evenly. Example: 40×20 into 20 wide by 40 high gives max(0.5, 2) = 2, so it is scaled to
		// 80×40 with left = -30 and top = 0, and the middle 20 columns show.
		float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
		float scaledWidth = scale * source.getWidth();
		float scaledHeight = scale * source.getHeight();
		float left = (newWidth - scaledWidth) / 2;
		float top = (newHeight - scaledHeight) / 2;

		Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), null);
		return dest;
	}

	/**
	 * The same picture with its corners rounded by roundPx, transparent outside them.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// Starts fully transparent, so pixels outside the rounded shape keep alpha 0.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the picture only where the shape was drawn, taking the shape's alpha; the
		// shape's own colour never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
