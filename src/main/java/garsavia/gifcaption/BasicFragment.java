/*
 * Lets the user pick or paste an animated GIF, draws top and bottom captions onto every frame,
 * re-encodes the result into the cache directory, and then saves or shares it. setStartImage loads
 * the source twice: as a GifDrawable for display and as a GifInfoHandle for frame access.
 * GenerateGIF starts the native Giffle encoder on the UI thread, then decodes, filters, captions
 * and encodes each frame on a worker thread, which reports progress and completion back through
 * handler messages. Caption text, drawables, paths and size live in fields shared by the UI
 * callbacks and the worker. Sharing goes through onOptimizeGIF, which may run OptimizeTask before
 * onShare copies the file to public Pictures storage.
 */
package garsavia.gifcaption;

import garsavia.photo2gif.Giffle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.Ragnarok.BitmapFilter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifInfoHandle;

public class BasicFragment extends Fragment {
	/**
	 * Set in onAttach; most methods read settings, the frame count and the decoder through it, so
	 * they need the fragment to be attached first.
	 */
	MainActivity mMainActivity;

	/**
	 * Request code for the GIF picker started in setupTapListener; because the picker is launched
	 * from the activity, the result arrives in the activity's onActivityResult.
	 */
	public static final int GALLERY_PICK = 101;
	Button button_generate, button_reset, button_share;
	private GifImageView imageView;
	private ProgressBar GifProgress;

	private String startImagePath = null;
	private String startURL = null;
	/**
	 * Drawable for the picked source GIF; it is shown until a captioned result exists, and it is
	 * shown again when encoding fails.
	 */
	private GifDrawable startImage = null;

	/**
	 * Drawable for the generated GIF; being non-null means there is something to save or to share
	 * through the optimization path.
	 */
	private GifDrawable endImage = null;

	LinearLayout bottom_button_layout = null;
	private LinearLayout tap_to_add = null;
	private LinearLayout image_view_layout = null;
	private TextView text_gif_size = null;

	private EditText edit_top = null;
	private EditText edit_bottom = null;

	private LinearLayout wait_processing = null;

	private String gifFilePath;
	/**
	 * Target path handed to OptimizeTask; save and onShare use it only once alreadyOptimized is
	 * true.
	 */
	private String gifFilePath_optimized;
	/**
	 * Per-frame working copy that receives the filter and the captions, so the decoder's target
	 * bitmap stays free of drawn text.
	 */
	private Bitmap changeBitmap = null;

	/**
	 * True while the worker thread is encoding; onCreateView reads it to restore the progress view
	 * after the view is recreated.
	 */
	private boolean processing = false;
	/**
	 * Cleared on each GenerateGIF run, so a fresh render always needs a fresh optimization before
	 * the optimized file is reused.
	 */
	private boolean alreadyOptimized = false;
	/**
	 * Frame delay passed to Giffle.Init; setStartImage sets it to the decoder's first-frame delay
	 * divided by 10.
	 */
	private int originalDelay = 4;

	private Typeface fontRoboto;

	private SettingsFragment settingsFragment = null;
	private AdvancedFragment advancedFragment = null;

	/**
	 * Size in kilobytes, by integer division: 1536 bytes gives 1.
	 */
	long fileSize = 0;
	String top_text = null;
	String bottom_text = null;
	/**
	 * Frame-level access to the source GIF; the worker thread seeks frames through it, and
	 * setStartImage replaces it.
	 */
	GifInfoHandle gifHandle;

	ClipboardManager clipboard;

	Resources resources = null;

	public boolean licenseOK = true;

	/**
	 * Enables or disables both buttons from licenseOK; when it is false, also shows a dialog whose
	 * OK button opens the app's store listing.
	 */
	public void toggleButtonsEnabled(final Context ctx) {
		button_generate.setEnabled(licenseOK);
		button_share.setEnabled(licenseOK);

		if (!licenseOK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("License")
					.setMessage("You are using an unlicensed copy of this " +
							"application!")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// Tries the market: scheme first; if no activity handles it,
									// the catch opens the same listing as a web URL.
									Uri uri = Uri.parse("market://details?id="
											+ ctx.getPackageName());
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW, uri);
									try {
										ctx.startActivity(goToMarket);
									} catch (ActivityNotFoundException e) {
										ctx.startActivity(
												new Intent(Intent.ACTION_VIEW,
														Uri.parse("http://play.google.com/store/apps/details?id=" +
																ctx.getPackageName())));
									}
								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	}

	/**
	 * Returns false if any step throws, for example when the path is not a decodable GIF; the
	 * fields set before the failure keep their new values.
	 */
	public boolean setStartImage(String path) {
		try {
			// Clearing the result drops any earlier captioned GIF, so share and save act on the
			// new source until it is regenerated.
			endImage = null;
			startImagePath = path;
			startImage = new GifDrawable(path);
			imageView.setImageDrawable(startImage);
			tap_to_add.setVisibility(View.GONE);
			image_view_layout.setVisibility(View.VISIBLE);

			// The new handle is opened before the old one is recycled, so gifHandle never refers
			// to a recycled handle.
			GifInfoHandle previousHandle = gifHandle;
			gifHandle = GifInfoHandle.openFile(startImagePath, false);
			if (previousHandle != null) {
				previousHandle.recycle();
			}
			mMainActivity.gifFrameCount = gifHandle.imageCount;
			// Example: a first-frame delay of 100 from the decoder becomes 10.
			originalDelay = mMainActivity.gifDecoder.getDelay(0) / 10;
			Log.d("GifDecoder", "Gif info: " + gifHandle.imageCount + " frames");

			Log.d("GifDecoder", "Gif color count: " + mMainActivity.gifDecoder.getGCTSize());
			Log.d("GIF", "Gif Duration: " + startImage.getDuration());
			Log.d("GIF", "Original delay (for avg fps): " + originalDelay);

			// One progress unit per frame; the worker posts one increment per encoded frame.
			GifProgress.setMax(mMainActivity.gifFrameCount);

			// Get filesize
			File file = new File(startImagePath);
			fileSize = file.length() / 1024;

			updateTextViews();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public String getResultGIF() {
		return gifFilePath;
	}

	public boolean isProcessing() {
		return processing;
	}

	/**
	 * Draws onto the bitmap it is given and returns that same bitmap. The text size is width/20
	 * (integer division) plus the user's text_size setting, so a 400-pixel-wide frame gets 20 +
	 * text_size. Each caption wraps into a centered block 85% of the frame wide.
	 */
	public Bitmap drawTextToBitmap(Context gContext,
								   Bitmap bitmap,
								   String gTextTop, String gTextBottom, int frameno) {
		int width = bitmap.getWidth();
		float scale = (width / 20) + advancedFragment.advanced.text_size;

		// new antialised Paint
		Canvas canvas = new Canvas(bitmap);

		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize((int) scale);
		paint.setShadowLayer(3f, 1, 1, Color.BLACK);
		paint.setTypeface(fontRoboto);

		if (TextEffects.effects[advancedFragment.advanced.text_effect] != "None") {
			gTextTop = gTextTop.toUpperCase();
			gTextBottom = gTextBottom.toUpperCase();
		}

		Rect bounds = new Rect();
		paint.getTextBounds(gTextTop, 0, gTextTop.length(), bounds);

		// draw the top text, centered horizontally
		StaticLayout layout = new StaticLayout(gTextTop,
				paint,
				bitmap.getWidth() * 85 / 100,
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

		// The offset puts the 85% block in the middle (400 wide: 400*15/100/2 = 30 pixels) and the
		// top text height/20 down (300 high: 15).
		canvas.translate(
				bitmap.getWidth() * 15 / 100 / 2,
				bitmap.getHeight() / 20);

		layout.draw(canvas);

		StaticLayout layout1 = new StaticLayout(gTextBottom, paint,
				bitmap.getWidth() * 85 / 100,
				Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

		Rect bounds1 = new Rect();
		paint.getTextBounds(gTextBottom, 0, gTextBottom.length(), bounds1);

		// This translation adds to the first one. For height 300 and a 40-pixel bottom layout, y
		// goes to 15 + (300 - (40 + 30)) = 245, so the bottom text ends at 285, leaving the same
		// 15-pixel margin as at the top.
		canvas.translate(0, bitmap.getHeight() - (layout1.getHeight() + (bitmap.getHeight() / 10)));
		layout1.draw(canvas);

		return bitmap;
	}

	/**
	 * Copies the optimized file if one exists, otherwise the plain output, into the public
	 * Pictures/GIFCaption folder, and registers it with MediaStore. Returns the gallery path on
	 * success and null when there is no result or the copy fails.
	 */
	public String save() {
		String savePath = null;
		if (endImage != null) {
			// Save to gallery
			File root = android.os.Environment.getExternalStoragePublicDirectory(
					android.os.Environment.DIRECTORY_PICTURES);
			File dir = new File(root.getAbsolutePath() + "/GIFCaption");
			dir.mkdirs();

			String prefix = top_text;
			// Uses at most the first 8 characters of the top caption as the filename prefix, for
			// example "Hello world" becomes "Hello wo".
			prefix = prefix.substring(0, prefix.length() <= 8 ? prefix.length() : 8);
			File gallery_file = getGalleryFile(prefix, dir);

			try {

				if (alreadyOptimized) {
					copyFile(new File(gifFilePath_optimized), gallery_file);
				} else {
					copyFile(new File(gifFilePath), gallery_file);
				}
				addImageToGallery(gallery_file.getPath(), mMainActivity);
			} catch (IOException e) {
				Toast.makeText(mMainActivity, "Error while saving GIF: " + e.toString(), Toast.LENGTH_LONG).show();
				return savePath;
			}

			Toast.makeText(mMainActivity, "Saved to: " + gallery_file, Toast.LENGTH_LONG).show();
			savePath = gallery_file.getPath();
		} else {
			Toast.makeText(mMainActivity, "Nothing to save, please create a captioned GIF first.", Toast.LENGTH_LONG).show();
		}

		return savePath;
	}

	/**
	 * Looks up the MIME type from the path's extension, so "x.gif" gives "image/gif"; returns null
	 * when the map has no entry.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Adds a MediaStore row pointing at the file through the DATA column, so gallery apps can list
	 * a file written directly to external storage.
	 */
	public static void addImageToGallery(final String filePath, final Context context) {

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(filePath));
		values.put(MediaStore.MediaColumns.DATA, filePath);

		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Setting the edit texts fires the text watcher, which writes the same values back into
	 * top_text and bottom_text.
	 */
	void updateTextViews() {
		text_gif_size.setText("Size: " + fileSize + " kb");
		edit_top.setText(top_text);
		edit_bottom.setText(bottom_text);
	}

	/**
	 * Hides the preview and shows the waiting panel while frames are encoded; hideProcessing
	 * reverses this with the drawable to display.
	 */
	private void showProcessing() {
		imageView.setImageDrawable(null);
		image_view_layout.setVisibility(View.GONE);
		wait_processing.setVisibility(View.VISIBLE);
	}

	private void hideProcessing(Drawable image) {
		imageView.setImageDrawable(image);
		image_view_layout.setVisibility(View.VISIBLE);
		wait_processing.setVisibility(View.GONE);
	}

	/**
	 * Builds the name as prefix + "yyyyMMdd_HHmmss" + ".gif" inside dir; two saves within the same
	 * second with the same prefix get the same name.
	 */
	public File getGalleryFile(String prefix, File dir) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String currentDateandTime = sdf.format(new Date());

		File mediaFile;
		mediaFile = new File(dir, prefix + currentDateandTime + ".gif");

		if (mediaFile == null) {
			Log.e("GIF", "Unable to create file.");
			return null;
		}

		return mediaFile;
	}


	/**
	 * Needs startImage and gifHandle from setStartImage. The encoder is initialized here, on the
	 * calling thread, and each frame is then added from the worker thread.
	 */
	public void GenerateGIF() {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		showProcessing();

		alreadyOptimized = false;
		try {
			// Rewinds the handle so the worker starts again from the first frame.
			gifHandle.reset();

			File gif_output_file = new File(mMainActivity.getCacheDir(), "output.gif");
			File gif_output_file_optimized = new File(mMainActivity.getCacheDir(),
					"output_optimized.gif");

			// A non-zero result from Init ends the run with the error message; no frame is encoded.
			if (Giffle.Init(gif_output_file.getPath(),
					startImage.getIntrinsicWidth(),
					startImage.getIntrinsicHeight(),
					settingsFragment.settings.getColorCount(),
					settingsFragment.settings.target_image_quality,
					originalDelay) != 0) {
				Log.e("GIF", "Init failed");
				// The message has what = 0, which the handler treats as the error case and uses to
				// restore the source preview.
				handler.sendEmptyMessage(0);
				return;
			} else {
				Log.d("GIF", "Init GIF "
						+ startImage.getIntrinsicWidth()
						+ ", " + startImage.getIntrinsicHeight()
						+ ", " + settingsFragment.settings.getColorCount()
						+ ", " + settingsFragment.settings.target_image_quality
						+ ", " + settingsFragment.settings.getTarget_animation_speed());
			}

			// These paths are set only after Init succeeds; the handler reads gifFilePath when the
			// worker finishes.
			gifFilePath = gif_output_file.getPath();
			gifFilePath_optimized = gif_output_file_optimized.getPath();
			Log.d("GIF", gif_output_file.getPath());
		} catch (Exception e) {
			Log.e("I/O error: ", e.toString());
		}

		GifProgress.setProgress(0);

		if (!processing) {
			Thread t = new Thread() {
				Bitmap renderedFrame = null;

				@Override
				public void run() {
					super.run();

					processing = true;
					Bitmap.Config conf = Bitmap.Config.ARGB_8888;
					// A single bitmap is the decoder target for every frame; each frame is copied
					// out before effects and text are drawn, so captions are never drawn into the
					// decoder target.
					renderedFrame = Bitmap.createBitmap(gifHandle.width,
							gifHandle.height, conf);
					renderedFrame.eraseColor(Color.TRANSPARENT);
					gifHandle.seekToFrame(0, renderedFrame);

					for (int i = 0; i < gifHandle.imageCount; i++) {
						int frameDelay = gifHandle.seekToFrame(i, renderedFrame);
						if (frameDelay == 1) {
							Log.d("GIF", "Reached last frame");
						}

						// copy the frame and apply the style filter, if any
						changeBitmap = renderedFrame.copy(conf, true);

						if (advancedFragment.advanced.visual_effect > 0) {
							changeBitmap = BitmapFilter.changeStyle(changeBitmap, advancedFragment.advanced.visual_effect);
							// The filter result is copied again as a mutable ARGB_8888 bitmap,
							// because drawTextToBitmap draws on it through a Canvas.
							changeBitmap = changeBitmap.copy(conf, true);
						}

						Log.d("GIF", " Texturing frame");
						// draw the captions onto the frame
						changeBitmap = drawTextToBitmap(getActivity(),
								changeBitmap, top_text, bottom_text, i);

						Log.d("GIF", " Encoding frame " + i + "/" +
								gifHandle.imageCount + " delay " +
								frameDelay);
						// One int per pixel: a 400x300 frame needs 120000 entries.
						int[] pixels = new int[changeBitmap.getWidth()
								* changeBitmap.getHeight()];
						changeBitmap.getPixels(pixels, 0, changeBitmap.getWidth(),
								0, 0, changeBitmap.getWidth(), changeBitmap.getHeight());

						// Frame delay is divided by 10 before encoding, the same scaling used for
						// originalDelay.
						Giffle.AddFrame(frameDelay / 10, pixels);

						// Update progress indicator with 1 unit
						Message msg = Message.obtain();
						// what = 1 means one frame done; the handler adds one to the progress bar.
						msg.what = 1;
						handler.sendMessage(msg);
					}

					// Finish the GIF file
					Giffle.Close();

					// send completion message
					Message msg = Message.obtain();
					// what = 2 means the file is closed; the handler then measures it and loads it
					// for display.
					msg.what = 2;
					handler.sendMessage(msg);

					Log.d("GIF", "Done");
				}
			};
			t.start();
		}
	}

	// These are used to pass the info from the thread to the UI
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 2) {
				ShowButtonBar();
				// Get filesize
				File file = new File(gifFilePath);
				// Measures the new output so the size label and the ASK dialog show the captioned
				// GIF's size.
				fileSize = file.length() / 1024;
				updateTextViews();

				try {
					endImage = new GifDrawable(gifFilePath);
					endImage.reset();
					hideProcessing(endImage);
				} catch (Exception e) {
					Toast.makeText(mMainActivity,
							"Error while saving GIF.",
							Toast.LENGTH_LONG).show();
					Log.e("I/O error: ", e.toString());
					// When the output cannot be loaded, the source is rewound and shown again,
					// leaving endImage null.
					startImage.reset();
					hideProcessing(startImage);
				}

				processing = false;
			} else if (msg.what == 1) {
				GifProgress.incrementProgressBy(1);
			} else {
				Toast.makeText(mMainActivity,
						"Error while saving GIF.",
						Toast.LENGTH_LONG).show();
				processing = false;
				ShowButtonBar();
				updateTextViews();
				hideProcessing(startImage);
			}
		}
	};

	/**
	 * Loads the caption typeface from assets; drawTextToBitmap uses it for both captions.
	 */
	private void InitFonts() {
		fontRoboto = Typeface.createFromAsset(mMainActivity.getAssets(), "Roboto-Black.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			 ViewGroup container,
			 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.basic_fragment, container, false);

		button_generate = (Button) rootView.findViewById(R.id.button_create_gif);
		button_reset = (Button) rootView.findViewById(R.id.button_restart);
		button_share = (Button) rootView.findViewById(R.id.button_share);

		image_view_layout = (LinearLayout) rootView.findViewById(R.id.image_view_layout);
		wait_processing = (LinearLayout) rootView.findViewById(R.id.wait_processing);

		imageView = (GifImageView) rootView.findViewById(R.id.image_view_pick);
		GifProgress = (ProgressBar) rootView.findViewById(R.id.gif_progress);

		tap_to_add = (LinearLayout) rootView.findViewById(R.id.tap_to_add);

		bottom_button_layout = (LinearLayout) rootView.findViewById(R.id.bottom_button_layout);
		text_gif_size = (TextView) rootView.findViewById(R.id.text_gif_size);

		edit_top = (EditText) rootView.findViewById(R.id.top_text);
		edit_bottom = (EditText) rootView.findViewById(R.id.bottom_text);

		InitFonts();

		// Any edit to either field copies both fields into top_text and bottom_text, which the
		// worker and the file naming read.
		TextWatcher editTextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			//When text is changed.
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
			//After text is changed (edittext content stored)
			public void afterTextChanged(Editable s){
				top_text = edit_top.getText().toString();
				bottom_text = edit_bottom.getText().toString();
			}
		};

		edit_top.addTextChangedListener(editTextWatcher);
		edit_bottom.addTextChangedListener(editTextWatcher);

		// Restores the view to match state that outlived the old view: encoding in progress, a
		// finished result, a loaded source, or nothing yet.
		if(processing) {
			ShowProgressBar();
			showProcessing();
			tap_to_add.setVisibility(View.GONE);
		} else if (this.endImage != null) {
			tap_to_add.setVisibility(View.GONE);
			image_view_layout.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(this.endImage);
		} else if (this.startImage != null) {
			tap_to_add.setVisibility(View.GONE);
			image_view_layout.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(this.startImage);
		} else {
			tap_to_add.setVisibility(View.VISIBLE);
			image_view_layout.setVisibility(View.GONE);
		}

		updateTextViews();
		toggleButtonsEnabled(mMainActivity);

		GifProgress.setMax(mMainActivity.gifFrameCount);

		Context context = this.getActivity().getBaseContext();
		MediaController mc = new MediaController(context);

		// Reset recycles both drawables and clears the paths, which brings back the tap-to-add
		// panel.
		button_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (endImage != null) {
					endImage.recycle();
					endImage = null;
				}

				if (startImage != null) {
					startImage.recycle();
					startImage = null;
				}

				tap_to_add.setVisibility(View.VISIBLE);
				image_view_layout.setVisibility(View.GONE);
				startImagePath = null;
				gifFilePath = null;
				gifFilePath_optimized = null;
			}
		});

		button_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no result yet, the activity's source path is shared unchanged, skipping the
				// optimization choice.
				if (endImage == null && mMainActivity.startImagePath != null) {
					shareGIF(mMainActivity.startImagePath, true);
				} else if (endImage != null) {
					shareGIF(gifFilePath, false);
				}
			}
		});

		setupTapListener();
		setupAds(rootView);

		button_generate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Make sure there is a start image & something to do

				if (startImage != null) {
					ShowProgressBar();
					GenerateGIF();
				}
			}
		});

		resources = getResources();
		return rootView;
	}

	public void setupAds(View rootView) {
		AdView mAdViewBottom = (AdView) rootView.findViewById(R.id.ad_view_bottom);

		AdRequest adRequest = new AdRequest.Builder()
				.addKeyword("video")
				.addKeyword("multimedia")
				.build();

		// Start loading the ad in the background.
		mAdViewBottom.loadAd(adRequest);
	}

	/**
	 * Streams src into dst in 1024-byte chunks; the try-with-resources block closes both streams,
	 * and the loop stops when read returns -1 at end of file.
	 */
	public void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
			 OutputStream out = new FileOutputStream(dst)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * Runs OptimizeTask on the plain output with the configured color count and shows a modal
	 * progress dialog. The dismiss listener marks the file as optimized and shares it only when
	 * the task reports success.
	 */
	public boolean doOptimizeGif() {
		Log.d("GIF", "Pre-optimization: " + fileSize + " KB");

		final ProgressDialog mProgressDialog = new ProgressDialog(mMainActivity);
		mProgressDialog.setMessage("Size optimization in progress ...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		final OptimizeTask optimizeTask = new OptimizeTask(
				mMainActivity, gifFilePath, gifFilePath_optimized, mProgressDialog);
		optimizeTask.execute(settingsFragment.settings.getColorCount());

		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (optimizeTask.mOptimizeOK == true) {
					alreadyOptimized = true;
					onShare(gifFilePath_optimized);
				}
			}
		});

		return true;
	}

	/**
	 * Chooses between plain and optimized sharing from the optimize_size setting. NEVER shares
	 * gifPath, ALWAYS reuses or creates the optimized file, and ASK offers optimization with the
	 * current size, reusing an existing optimized file without asking.
	 */
	public boolean onOptimizeGIF(final String gifPath) {
		// Is optimize needed ?
		switch (settingsFragment.settings.optimize_size) {
			case NEVER:
				onShare(gifPath);
				break;
			case ALWAYS:
				if (alreadyOptimized == true) {
					onShare(gifFilePath_optimized);
				} else {
					// The optimized file is shared from doOptimizeGif's dismiss listener.
					if (!doOptimizeGif()) {
						Toast.makeText(mMainActivity,
								"Error while optimizing GIF.",
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case ASK:
				if (alreadyOptimized == true) {
					onShare(gifFilePath_optimized);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
					builder.setTitle("Optimize size");
					builder.setMessage("New GIF size is " + fileSize + " kb. Some websites impose size limits on media file uploads. Try to reduce the size of your new animated GIF ?");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							doOptimizeGif();
						}
					});

					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onShare(gifPath);
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				break;
		}

		return true;
	}

	/**
	 * Share a GIF file
	 *
	 * @param gif path of the GIF to share
	 * @param original true to share the file as is, without offering size optimization
	 */
	public void shareGIF(String gif, boolean original) {
		if(!original) {
			onOptimizeGIF(gif);
		} else {
			onShare(gif);
		}
	}

	/**
	 * Copies the given GIF into Pictures/GIFCaption under a name built from the caption and a
	 * timestamp, then offers that copy through an ACTION_SEND chooser as image/gif; a copy failure
	 * only shows a toast.
	 */
	public void onShare(String gif) {
		// Save to gallery
		File root = android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_PICTURES);
		File dir = new File(root.getAbsolutePath() + "/GIFCaption");
		dir.mkdirs();

		String prefix = top_text;
		prefix = prefix.substring(0, prefix.length() <= 8 ? prefix.length() : 8);
		File gallery_file = getGalleryFile(prefix, dir);

		try {
			copyFile(new File(gif), gallery_file);

			Uri uri = Uri.fromFile(gallery_file);
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("image/gif");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(sharingIntent, "Share your new animated GIF"));
		} catch (IOException e) {
			Toast.makeText(mMainActivity,
					"Error while saving GIF: " + e.toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hides the button bar and shows the progress bar, whose maximum comes from the frame count
	 * stored by setStartImage.
	 */
	public void ShowProgressBar() {
		GifProgress.setMax(mMainActivity.gifFrameCount);
		bottom_button_layout.setVisibility(View.GONE);
		GifProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the button bar once encoding finishes or fails.
	 */
	public void ShowButtonBar() {
		bottom_button_layout.setVisibility(View.VISIBLE);
		GifProgress.setVisibility(View.GONE);
	}

	private static Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type){
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "Photo2GIF");
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE){
				mediaFile = new File(mediaStorageDir.getPath() + File.separator +
						"IMG_" + timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator +
						"VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast needs the host to be MainActivity; the settings and advanced fragments are read
		// from it here, so both must exist before this fragment attaches.
		mMainActivity = (MainActivity)activity;
		settingsFragment = mMainActivity.settingsFragment;
		advancedFragment = mMainActivity.advancedFragment;

		clipboard = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		mMainActivity.onSectionAttached(1);
	}

	/**
	 * Long press pastes the clipboard's first item as text and hands it to the activity as a URL;
	 * a plain tap opens a chooser for image/gif content.
	 */
	public void setupTapListener() {
		tap_to_add.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				if (!clipboard.hasPrimaryClip()) {
					Toast.makeText(mMainActivity, "Nothing to paste.", Toast.LENGTH_LONG).show();
				}
				else
				{
					// new ClipboardManager API
					ClipData.Item pasteItem = clipboard.getPrimaryClip().getItemAt(0);
					// get the clipboard data as charsequence
					CharSequence pasteData = pasteItem.getText();

					if(pasteData != null) {
						// Appending "" turns the CharSequence into a String.
						startURL = pasteData + "";
						mMainActivity.onURLPaste(startURL);
					}
				}

				return true;
			}
		});

		// Add new image
		tap_to_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/gif");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				getActivity().startActivityForResult(Intent.createChooser(intent,
						"Select animated GIF"), GALLERY_PICK);
			}
		});
	}
}
