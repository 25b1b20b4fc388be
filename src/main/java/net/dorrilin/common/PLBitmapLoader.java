/*
 * Builder-style loader that fetches a remote image, scaled to a maximum width and height, into an
 * ImageView, a callback, or both. Callers configure it through the with and into methods and then
 * call load, loadRounded or loadOval. load tries the in-memory LruCache, then a file already on
 * disk, then a shared background download task keyed by the cache key, so concurrent requests for
 * one image join a single task. Every path ends in finish, which caches the bitmap, optionally
 * crops and masks it to an oval or rounded rectangle, shows it or the placeholder, and notifies
 * the activity and callback.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

public class PLBitmapLoader {
	/**
	 * Set by cancel. finish checks it only after caching, so a cancelled load still fills the
	 * cache but shows nothing and notifies no one.
	 */
	private boolean cancelled;
	private PLUtil.BitmapLoadedCallback callback;
	private LruCache<String,Bitmap> cache;
	private ImageView imageView;
	private ImageButton imageButton;
	private boolean resizeDefaultImageView;
	private boolean resizeImageView;
	private boolean drawRounded;
	private boolean drawOval;
	/**
	 * Width divided by height of the crop window used by doTransformation. It must be non-zero for
	 * oval and rounded loads, because the bitmap width is divided by it.
	 */
	private float aspectRatio;
	/**
	 * Extra shift of the crop window. It is applied per axis, and only if the window then stays
	 * inside the bitmap.
	 */
	private Point offset;
	public enum Gravity {
		TOPLEFT,
		TOPCENTER,
		CENTER
	}
	private Gravity gravity;
	private PLActivity activity;
	/**
	 * Shown while a download is pending and whenever the result is null; defaults to a transparent
	 * color.
	 */
	private int placeholderResID = android.R.color.transparent;
	private final int width;
	private final int height;
	private final String imageUrl;
	private final String imageFilename;
	/**
	 * Corner radius in pixels. A non-zero value rounds the corners even without loadRounded, but
	 * then the aspect-ratio crop is skipped.
	 */
	private float radius = 0;
	private int borderWidth = 0;
	/**
	 * Inset of the border oval, so the stroke, which is centered on the oval's edge, stays inside
	 * the bitmap. withBorder keeps it in step with borderWidth.
	 */
	private int halfBorderWidth = 0;
	private int borderColor = Color.BLACK;
	/**
	 * When true and an activity is set, a file already on disk is decoded off the calling thread.
	 */
	private boolean decodeInBackground = true;

	/**
	 * @param width maximum desired image width in pixels
	 * @param height maximum desired image height in pixels
	 */
	public PLBitmapLoader(String url, int width, int height) {
		imageUrl = url;
		this.width = width;
		this.height = height;
		// The on-disk file name is the last path segment, so "a/b/pic.png" gives "pic.png". A URL
		// without a slash is used whole, because lastIndexOf returns -1 and substring then starts
		// at 0.
		imageFilename = url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 *
	 * @param imageFilename needs to be unique
	 * @param width maximum desired image width in pixels
	 * @param height maximum desired image height in pixels
	 */
	public PLBitmapLoader(String url, String imageFilename, int width, int height) {
		imageUrl = url;
		this.width = width;
		this.height = height;
		this.imageFilename = imageFilename;
	}

	public void cancel() {
		this.cancelled = true;
	}

	/**
	 * Crops to the largest window of the configured aspect ratio, placed by gravity and offset.
	 * For example, a 400x300 bitmap with ratio 1 gives cropHeight 400, which is more than 300, so
	 * the window is 300x300. With CENTER, left is then 50 and top is 0; TOPLEFT leaves both at 0.
	 */
	private Bitmap doTransformation(Bitmap bitmap) {
		float origBitmapWidth = bitmap.getWidth();
		float origBitmapHeight = bitmap.getHeight();
		float cropWidth = origBitmapHeight * aspectRatio;
		float cropHeight = origBitmapWidth / aspectRatio;
		int neededWidth;
		int neededHeight;
		if (cropHeight <= origBitmapHeight) {
			neededWidth = (int)origBitmapWidth;
			neededHeight = (int)cropHeight;
		} else {
			neededWidth = (int)cropWidth;
			neededHeight = (int)origBitmapHeight;
		}
		int left = 0;
		int top = 0;
		switch (gravity) {
			case CENTER:
				left = (int)(origBitmapWidth - neededWidth) / 2;
				top = (int)(origBitmapHeight - neededHeight) / 2;
				break;
			case TOPCENTER:
				left = (int)(origBitmapWidth - neededWidth) / 2;
				break;
		}
		// Each offset is added only if the window's far edge stays strictly below the bitmap size.
		// In the example above, offset.x 60 gives 50+60+300=410, which is not below 400, so left
		// stays 50.
		left += left + offset.x + neededWidth < origBitmapWidth ? offset.x : 0;
		top += top + offset.y + neededHeight < origBitmapHeight ? offset.y : 0;
		bitmap = Bitmap.createBitmap(bitmap, left, top, neededWidth, neededHeight);
		return bitmap;
	}

	/**
	 * The single exit of every load path. async marks a result delivered by the shared download
	 * task.
	 */
	private void finish(Bitmap bitmap, boolean async) {
		String cacheKey = PLBitmapCache.cacheKey(imageUrl, imageFilename, width, height);
		if (cache != null && bitmap != null) {
			// Caching happens before the cancel check, so the decoded bitmap is kept for later
			// requests.
			cache.put(cacheKey, bitmap);
		}
		if (cancelled) return;
		if (imageView != null) {
			if (bitmap != null) {
				// Oval: crop to the aspect ratio, fill an oval with the image through a clamped
				// shader, then stroke the border on a second oval inset by half the border width.
				if (drawOval) {
					bitmap = doTransformation(bitmap);
					Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
							bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					BitmapShader shader = new BitmapShader(bitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setShader(shader);
					Canvas c = new Canvas(output);
					float right = bitmap.getWidth();
					RectF rectF = new RectF(0, 0, right, bitmap.getHeight());
					RectF borderRect = new RectF(halfBorderWidth, halfBorderWidth,
							right - halfBorderWidth, bitmap.getHeight() - halfBorderWidth);
					c.drawOval(rectF, paint);
					paint.setShader(null);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(borderColor);
					paint.setStrokeWidth(borderWidth);
					c.drawOval(borderRect, paint);
					bitmap = output;
				} else if (drawRounded) {
					bitmap = doTransformation(bitmap);
					Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);
					// This color only forms the mask. SRC_IN below keeps bitmap pixels only where
					// the mask was drawn.
					final int color = 0xFF424242;
					final Paint paint = new Paint();
					final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					final RectF rectF = new RectF(rect);
					paint.setAntiAlias(true);
					canvas.drawARGB(0, 0, 0, 0);
					paint.setColor(color);
					Path p = new Path();
					// The array holds eight values, an x and a y radius for each of the four
					// corners, all equal here.
					float[] radiusArray = new float[8];
					radiusArray[0] = radius;
					radiusArray[1] = radius;
					radiusArray[2] = radius;
					radiusArray[3] = radius;
					radiusArray[4] = radius;
					radiusArray[5] = radius;
					radiusArray[6] = radius;
					radiusArray[7] = radius;
					p.addRoundRect(rectF, radiusArray, Path.Direction.CW);
					canvas.drawPath(p, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, rect, rect, paint);
					bitmap = output;
				} else if (radius != 0) {
					Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
							bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);
					final int color = 0xFF424242;
					final Paint paint = new Paint();
					final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					final RectF rectF = new RectF(rect);
					paint.setAntiAlias(true);
					canvas.drawARGB(0, 0, 0, 0);
					paint.setColor(color);
					Path p = new Path();
					float[] radiusArray = new float[8];
					radiusArray[0] = radius;
					radiusArray[1] = radius;
					radiusArray[2] = radius;
					radiusArray[3] = radius;
					radiusArray[4] = radius;
					radiusArray[5] = radius;
					radiusArray[6] = radius;
					radiusArray[7] = radius;
					p.addRoundRect(rectF, radiusArray, Path.Direction.CW);
					canvas.drawPath(p, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, rect, rect, paint);
					bitmap = output;
				}
				imageView.setImageBitmap(bitmap);
				// Sizes the view to the bitmap's aspect ratio at the view's measured width, or at
				// the screen width if the view is not measured yet. For example, width 1080 and a
				// 600x400 bitmap give a height of ceil(1080/600*400)=720.
				if (resizeImageView) {
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					Point screenSize = PLUtil.getScreenSize();
					int width = imageView.getMeasuredWidth();
					width = width == 0 ? screenSize.x : width;
					int heightScaledToScreen = (int)Math.ceil(width / (float)bitmapWidth * bitmapHeight);
					ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
					if (layoutParams != null) {
						layoutParams.height = heightScaledToScreen;
						layoutParams.width = width;
						imageView.setLayoutParams(layoutParams);
					}
				}
			} else {
				imageView.setImageResource(placeholderResID);
			}
		}
		// Asynchronous results skip this step; the download task was given the activity when it
		// was created.
		if (activity != null && !async) {
			activity.bitmapLoaded(cacheKey);
		}
		if (callback != null) {
			callback.bitmapLoaded(imageUrl, bitmap);
		}
	}

	public PLBitmapLoader intoImageButton(ImageButton imageButton) {
		this.imageButton = imageButton;
		// The button is also kept as the target view, because ImageButton extends ImageView.
		this.imageView = imageButton;
		return this;
	}

	public PLBitmapLoader intoImageView(ImageView imageView) {
		return intoImageView(imageView, false);
	}

	public PLBitmapLoader intoImageView(ImageView imageView, boolean resizeImageView) {
		this.imageView = imageView;
		this.resizeImageView = resizeImageView;
		return this;
	}

	public PLBitmapLoader load(PLUtil.BitmapLoadedCallback callback) {
		withCallback(callback);
		return load();
	}
	/**
	 * This sets the rounded-crop state and loads at once, so any with or into configuration must
	 * come before this call.
	 */
	public PLBitmapLoader loadRounded(float radius, float aspectRatio,
	                                  Point offset, Gravity gravity) {
		this.drawRounded = true;
		this.drawOval = false;
		this.radius = radius;
		this.aspectRatio = aspectRatio;
		this.offset = offset;
		this.gravity = gravity;
		return this.load();
	}

	/**
	 * This sets the oval-crop state and loads at once; configure the border and target view before
	 * calling it.
	 */
	public PLBitmapLoader loadOval(float aspectRatio, Point offset, Gravity gravity) {
		this.drawRounded = false;
		this.drawOval = true;
		this.aspectRatio = aspectRatio;
		this.offset = offset;
		this.gravity = gravity;
		return this.load();
	}

	public PLBitmapLoader load() {
		// The key combines URL, file name and size, so the same image at two sizes is cached and
		// downloaded separately.
		final String cacheKey = PLBitmapCache.cacheKey(imageUrl, imageFilename, width, height);
		Log.d("imageFilename", String.valueOf(imageFilename));
		Log.d("imageUrl", String.valueOf(imageUrl));
		// An empty or invalid URL, or no file name, finishes at once with a null bitmap, showing
		// the placeholder.
		if (!PLUtil.validateString(imageUrl) || imageFilename == null) {
			finish(null, false);
			return this;
		}
		// A memory-cache hit finishes synchronously, on the caller's thread.
		if (cache != null) {
			final Bitmap bitmap = cache.get(cacheKey);
			if (bitmap != null) {
				finish(bitmap, false);
				return this;
			}
		}
		final File image = PLUtil.getCachedFile(imageFilename);
		// A missing or zero-length file counts as not on disk and is downloaded.
		if (image == null || !image.exists() || image.length() <= 0) {
			if (imageView != null) {
				imageView.setImageResource(placeholderResID);
			}
			PLUtil.LoadBitmapTask task = PLUtil.loadBitmapTasks.get(cacheKey);
			PLUtil.BitmapLoadedCallback bitmapLoadedCallback = new PLUtil.BitmapLoadedCallback() {
				@Override
				public void bitmapLoaded(String imageUrl, Bitmap bitmap) {
					// The task is shared by cache key, so this ignores results reported for a
					// different URL.
					if (PLBitmapLoader.this.imageUrl.equals(imageUrl)) {
						finish(bitmap, true);
					}
				}
			};
			// A finished task still in the shared map is dropped, so a fresh download starts.
			if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
				PLUtil.loadBitmapTasks.remove(task);
				task = null;
			}
			// The first request for a key starts the download. Later requests made while it runs
			// only add their callback, so one download serves them all.
			if (task == null) {
				task = new PLUtil.LoadBitmapTask(imageUrl, cacheKey, width, height, bitmapLoadedCallback, activity);
				PLUtil.loadBitmapTasks.put(cacheKey, task);
				PLUtil.executePooledAsyncTask(task);
			} else {
				task.addCallback(bitmapLoadedCallback);
			}
		} else {
			// A background decode needs the activity to post the result back to the UI thread.
			// Without an activity, decoding happens on the calling thread.
			if (decodeInBackground && activity != null) {
				if (imageView != null) {
					imageView.setImageBitmap(null);
				}
				PLUtil.execute(new Runnable() {
					@Override
					public void run() {
						// Decodes at full, half and then quarter of the requested bounds when
						// memory runs out, so 800x600 falls back to 400x300 and then 200x150. If
						// all three fail, finish is never called.
						double scales[] = {1, 0.5, 0.25};
						for (double scale : scales) {
							try {
								final Bitmap bitmap = PLUtil.decodeFile(image, (int) (width * scale), (int) (height * scale));
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish(bitmap, false);
									}
								});
								break;
							} catch (OutOfMemoryError e) {
								// try again at the next smaller scale
							}
						}
					}
				});
			} else {
				Bitmap bitmap = PLUtil.decodeFile(image, width, height);
				finish(bitmap, false);
			}
		}
		return this;
	}

	/**
	 * Same flag as the second argument of intoImageView; it is read in finish.
	 */
	public PLBitmapLoader resizeToFitImage(boolean resizeImageView) {
		this.resizeImageView = resizeImageView;
		return this;
	}

	public PLBitmapLoader resizeToFitDefaultImage(boolean resizeDefaultImageView) {
		this.resizeDefaultImageView = resizeDefaultImageView;
		return this;
	}

	public PLBitmapLoader withAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		return this;
	}

	public PLBitmapLoader withActivity(PLActivity activity) {
		this.activity = activity;
		return this;
	}

	public PLBitmapLoader withCache(LruCache<String,Bitmap> cache) {
		this.cache = cache;
		return this;
	}

	/**
	 * The border is drawn only by oval loads. The integer division makes width 5 give an inset of
	 * 2.
	 */
	public PLBitmapLoader withBorder(int width, int color) {
		this.borderWidth = width;
		this.halfBorderWidth = width / 2;
		this.borderColor = color;
		return this;
	}

	public PLBitmapLoader withCallback(PLUtil.BitmapLoadedCallback callback) {
		this.callback = callback;
		return this;
	}

	public PLBitmapLoader withDecodeInBackground(boolean decodeInBackground) {
		this.decodeInBackground = decodeInBackground;
		return this;
	}

	public PLBitmapLoader withPlaceholderID(int placeholderResID) {
		this.placeholderResID = placeholderResID;
		return this;
	}

	public static PLBitmapLoader getLoader(String imageUrl, int width, int height) {
		return new PLBitmapLoader(imageUrl, width, height);
	}

	/**
	 *
	 * @param width maximum desired image width in pixels
	 * @param height maximum desired image height in pixels
	 */
	public static PLBitmapLoader getLoader(String url, String imageFilename, int width, int height) {
		return new PLBitmapLoader(url, imageFilename, width, height);
	}
}
