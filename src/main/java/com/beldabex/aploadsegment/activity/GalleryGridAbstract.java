/*
 * Shows one gallery item as a grid of image thumbnails under its title, subtitle and reformatted
 * publication date, and lets the user upload a new photo to that item. The item comes either
 * straight from the launching intent or, when the intent is flagged as carrying push data, as a
 * guid matched against a gallery feed fetched once configuration is available. Configuration comes
 * from ConfigLoader's cached value or a fresh load, and onConfigurationAvailable also styles the
 * action bar and header from unzipped files. An upload runs from a camera-or-pick dialog through
 * onActivityResult into MultiPartPostExecuter, locking orientation and showing a progress dialog
 * until onImageUploaded adds the new image to the grid.
 */
package com.beldabex.aploadsegment.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.config.ConfigLoader;
import com.beldabex.aploadsegment.config.ConfigurationListener;
import com.beldabex.aploadsegment.gallery.GalleryListener;
import com.beldabex.aploadsegment.gallery.GalleryLoader;
import com.beldabex.aploadsegment.gallery.ImageAdapter;
import com.beldabex.aploadsegment.gallery.ImageUploadListener;
import com.beldabex.aploadsegment.gallery.MultiPartPostExecuter;
import com.beldabex.aploadsegment.model.channel.ChannelItem;
import com.beldabex.aploadsegment.model.channel.ChannelItemEnclosure;
import com.beldabex.aploadsegment.model.channel.Rss;
import com.beldabex.aploadsegment.model.config.Config;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"ParserError", "NewApi"})
public abstract class GalleryGridAbstract extends SherlockActivity implements
		AdapterView.OnItemClickListener, ImageUploadListener, GalleryListener,
		ConfigurationListener {

	// Intent extra keys read in onCreate; the channel and config item keys are also used to pass
	// both items on to the image list activity in onItemClick.
	public static final String EXTRA_CHANNEL_ITEM = "extra_channel_item";
	public static final String EXTRA_CONFIG_ITEM = "extra_config_item";
	public static final String EXTRA_DOMAIN = "extra_domain";
	public static final String EXTRA_CONTAINS_GCM_DATA = "EXTRA_CONTAINS_GCM_DATA";
	public static final String EXTRA_CONTAINS_GCM_GUID = "EXTRA_CONTAINS_GCM_GUID";

	public static final String TAG = "GalleryGrid";
	// Request codes that onActivityResult switches on to tell a gallery pick from a camera
	// capture.
	public static final int REQ_CODE_PICK_IMAGE = 1;
	public final static int REQ_CODE_CAPTURE_PICTURE = 2;

	// Appended to the external storage directory path in createViews, so it must begin with a
	// slash; the camera writes its capture here.
	protected static final String TEMP_IMAGE_NAME = "/apload_temp_picture.jpg";
	private boolean containsGCMData = false;
	private GridView grid;
	private ImageAdapter adapter;
	private GalleryLoader galleryLoader;
	private ChannelItem channelItem;
	private String domain;
	private ConfigItem configItem;
	private Config config;
	private TextView title;
	private TextView subtitle;
	private TextView date;
	private ProgressDialog dialog;
	private String guidStr;
	private ProgressBar progressBar;
	private SimpleDateFormat sdfFrom, sdfTo;
	private LinearLayout galleryDetailsTopContainer;
	// Set only on the push path; onConfigurationAvailable starts the GalleryLoader only when this
	// is true.
	boolean shouldLoadGalleryOnConfig = false;
	private String fullTempImagePath;
	private File outputFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_grid);

		// Extras are required here: getExtras returns null for an intent without extras, and the
		// next line would then throw.
		Bundle bundle = getIntent().getExtras();
		containsGCMData = bundle.getBoolean(EXTRA_CONTAINS_GCM_DATA);
		guidStr = bundle.getString(EXTRA_CONTAINS_GCM_GUID);
		channelItem = (ChannelItem) bundle.get(EXTRA_CHANNEL_ITEM);
		configItem = (ConfigItem) bundle.get(EXTRA_CONFIG_ITEM);
		domain = bundle.getString(EXTRA_DOMAIN);

		// Must run before setData or any progressBar use, since those dereference the views and
		// date formats it assigns.
		createViews();

		// Direct path: the item must be in the extras, otherwise the activity closes with a
		// connection-error toast; an item with no enclosures still shows its header, with a
		// no-images toast.
		if (containsGCMData == false) {
			if (channelItem == null) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.internet_connection_error),
						Toast.LENGTH_SHORT).show();
				// The return stops the rest of onCreate, so no config load starts and no dialog is
				// built.
				super.finish();
				return;
			}

			if (channelItem.getEnclosure().isEmpty()
					|| (!channelItem.getEnclosure().equals(null) && channelItem
							.getEnclosure().size() == 0))
				Toast.makeText(this,
						getResources().getString(R.string.gallery_no_images),
						Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
			setData();
		} else
			shouldLoadGalleryOnConfig = true;

		// Uses the cached config when present; otherwise ConfigLoader calls
		// onConfigurationAvailable back on this activity once it has loaded.
		config = ConfigLoader.getConfig();
		if (config == null)
			new ConfigLoader(this, getString(R.string.config_url), this)
					.executeTask();
		else
			onConfigurationAvailable(config);

		// Prepared here but only shown once an upload starts.
		dialog = new ProgressDialog(this);

		dialog.setTitle(getString(R.string.upload_title));
		dialog.setMessage(getString(R.string.upload_upload));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter = null;

	}

	@Override
	public void onConfigurationAvailable(Config config) {
		if (shouldLoadGalleryOnConfig) {
			galleryLoader = new GalleryLoader(getBaseContext(), this,
					configItem, config);
			galleryLoader.executeTask();

			// Rebuilds the menu so onCreateOptionsMenu re-checks the items; the spinner stays
			// visible until onGalleryAvailable hides it.
			invalidateOptionsMenu();
			progressBar.setVisibility(View.VISIBLE);
		}
		// The title colour comes from config only when this resource flag reads "true", ignoring
		// case.
		if (getString(R.string.load_details_title_color_from_config)
				.equalsIgnoreCase("true"))
			DeviceScreenHelper.setTitleTextColor(this, this.title,
					config.getLabel_color());
		this.config = config;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			// The module icon and the header image are looked up in the unzipped folder under the
			// app's files directory; each is applied only if its file exists, so missing assets
			// leave the default look.
			ConfigItem module = config.getGalleryModule();
			if (module != null) {
				File fileIcon = new File(getFilesDir() + "/unzipped/",
						module.getIcon());
				if (fileIcon.exists())
					actionBar.setIcon(Drawable.createFromPath(fileIcon
							.getAbsolutePath()));

				File fileBackground = new File(getFilesDir() + "/unzipped/",
						getResources().getString(R.string.header2_image_name));
				if (fileBackground.exists())
					actionBar.setBackgroundDrawable(Drawable
							.createFromPath(fileBackground.getAbsolutePath()));

				actionBar.setTitle(module.getTitle());
			}

			// The header container's background is a file named by the config title, taken from
			// the same folder.
			File fileBackground = new File(getFilesDir() + "/unzipped/",
					config.getTitle());
			if (fileBackground.exists())
				galleryDetailsTopContainer.setBackgroundDrawable(Drawable
						.createFromPath(fileBackground.getAbsolutePath()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		// The menu is inflated only once both items are known; on the push path that happens after
		// setData calls invalidateOptionsMenu. The upload entry is hidden when the item's upload
		// flag reads "false" in any case.
		if (configItem != null && channelItem != null) {
			inflater.inflate(R.menu.menu_gallery_grid, menu);
			MenuItem mnuUpload = menu.findItem(R.id.menu_gallery_upload);
			if (channelItem.getUpload().equalsIgnoreCase("false"))
				mnuUpload.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for home and upload, which are handled here; any other item goes to the
		// superclass.
		boolean f = true;

		// app icon in action bar clicked; close this screen
		if (item.getItemId() == android.R.id.home)
			super.finish();
		else if (item.getItemId() == R.id.menu_gallery_upload)
			showUploadDialog();
		else
			f = super.onOptionsItemSelected(item);

		return f;
	}

	private void showUploadDialog() {
		final CharSequence[] items = getResources().getStringArray(
				R.array.upload_options);
		String uploadStr = getResources()
				.getString(R.string.upload_options_title);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(uploadStr);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Intent i;
				// Option 0 of the upload_options array starts the camera and any other index opens
				// the media picker, so that array's order must match.
				if (item == 0) {
					// Passing EXTRA_OUTPUT makes the camera write a full-size file to the temp
					// path instead of returning a small bitmap in the intent.
					outputFile = new File(fullTempImagePath);
					Uri outputFileUri = Uri.fromFile(outputFile);

					i = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

					startActivityForResult(i, REQ_CODE_CAPTURE_PICTURE);
				} else {
					i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, REQ_CODE_PICK_IMAGE);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Upload endpoint is the launching domain joined to the configured upload path with a
		// slash, e.g. "host" and "upload/img" give "host/upload/img".
		String url = domain + "/" + configItem.getUpload().getUrl();

		// A cancelled result from either request stops here.
		if (resultCode == RESULT_CANCELED)
			return;
		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				// Resolves the picked content URI to a file path through the media store's DATA
				// column, then decodes the whole file.
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				Bitmap im = BitmapFactory.decodeFile(filePath);
				try {
					// Locking to the current orientation keeps a rotation from recreating the
					// activity during the upload; onImageUploaded and the catch block restore
					// sensor orientation.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					// The shown item's guid tells the server which gallery item receives the
					// image.
					new MultiPartPostExecuter(im, url, "image.jpg",
							channelItem.guid, this).executeTask();

					if (dialog != null) {
						// A fresh dialog with the same settings replaces the one from onCreate
						// before it is shown.
						dialog = new ProgressDialog(this);

						dialog.setTitle(getString(R.string.upload_title));
						dialog.setMessage(getString(R.string.upload_upload));
						dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						dialog.setIndeterminate(true);
						dialog.setCanceledOnTouchOutside(false);

						dialog.show();
					}
				} catch (Exception e) {
					Log.i(TAG, e.getMessage(), e);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
			break;
		case REQ_CODE_CAPTURE_PICTURE:
			if (resultCode == RESULT_OK) {
				try {
					// The capture is first inserted into the media store and its content URI
					// queried; only if a row comes back is the temp file decoded with a sample
					// size of 4, so each side shrinks fourfold, e.g. 3264x2448 becomes 816x612.
					outputFile = new File(fullTempImagePath);
					String uriString = MediaStore.Images.Media.insertImage(
							getContentResolver(), outputFile.getPath(),
							"report", null);
					Uri photoUri = Uri.parse(uriString);
					BitmapFactory.Options op = new BitmapFactory.Options();
					op.inSampleSize = 4;
					Bitmap photo = null;
					Cursor cursorPhoto;
					ContentResolver cr = getContentResolver();
					if (photoUri != null) {
						cursorPhoto = cr
								.query(photoUri,
										new String[] { MediaStore.Images.Media.DATA },
										null, null, null);
						if (cursorPhoto != null && cursorPhoto.moveToFirst()) {
							String photoname = cursorPhoto
									.getString(cursorPhoto
											.getColumnIndex(MediaStore.Images.Media.DATA));

							photo = BitmapFactory.decodeFile(outputFile
									.getPath(), op);
						}
						if (cursorPhoto != null)
							cursorPhoto.close();
					}
					// The temp file is removed after decoding whether or not a bitmap was
					// produced, while the media store entry remains.
					outputFile.delete();

					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

					new MultiPartPostExecuter(photo, url, "image.jpg",
							channelItem.guid, this).executeTask();

					if (dialog != null)
						dialog.show();
				} catch (Exception e) {
					Log.i(TAG, e.getMessage(), e);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Opens the subclass's image list at the tapped position with the same item and config,
		// and only once an item is known.
		if (channelItem != null) {
			Intent intent = new Intent(this, getGalleryImageListClass());
			intent.putExtra(EXTRA_CHANNEL_ITEM, channelItem);
			intent.putExtra("extra_position", position);
			intent.putExtra(EXTRA_CONFIG_ITEM, configItem);
			startActivity(intent);
		}
	}

	@Override
	public void onImageUploaded(ArrayList<String> uploadedImageLinks) {
		// Index 0 holds the full-size link and index 1 the thumbnail, which is stored under
		// "thumburl" in the new enclosure's properties.
		if (uploadedImageLinks.size() > 0) {
			String imageOriginal = uploadedImageLinks.get(0);
			String imageThumbnail = uploadedImageLinks.get(1);

			Map<String, String> properties = new HashMap<String, String>();
			properties.put("thumburl", imageThumbnail);

			ChannelItemEnclosure enc = new ChannelItemEnclosure("image/jpg",
					imageOriginal, properties);
			// The adapter is null before setData and after onDestroy; the dialog is dismissed and
			// orientation restored either way.
			if (adapter != null) {
				adapter.addItem(enc);
				adapter.notifyDataSetChanged();
			}
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public void onGalleryAvailable(Rss rss) {
		// Scans every item of the loaded feed for the push guid, ignoring case; with duplicate
		// guids the last match wins. A null feed or no match shows a no-data toast and closes the
		// activity.
		boolean found = false;
		if (rss != null)
			for (int i = 0; i < rss.getChannel().getItems().size(); i++) {
				ChannelItem cItem = rss.getChannel().getItems().get(i);
				if (cItem.getGuid().equalsIgnoreCase(guidStr)) {
					channelItem = cItem;
					found = true;
				}
			}
		if (found) {
			setData();
			progressBar.setVisibility(View.GONE);
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.message_no_data),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	// Builds the thumbnail adapter and fills the header from channelItem; called from onCreate on
	// the direct path or from onGalleryAvailable on the push path.
	private void setData() {
		if (channelItem != null) {
			invalidateOptionsMenu();
			adapter = new ImageAdapter(getBaseContext(), channelItem);
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(this);

			title.setText(channelItem.getTitle());
			subtitle.setText(channelItem.getSubtitle());

			// The publication date is parsed with the "from" format and rewritten with the "to"
			// format, with any ".," in the result turned into ","; if parsing fails the raw string
			// is shown unchanged.
			String dateStr = channelItem.getPubDate();
			try {
				Date dateF = sdfFrom.parse(dateStr);
				dateStr = sdfTo.format(dateF.getTime()).replace(".,", ",");
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			date.setText(dateStr);

		}
	}

	// Activity that onItemClick opens with the item, the config item and the tapped position.
	protected abstract Class<? extends SherlockFragmentActivity> getGalleryImageListClass();

	// Both formats use the device's default locale, so parsing depends on feed dates matching it.
	private void createViews() {
		sdfFrom = new SimpleDateFormat(getResources().getString(
				R.string.gallery_date_format_from));
		sdfTo = new SimpleDateFormat(getResources().getString(
				R.string.gallery_grid_date_format_to));
		grid = (GridView) findViewById(R.id.gallery_grid_gridview);

		fullTempImagePath = Environment.getExternalStorageDirectory()
				+ TEMP_IMAGE_NAME;

		title = (TextView) findViewById(R.id.gallery_grid_title);
		date = (TextView) findViewById(R.id.gallery_grid_date);
		progressBar = (ProgressBar) findViewById(R.id.gallery_grid_progressbar);
		subtitle = (TextView) findViewById(R.id.gallery_grid_subtitle);
		galleryDetailsTopContainer = (LinearLayout) findViewById(R.id.gallery_details_top_container);
	}

}
