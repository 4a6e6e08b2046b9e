/*
 * Shows a full-screen viewer for the selected photos of an album and returns a result intent to
 * the screen that started it. onCreate keeps only the passed images whose state is SELECTED, finds
 * the start image in that list and decodes it into the ImageSwitcher. The field counter indexes
 * that filtered list. Swipes, the slideshow timer task, deletion and the dialogs all read or move
 * counter, and loadImage redraws the photo after a move or a deletion. A pinch swaps the content
 * view for a zoomable TouchImageView, and LocalDataBase carries position, flags and the image list
 * across a configuration change.
 */
package com.valvanix.globusphotoviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.valvanix.globusphotoviewer.data.ImageEx;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityImageSwitcher extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory {
	/**
	 * Passed to loadImage as its sampleSize argument, and used as the TouchImageView maximum zoom
	 * when a pinch starts.
	 */
	public final static int IMAGE_SCALE_FACTOR = 4;
	/**
	 * Item ids that onCreateOptionsMenu registers and onOptionsItemSelected dispatches on.
	 */
	private static final int MENU_ITEM_INFO = 0;
	private static final int MENU_ITEM_PERMANENT_DELETE = 1;
	private static final int MENU_ITEM_SHARE = 2;

	ImageEx mImage;
	int mAlbumId;
	/**
	 * Only the SELECTED entries of imagesLoad, holding the same ImageEx references, so a
	 * description edited through this list also shows up in imagesLoad.
	 */
	ArrayList<ImageEx> images;
	/**
	 * Full list from the intent; returnIntents sends it back and onRetainNonConfigurationInstance
	 * hands it to the next instance.
	 */
	ArrayList<ImageEx> imagesLoad;
	ImageSwitcher iSwitcher;
	/**
	 * Index into images of the photo on screen; -1 when the start image is not among the selected
	 * ones.
	 */
	int counter;
	Timer timer;
	/**
	 * Size of the filtered list taken in onCreate; swipe and slideshow wrap-around use it as the
	 * upper bound.
	 */
	int albumSize;
	int oldCounter = -1;
	/**
	 * One-element array so that loadImage, also when called from the timer task, can increment the
	 * count through the reference; each failed open adds one.
	 */
	int counterDeletedPhotos[] = new int[1];
	/**
	 * Images per grid row from the intent; vertical swipes step by it, and a value that is not
	 * positive ends the activity at once.
	 */
	private int rowLength;
	LocalDataBase localDataBase = new LocalDataBase();

	/**
	 * Touch-down coordinates, recorded on ACTION_DOWN and compared on ACTION_UP to classify the
	 * swipe.
	 */
	private int mX = 0;
	private int mY = 0;

	ImageView icImageSwitcher;
	ImageView icImageAddComment;
	TextView imageComment;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;
	private boolean mScrollEnable;
	/**
	 * True from the start of a pinch zoom; while set, swipes and single taps are ignored.
	 */
	public boolean zoomInProgress;

	/**
	 * True while the slideshow is scheduled; it blocks pinch zoom and is saved across rotation.
	 */
	private boolean timerRunning;
	/**
	 * Display width in pixels; every swipe threshold is 10% of it, for vertical swipes too.
	 */
	private int width;
	/**
	 * Set when a description is added or deleted, and reported back in the result intent.
	 */
	private boolean commentsChanged;
	/**
	 * Acquired in onCreate and released in onDestroy, so the screen stays bright while photos are
	 * shown.
	 */
	protected PowerManager.WakeLock mWakeLock;
	private EasyTracker easyTracker = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imageswitcher);

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The bright-screen lock keeps the display on during a slideshow; each acquire here is
		// matched by one release in onDestroy.
		this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
		this.mWakeLock.acquire();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		width = display.getWidth(); // deprecated

		imagesLoad = getIntent().getParcelableArrayListExtra("images");
		// Filtering happens before albumSize is read, so the bounds match the list that counter
		// indexes.
		images = getSelectedImages(imagesLoad);
		mImage = getIntent().getParcelableExtra("image");
		// The -1 defaults mark a missing extra; the check after the restore step turns a missing
		// rowLength into an immediate return.
		rowLength = getIntent().getIntExtra("rowLength", -1);
		mAlbumId = getIntent().getIntExtra("albumId", -1);
		albumSize = images.size();

		iSwitcher = (ImageSwitcher) findViewById(R.id.ImageSwitcher01);
		// The factory must be set before any setImageDrawable call, because the switcher builds
		// its two child views through makeView.
		iSwitcher.setFactory(this);
		iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.my_slide_in_left));

		icImageSwitcher = (ImageView) findViewById(R.id.IV_IS_slideshow);
		icImageSwitcher.setOnClickListener(this);

		icImageAddComment = (ImageView) findViewById(R.id.IV_IS_comment);
		icImageAddComment.setOnClickListener(this);
		imageComment = (TextView) findViewById(R.id.TV_IS_comment);
		imageComment.setOnClickListener(this);

		timerRunning = false;
		zoomInProgress = false;
		commentsChanged = false;

		// The retained object is non-null only when this instance replaces one destroyed by a
		// configuration change; it restores position, missing-photo count, comment flag and the
		// edited list instead of the intent's copies.
		Object onRetainData = getLastNonConfigurationInstance();
		if (onRetainData == null) {
			// A fresh start locates the passed image by id; the result is -1 when it is missing or
			// not selected.
			counter = getSelectedImageIndex(images, mImage);
			counterDeletedPhotos[0] = 0;
			icImageSwitcher.setVisibility(View.VISIBLE);
		} else {
			LocalDataBase retained = (LocalDataBase) onRetainData;
			counter = retained.selected;
			counterDeletedPhotos[0] = retained.counterDeletedPhotos;
			commentsChanged = retained.comUpdate;
			imagesLoad = retained.imgs;
			images = getSelectedImages(imagesLoad);
			if (retained.slideShowRunning) {
				// timer is null in a new instance, so startSlideShow schedules a fresh task here.
				startSlideShow();
			}
		}

		// With the start image missing or no row length, nothing is drawn; returnIntents then
		// sends imageId -1 because counter is out of range.
		if (counter >= 0 && rowLength > 0) {
			iSwitcher.setImageDrawable(loadImage(counter, IMAGE_SCALE_FACTOR, images, this.getBaseContext(),
					counterDeletedPhotos));
			showImageComment(counter, images);
		} else {
			returnIntents(false);
		}

		// The detectors are fed by onTouchEvent before its swipe logic runs.
		mScaleDetector = new ScaleGestureDetector(this, new ScaleListener(this));
		mGestureDetector = new GestureDetector(this, new GlobusGestureListener());

		mX = 0;
		mY = 0;
		mScrollEnable = true;
		easyTracker = EasyTracker.getInstance(this);
	}

	@Override
	public void onClick(View v) {
		// The comment icon and the comment text both open the same edit dialog.
		switch (v.getId()) {
		case R.id.IV_IS_slideshow:
			startSlideShow();
			break;
		case R.id.IV_IS_comment:
			showDialogForImageComment();
			break;
		case R.id.TV_IS_comment:
			showDialogForImageComment();
			break;
		}

	}

	/**
	 * The first call schedules the task: the first advance comes after 1 s and then one every 3 s.
	 * Further calls while a timer exists only set the flag, and a single tap cancels the timer and
	 * shows the icon again.
	 */
	public void startSlideShow() {
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createEvent("cat_info", getClass().getSimpleName(),
					"lab_start_slideshow", null).build());
		}
		timerRunning = true;
		if (timer == null) {
			timer = new Timer();
			// The task copies albumSize and images as they are now, but reads and writes the
			// shared counter of this activity.
			timer.schedule(new UpdateTimeTask(iSwitcher, albumSize, images, this.getBaseContext()), 1000, 3000);
			icImageSwitcher.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		returnFromImageSwitcher();
	}

	@Override
	public void onDestroy() {
		// A running slideshow stops with the screen; after a rotation the new screen restarts it.
		if (timer != null) {
			timer.cancel();
		}
		// Pairs with the acquire in onCreate.
		this.mWakeLock.release();
		super.onDestroy();
	}

	/**
	 * Called before a configuration change; onCreate of the next instance reads these values back,
	 * and the saved timerRunning makes it restart the slideshow.
	 */
	public Object onRetainNonConfigurationInstance() {
		return new LocalDataBase(counter, counterDeletedPhotos[0], timerRunning, commentsChanged, imagesLoad);
	}

	/**
	 * Registers the info, permanent-delete and share items with system icons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ITEM_INFO, Menu.NONE, getString(R.string.menu_image_detailes)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, MENU_ITEM_PERMANENT_DELETE, Menu.NONE, getString(R.string.menu_image_permanentDelete))
				.setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, MENU_ITEM_SHARE, Menu.NONE, getString(R.string.menu_image_share)).setIcon(
				android.R.drawable.ic_menu_share);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every action works on the image at counter; the method returns false whatever the item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_INFO:
			showDialogForImageInfo(images.get(counter));
			break;
		case MENU_ITEM_PERMANENT_DELETE:
			showDialogForPermanentDeletePhoto(counter);
			break;
		case MENU_ITEM_SHARE:
			oldCounter = counter;
			shareImage(images.get(counter));
			break;
		}
		return false;
	}

	/**
	 * Decodes the photo at index id in two passes. A probe at 1/32 size estimates the real width:
	 * sample 4 by default, 2 below 2000 px and 1 below 1000 px. For a 4000 px wide photo the probe
	 * is about 125 px, realWidth about 4000, so the result is about 1000 px wide. Then the bitmap
	 * is rotated by the image's orientation.
	 */
	public BitmapDrawable loadImage(int id, int sampleSize, ArrayList<ImageEx> images, Context context,
			int cntDeletedPhotos[]) {
		Bitmap bmps;
		// Media-store content URI built by appending the image id.
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + images.get(id).id);
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inSampleSize = 32;

		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, bmpOptions);
			in.close();
			// Probe width times 32 approximates the full width; for a 1500 px photo the probe is
			// about 46 px, giving 1472 and sample size 2.
			int realWidth = bmp.getWidth() * 32;
			bmpOptions.inSampleSize = 4;
			if (realWidth < 2000)
				bmpOptions.inSampleSize = 2;
			if (realWidth < 1000)
				bmpOptions.inSampleSize = 1;
			// The probe bitmap is freed before the larger decode.
			bmp.recycle();
			// decode again with the sample size picked from the small probe
			in = context.getContentResolver().openInputStream(uri);
			bmp = BitmapFactory.decodeStream(in, null, bmpOptions);
			in.close();

			Matrix matrix = new Matrix();
			matrix.reset();
			// orientation is applied as rotation degrees; createBitmap with filtering produces the
			// upright copy.
			matrix.postRotate(images.get(id).orientation);
			bmps = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		} catch (FileNotFoundException e) {
			// A file that cannot be opened counts as missing, so leaving the viewer can offer to
			// edit the album; the launcher icon is shown instead.
			cntDeletedPhotos[0]++;
			bmps = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, bmpOptions);
		} catch (Exception e) {
			// Other failures, such as a null bitmap from an undecodable stream, show the icon
			// without counting a missing photo.
			bmps = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, bmpOptions);
		}

		return new BitmapDrawable(bmps);
	}

	// *************************************UTILITY
	// METHODS****************************************************
	private void showImageComment(int id, ArrayList<ImageEx> images) {
		// Shows the description of the image at id, or hides the label when it is null or empty;
		// INVISIBLE keeps the label's layout space.
		String comment = "";
		if (images != null) {
			ImageEx ix = images.get(id);
			if (ix != null) {
				comment = ix.description;
			}
		}
		if (comment != null && comment.length() > 0) {
			imageComment.setVisibility(View.VISIBLE);
			imageComment.setText(comment);
		} else {
			imageComment.setVisibility(View.INVISIBLE);
			imageComment.setText("");
		}

	}

	/**
	 * Compares ids, not references, and returns the first match; -1 for null arguments or no
	 * match.
	 */
	private int getSelectedImageIndex(ArrayList<ImageEx> images, ImageEx image) {
		if (images == null || image == null) {
			return -1;
		}
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i).id == image.id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Never returns null; an empty or null input gives an empty list and an error event.
	 * easyTracker is assigned at the end of onCreate, so calls from onCreate skip the event.
	 */
	private ArrayList<ImageEx> getSelectedImages(ArrayList<ImageEx> images) {
		ArrayList<ImageEx> mImages = new ArrayList<ImageEx>();
		if (images == null || images.size() < 1) {
			if (easyTracker != null) {
				easyTracker.send(MapBuilder.createEvent("cat_error",
						getClass().getSimpleName(), "lab_images_null_1", null).build());
			}
			return mImages;
		}
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i).state == ImageEx.SELECTED) {
				mImages.add(images.get(i));
			}
		}
		return mImages;
	}

	/**
	 * Called by the ImageSwitcher to create each child view: a black, full-size view that fits the
	 * image inside it.
	 */
	@Override
	public View makeView() {
		ImageView iView = new ImageView(this);
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new ImageSwitcher.LayoutParams(ImageSwitcher.LayoutParams.FILL_PARENT,
				ImageSwitcher.LayoutParams.FILL_PARENT));
		iView.setBackgroundColor(Color.BLACK);
		return iView;
	}

	// *************************************ON TOUCH
	// EVENT****************************************************
	private void returnFromImageSwitcher() {
		// The timer is cancelled first so no task redraws after the activity finishes; with
		// missing photos counted, the dialog decides the result instead.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			timerRunning = false;
		}
		if (counterDeletedPhotos[0] > 0) {
			showDialogForDeletedPhotos();
		} else {
			returnIntents(false);
		}
	}

	/**
	 * Puts in the result the current image id, or -1 when counter is out of range, with the album
	 * id and the full list including edited descriptions. needToEdit carries the missing-photos
	 * choice; finish ends the viewer.
	 */
	private void returnIntents(boolean needToEdit) {
		Intent i = new Intent();
		if (counter >= 0 && counter < images.size()) {
			i.putExtra("imageId", images.get(counter).id);
		} else {
			i.putExtra("imageId", -1);
		}
		i.putExtra("albumId", mAlbumId);
		i.putExtra("images", imagesLoad);
		i.putExtra("needToEdit", needToEdit);
		i.putExtra("commentsChanged", commentsChanged);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Both detectors see every event first: onScroll pans the switcher and a pinch may switch to
	 * zoom. On ACTION_UP the horizontal tests run before the vertical ones. With width 720 the
	 * threshold is 72 px, so moving from x 400 to x 300 shows the next photo.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		
		int eventaction = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();

		if (!this.zoomInProgress) {

			switch (eventaction) {
			case MotionEvent.ACTION_DOWN:
				mX = x;
				mY = y;
				break;
			case MotionEvent.ACTION_UP:
				oldCounter = -1;
				// A leftward swipe advances and wraps past the last photo to index 0; the
				// rightward case mirrors it.
				if (x < mX - (int) (width * 0.10f)) {
					// left
					iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.my_slide_in_right));
					counter++;
					if (counter > albumSize - 1) {
						counter = 0;
					}
					iSwitcher.setImageDrawable(loadImage(counter, IMAGE_SCALE_FACTOR, images, this.getBaseContext(),
							counterDeletedPhotos));
					// Resets any pan that onScroll applied during the drag.
					iSwitcher.scrollTo(0, 0);
					showImageComment(counter, images);
				} else if (x > mX + (int) (width * 0.10f)) {
					// right
					iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.my_slide_in_left));
					counter--;
					if (counter < 0) {
						counter = albumSize - 1;
					}
					iSwitcher.setImageDrawable(loadImage(counter, IMAGE_SCALE_FACTOR, images, this.getBaseContext(),
							counterDeletedPhotos));
					iSwitcher.scrollTo(0, 0);
					showImageComment(counter, images);
				} else if (y < mY - (int) (width * 0.10f)) {
					// up
					counter = counter + rowLength;
					// Vertical swipes move a whole grid row. With albumSize 10 and rowLength 3,
					// counter 8 becomes 11 and wraps to 1. Moving down from 1 gives -2, which
					// wraps to 8. The wrap repeats in an album shorter than a row.
					while (counter >= albumSize) {
						counter = counter - albumSize;
					}
					iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.my_slide_in_down));
					iSwitcher.setImageDrawable(loadImage(counter, IMAGE_SCALE_FACTOR, images, this.getBaseContext(),
							counterDeletedPhotos));
					iSwitcher.scrollTo(0, 0);
					showImageComment(counter, images);
				} else if (y > mY + (int) (width * 0.10f)) {
					// down
					counter = counter - rowLength;
					while (counter < 0) {
						counter = counter + albumSize;
					}
					iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.my_slide_in_up));
					iSwitcher.setImageDrawable(loadImage(counter, IMAGE_SCALE_FACTOR, images, this.getBaseContext(),
							counterDeletedPhotos));
					iSwitcher.scrollTo(0, 0);
					showImageComment(counter, images);
				} else {
					// A tap or short drag changes nothing but the pan.
					iSwitcher.scrollTo(0, 0);
				}
				break;
			}
		}

		return true;
	}

	/**
	 * Resolves the file path through the media store, deletes the file and asks the media scanner
	 * to rescan that path. It then redraws the image at counter. The result is File.delete's
	 * return value, or false when no path is found, in which case nothing is deleted or scanned.
	 */
	private boolean permanentDeletePhoto(int id) {
		if (easyTracker != null) {
			easyTracker.send(MapBuilder.createEvent("cat_info", getClass().getSimpleName(),
					"lab_permanent_delete_photo", null).build());
		}
		boolean isDeleted = false;
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + images.get(id).id);
		String str = getPath(uri);
		if (str == null) {
			return isDeleted;
		}
		File file = new File(str);
		isDeleted = file.delete();

		// The scan runs asynchronously; the empty listener ignores its completion.
		MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});

		iSwitcher.setImageDrawable(loadImage(counter, IMAGE_SCALE_FACTOR, images, this.getBaseContext(),
				counterDeletedPhotos));
		iSwitcher.scrollTo(0, 0);
		showImageComment(counter, images);

		return isDeleted;
	}

	/**
	 * Reads the DATA column of the row for uri. It returns null for a null cursor or missing
	 * column, or after showing an exception in a toast. managedQuery hands the cursor's lifecycle
	 * to the activity.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };

		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		try {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0) 
				return null;
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Exception e){
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * On the first pinch, while no slideshow runs, snapshots the switcher's drawing cache into a
	 * TouchImageView and makes it the content view. This and later scale events are forwarded to
	 * that view's own scale listener.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		TouchImageView img;
		ActivityImageSwitcher activity;

		public ScaleListener(ActivityImageSwitcher activity) {
			this.activity = activity;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (!timerRunning) {
				zoomInProgress = true;
				img = new TouchImageView(getBaseContext(), activity, (View) iSwitcher.getParent());
				iSwitcher.setInAnimation(null);
				iSwitcher.setOutAnimation(null);
				iSwitcher.setDrawingCacheEnabled(true);
				Bitmap bmps = iSwitcher.getDrawingCache();
				// A null drawing cache falls back to the launcher icon and logs an error event.
				if (bmps == null) {
					if (easyTracker != null) {
						easyTracker.send(MapBuilder.createEvent("cat_error",
								getClass().getSimpleName(), "lab_bitmap_null_1", null).build());
					}
					bmps = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
				}
				Bitmap bmps2 = Bitmap.createBitmap(bmps, 0, 0, bmps.getWidth(), bmps.getHeight());
				img.setImageBitmap(bmps2);
				img.setMaxZoom(IMAGE_SCALE_FACTOR);
				setContentView(img);
				iSwitcher.setDrawingCacheEnabled(false);
				// Forwarding the begin event lets the TouchImageView start its own scale from this
				// same gesture.
				img.scaleListener.onScaleBegin(detector);
				img.refreshImageMatrix();
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Same guard as onScaleBegin: when a pinch began during a slideshow, img was never
			// built and must not be touched.
			if (!timerRunning) {
				img.scaleListener.onScale(detector);
				img.refreshImageMatrix();
			}
			return true;
		}
	}

	/**
	 * Only scroll and single tap act; the other callbacks return false or do nothing.
	 */
	private class GlobusGestureListener implements GestureDetector.OnGestureListener {
		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		/**
		 * Pans the switcher by the drag distance; ACTION_UP in onTouchEvent scrolls it back to
		 * 0,0.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mScrollEnable) {
				iSwitcher.scrollBy((int) distanceX, (int) distanceY);
			}
			return true;
		}

		public void onShowPress(MotionEvent e) {
		}

		/**
		 * A tap stops a running slideshow and shows its icon again; with no slideshow it leaves
		 * the viewer. Taps do nothing while zoomed.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			if (!zoomInProgress) {
				if (timerRunning && timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
					timerRunning = false;
					icImageSwitcher.setVisibility(View.VISIBLE);
				} else {
					returnFromImageSwitcher();
				}
			}
			return true;
		}
	}

	// *************************************DIALOGS****************************************************
	private void showDialogForDeletedPhotos() {
		// Not cancelable, so the user must choose; both buttons finish the activity, and YES sets
		// needToEdit.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Missing photos!");
		builder.setMessage("Some of the photos in this album missing in memory. \nWould you like to edit album?");
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				returnIntents(false);
			}
		});
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				returnIntents(true);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The parameter shadows the field; it holds the index at the moment the menu item was chosen.
	 * NO does nothing.
	 */
	public void showDialogForPermanentDeletePhoto(final int counter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Permanently Delete photo...");
		builder.setMessage("Are you sure you want to DELETE photo from your phone's memory?");
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				permanentDeletePhoto(counter);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	

	/**
	 * Fills every field with the placeholder first, then overwrites the ones the media-store row
	 * supplies; any exception shows a toast and the dialog still opens.
	 */
	private void showDialogForImageInfo(ImageEx image) {
		String ni = " No info!";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Image detailes...");
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.imageinfo, (ViewGroup) findViewById(R.id.imageInfoLayout));
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + image.id);
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE };
		Cursor cursor = managedQuery(uri, projection, null, null, null);

		if (cursor != null) {
			TextView tvName = (TextView) layout.findViewById(R.id.TV_II_imageName);
			TextView tvDateAdded = (TextView) layout.findViewById(R.id.TV_II_dateCreated);
			TextView tvFormat = (TextView) layout.findViewById(R.id.TV_II_format);
			TextView tvSize = (TextView) layout.findViewById(R.id.TV_II_size);
			TextView tvLatitude = (TextView) layout.findViewById(R.id.TV_II_latitude);
			TextView tvLongitude = (TextView) layout.findViewById(R.id.TV_II_longitude);
			tvName.setText(ni);
			tvDateAdded.setText(ni);
			tvFormat.setText(ni);
			tvSize.setText(ni);
			tvLatitude.setText(ni);
			tvLongitude.setText(ni);
			try {
				int ciTitle = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int ciDateAdded = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
				int ciSize = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				int ciLatitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
				int ciLongitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
				cursor.moveToFirst();
				String dataString = "";
				if (ciTitle >= 0) {
					dataString = cursor.getString(ciTitle);
					// The name is the last path segment of DATA.
					String[] separated = dataString.split("/");
					dataString = separated[separated.length - 1];
					tvName.setText(" " + dataString);
				}
				if (ciDateAdded >= 0) {
					long da = cursor.getLong(ciDateAdded);
					// DATE_ADDED is read as seconds and multiplied by 1000 for the millisecond
					// Date constructor.
					da = da * 1000;
					Date d = new Date(da);
					tvDateAdded.setText(" " + d.toGMTString());
				}
				if (ciTitle >= 0) {
					dataString = cursor.getString(ciTitle);
					// The format is the text after the last dot, upper-cased: a path ending in
					// .jpg gives JPG. A path made only of dots splits into an empty array, which
					// the index check skips.
					String[] separated = dataString.split("\\.");
					int index = separated.length - 1;
					if (index >= 0) {
						dataString = separated[separated.length - 1];
						dataString = dataString.toUpperCase(Locale.ENGLISH);
						tvFormat.setText(" " + dataString);
					}
				}
				if (ciSize >= 0) {
					long size = cursor.getLong(ciSize);
					if (size > 0) {
						// Bytes divided by 1000, so 2500000 shows as 2500 kb.
						tvSize.setText(" " + (size / 1000) + " kb");
					}
				}
				if (ciLatitude >= 0) {
					// Coordinates come from the ImageEx, not the cursor; the column only gates
					// them. Dividing by 1000000 turns 52520000 into 52.52, and zero hides the
					// field.
					double pos = image.latitude / 1000000d;
					if (pos != 0) {
						tvLatitude.setText(" " + pos);
					}
				}
				if (ciLongitude >= 0) {
					double pos = image.longitude / 1000000d;
					if (pos != 0) {
						tvLongitude.setText(" " + pos);
					}
				}

			} catch (Exception e) {
				Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		builder.setView(layout);
		builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Edits the description of the image at counter. The Edit title and the Delete button appear
	 * only when text already exists. Ok with empty text keeps the old description, so clearing
	 * needs Delete. Each button refreshes the label, and commentsChanged reports edits back.
	 */
	private void showDialogForImageComment() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.imagecomment, (ViewGroup) findViewById(R.id.LL_IC_imagecomment));
		final EditText et_comment = (EditText) layout.findViewById(R.id.ET_IC_description);
		ImageEx ix = images.get(counter);
		if (ix != null && ix.description != null && ix.description.length() > 0) {
			builder.setTitle("Edit photo description...");
			et_comment.setText(ix.description);
		} else {
			builder.setTitle("Add photo description...");
		}
		builder.setView(layout);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showImageComment(counter, images);
			}
		});
		if (ix != null && ix.description != null && ix.description.length() > 0) {
			builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (images != null) {
						ImageEx ix = images.get(counter);
						if (ix != null) {
							ix.description = "";
							commentsChanged = true;
						}
					}
					dialog.cancel();
					showImageComment(counter, images);
				}
			});
		}
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (images != null) {
					ImageEx ix = images.get(counter);
					if (ix != null) {
						String str = et_comment.getText().toString();
						if (str.length() > 0) {
							ix.description = str;
							commentsChanged = true;
							if (easyTracker != null) {
								easyTracker.send(MapBuilder.createEvent("cat_info",
										getClass().getSimpleName(), "lab_comment_added", null).build());
							}
						}
					}
				}
				dialog.cancel();
				showImageComment(counter, images);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * Returns the image at counter, or null when images is null.
	 */
	private ImageEx getCurrentImage(){
		ImageEx ie = null;
		if (images != null) {
			ie = images.get(counter);
		}
		return ie;
	}
	
	/**
	 * Sends the media-store URI of the image through a chooser as image/jpeg; a null image or
	 * negative id does nothing.
	 */
	private void shareImage(ImageEx image) {
		if (image != null && image.id >= 0) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + image.id);
			if (easyTracker != null) {
				easyTracker.send(MapBuilder.createEvent("cat_info", getClass().getSimpleName(),
						"lab_share_image", null).build());
			}
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, "Share Image"));
		}
	}

	// **********************ASYNCH TASKS**********************************
	class UpdateTimeTask extends TimerTask {

		/**
		 * Runs on the Timer's thread and posts each step to the UI thread, where the views and
		 * counter are changed. Each step advances counter, wrapping at albumSize, then redraws the
		 * photo and its comment.
		 */
		ImageSwitcher is;
		int albumSize;
		ArrayList<ImageEx> images;
		Context context;

		public UpdateTimeTask(ImageSwitcher is, int albumSize, ArrayList<ImageEx> images, Context context) {
			this.is = is;
			this.albumSize = albumSize;
			this.images = images;
			this.context = context;
		}

		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					is.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.my_slide_in_right));
					counter++;
					if (counter > albumSize - 1) {
						counter = 0;
					}
					is.setImageDrawable(loadImage(counter, IMAGE_SCALE_FACTOR, images, context, counterDeletedPhotos));
					is.scrollTo(0, 0);
					showImageComment(counter, images);
				}
			});
		}
	}
	
	/**
	 * Decodes the photo at a fixed half size and rotates it by its orientation. A negative id or
	 * any decode failure gives the launcher icon. Unlike loadImage it counts no missing files and
	 * returns a Bitmap instead of a drawable.
	 */
	public Bitmap loadHalfSizeBitmap(ImageEx image, Context context) {
		Bitmap bmps;
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inSampleSize = 2;

		if (image.id < 0) {
			bmps = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, bmpOptions);
		} else {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + image.id);

			try {
				InputStream in = context.getContentResolver().openInputStream(uri);
				Bitmap bmp = BitmapFactory.decodeStream(in, null, bmpOptions);
				in.close();
		
					Matrix matrix = new Matrix();
					matrix.reset();
					matrix.postRotate(image.orientation);
					bmps = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

			} catch (FileNotFoundException e) {
				bmps = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, bmpOptions);
			} catch (Exception e) {
				bmps = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, bmpOptions);
			}
		}

		return bmps;
	}
}
