/*
 * Shows a channel's images in a swipeable gallery, with an action bar and toolbar that clicks on
 * an image toggle off into full-screen mode, and a menu to share or download the current image.
 * The selected page index is kept in picturePosition, which onPageSelected updates and the share
 * and download items use to pick the enclosure URL. Sharing takes two steps: the inner
 * DownloadImage task fetches the bitmap off the main thread and passes it to onImageDownload,
 * which saves it as a JPEG, registers it in MediaStore and opens a share chooser. The MediaStore
 * ids created this way are collected and deleted in onDestroy, and the full-screen flag survives
 * recreation through the saved instance state.
 */
package com.beldabex.aploadsegment.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.beldabex.android.ui.imagegallery.ImageGallery;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.gallery.GalleryImagesAdapter;
import com.beldabex.aploadsegment.model.channel.ChannelItem;
import com.beldabex.aploadsegment.model.config.ConfigItem;
import com.beldabex.aploadsegment.util.DownloadAndSaveImage;
import com.beldabex.aploadsegment.util.ImageDownloadedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public abstract class GalleryImageListAbstract extends SherlockFragmentActivity implements ViewPager.OnPageChangeListener,
        GalleryImagesAdapter.GalleryImageActionListener, ImageDownloadedListener {

    public static final String TAG = "GalleryImageList";
    /**
     * Bundle key under which onSaveInstanceState stores the full-screen flag and onCreate reads it
     * back.
     */
    private static final String KEY_FORCE_FULL_SCREEN_IMAGE_PREVIEW = "key_force_Full_Screen_Image_Preview";

    private GalleryImagesAdapter adapter;
    private ChannelItem channelItem;
    private ConfigItem configItem;
    private boolean firstTime;

    private ImageGallery imageGallery;
    private View toolbar;
    private Animation showAnimation, hideAnimation;

    /**
     * Index of the page currently shown. It starts at -1, which the share and download handlers
     * treat as "no image selected"; onCreate sets it from the launching intent.
     */
    private int picturePosition = -1;

    /**
     * MediaStore row ids inserted for sharing, so that onDestroy can remove each of them.
     */
    private List<Integer> sharedImagesList = new ArrayList<Integer>();

    /**
     * True while the action bar and toolbar are hidden and the window is full screen; it is the
     * only UI state saved across recreation.
     */
    private boolean forceFullScreenImagePreview = false;

    public static final String EXTRA_CHANNEL_ITEM = "extra_channel_item";
    public static final String EXTRA_POSITION = "extra_position";
    public static final String EXTRA_CONFIG_ITEM = "extra_config_item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setTheme(R.style.MyBlackTheme);
        setContentView(R.layout.gallery_images);

        // References
        toolbar = findViewById(R.id.gallery_images_toolbar);

        // On recreation, the chrome is restored to match the saved flag, so a rotation while in
        // full screen stays in full screen. On a fresh start this block is skipped and the default
        // visible chrome is kept.
        if (savedInstanceState != null)
        {
            forceFullScreenImagePreview = savedInstanceState.getBoolean(KEY_FORCE_FULL_SCREEN_IMAGE_PREVIEW);

            if (forceFullScreenImagePreview == false)
            {
                getSupportActionBar().show();
                toolbar.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //show the status bar
            }
            else
            {
                getSupportActionBar().hide();
                toolbar.setVisibility(View.INVISIBLE);
                // Set full screen mode
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        // The launching intent must carry all three extras. A missing position extra fails when
        // the Integer is unboxed, and a null extras bundle fails right away.
        Bundle extras = getIntent().getExtras();
        channelItem = (ChannelItem) extras.get(EXTRA_CHANNEL_ITEM);
        picturePosition = (Integer) extras.get(EXTRA_POSITION);
        configItem = (ConfigItem) extras.get(EXTRA_CONFIG_ITEM);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The logo is looked up under the app's files directory in the "unzipped" folder,
            // named by the config's icon; if the file is absent, the default icon stays.
            File logoImage = new File(getFilesDir() + "/unzipped/", configItem.getIcon());
            if (logoImage.exists())
            {
                Drawable d = Drawable.createFromPath(logoImage.getAbsolutePath());
                actionBar.setIcon(d);
            }

            actionBar.setTitle(channelItem.getTitle());
        }

        adapter = new GalleryImagesAdapter(this, channelItem);

        // Image gallery
        imageGallery = (ImageGallery) findViewById(R.id.gallery_images_imagegallery);
        imageGallery.addOnPageChangeListener(this);
        imageGallery.setAdapter(adapter);
        // This listener toggles the chrome by switching the toolbar's visibility directly. The
        // activity's own onGalleryImageClick toggles it with the fade animations instead.
        adapter.setGalleryImageActionListener(new GalleryImagesAdapter.GalleryImageActionListener() {
            @Override
            public void onGalleryImageClick(int position) {
                if (getSupportActionBar().isShowing()) {
                    forceFullScreenImagePreview = true;
                    getSupportActionBar().hide();
                    toolbar.setVisibility(View.INVISIBLE);
                    // Set full screen mode
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    forceFullScreenImagePreview = false;
                    getSupportActionBar().show();
                    toolbar.setVisibility(View.VISIBLE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //show the status bar
                }
            }
        });

        showAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // Fill-after keeps the toolbar at the animation's end alpha, so after hideAnimation it
        // stays faded out instead of snapping back.
        showAnimation.setFillAfter(true);
        hideAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        hideAnimation.setFillAfter(true);

        firstTime = true;
        // firstTime is always true at this point, so the branch depends only on the position.
        // Position 0 is recorded directly through onPageSelected, while any other position is
        // handed to the gallery with a smooth scroll.
        if (firstTime && picturePosition == 0)
        {
            onPageSelected(picturePosition);
            firstTime = false;
        }
        else
        {
            imageGallery.setCurrentItem(picturePosition, true);
        }

        adapter.notifyDataSetChanged();
    }

    // OnPageChangeListener implementation
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the visible page index that the share and download actions read.
        picturePosition = position;
    }

    @Override
    public void onGalleryImageClick(int position) {
        // The action bar's visibility decides which way to toggle. Hiding fades the toolbar out
        // and sets the fullscreen window flag, and showing reverses both, while recording the new
        // state for onSaveInstanceState.
        if (getSupportActionBar().isShowing()) {
            forceFullScreenImagePreview = true;
            getSupportActionBar().hide();
            toolbar.startAnimation(hideAnimation);
            // Set full screen mode
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            forceFullScreenImagePreview = false;
            getSupportActionBar().show();
            toolbar.startAnimation(showAnimation);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //show the status bar
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The menu is inflated only when a channel item is loaded. The share entry is hidden when
        // the channel's public string equals "false" in any letter case, and the method returns
        // true either way.
        if (channelItem != null) {
            inflater.inflate(R.menu.menu_gallery_list, menu);
            MenuItem shareItem = menu.findItem(R.id.menu_gallery_share);
            if (channelItem.getPublicStr().equalsIgnoreCase("False"))
            {
                shareItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_gallery_share) {
            // The guard skips the action until a position is known. The position indexes the
            // channel's enclosure list to get the image URL.
            if (picturePosition != -1) {
                String img = channelItem.enclosure.get(picturePosition).url;
                share(channelItem.title, img);
            }
        } else if (item.getItemId() == R.id.menu_gallery_download) {
            if (picturePosition != -1)
            {
                String img = channelItem.enclosure.get(picturePosition).url;
                download(img);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the full-screen flag is saved; the channel, config and position are read again from
        // the intent in onCreate.
        savedInstanceState.putBoolean(KEY_FORCE_FULL_SCREEN_IMAGE_PREVIEW, forceFullScreenImagePreview);
    }

    private void share(String title, String imgUrl)
    {
        // The parameter list is positional: index 0 is the title and index 1 is the image URL.
        // DownloadImage and onImageDownload both require exactly two entries.
        List<String> params = new ArrayList<String>();
        params.add(title);
        params.add(imgUrl);

        DownloadImage downloadTask = new DownloadImage(getBaseContext(), this, params);
        downloadTask.execute();
    }

    @Override
    public void onImageDownload(Bitmap resultBitmap, List<String> parameters)
    {
        // Called from DownloadImage.onPostExecute on the main thread. A null bitmap, which the
        // task returns on any download failure, or a list not of size two, makes this a no-op.
        if (resultBitmap != null && parameters != null && parameters.size() == 2)
        {
            final String tempImage = getResources().getString(R.string.temp_share_image);
            FileOutputStream outputStream = null;
            try
            {
                // The JPEG is written to an app-private file named by a string resource, so each
                // share overwrites the same file.
                outputStream = getBaseContext().openFileOutput(tempImage, Context.MODE_WORLD_READABLE);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos); //100 is the best quality possible
                byte[] bitmapdata = bos.toByteArray();

                //write the bytes in file
                outputStream.write(bitmapdata);
            }
            catch (FileNotFoundException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            // Closing sits in its own try so the stream is closed even when the compress or write
            // above threw.
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }

            try
            {
                // Get the parameters
                String title = parameters.get(0);
                String imgUrl = parameters.get(1);

                File file = getFileStreamPath(tempImage);
                // Seven is the initial capacity and matches the seven columns put below. DATA
                // points MediaStore at the private file's path, and SIZE is taken after the write
                // has finished.
                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Images.Media.TITLE, file.getName());
                values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
                values.put(MediaStore.Images.ImageColumns.SIZE, file.length());

                Uri insertedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                //Now share it
                String photoUri = "content://media" + insertedUri.getPath();
                Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                        .setText(title)
                        .setStream(Uri.parse(photoUri))
                        .setType("image/jpeg")
                        .getIntent();

                // Remember the inserted media id so it can be removed in onDestroy
                String id = photoUri.substring(photoUri.lastIndexOf("/") + 1, photoUri.length());
                // A non-numeric last segment throws NumberFormatException, and a null insertedUri
                // throws earlier. The catch below logs either one, and then no chooser is shown.
                int idImage = Integer.valueOf(id);
                sharedImagesList.add(idImage);

                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
            catch (Exception ex)
            {
            	Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try
        {
            // Each recorded share row is deleted by its _id. Because the try wraps the whole loop,
            // the first failing delete stops the remaining ones.
            for (Integer i : sharedImagesList)
            {
                ContentResolver cr = getContentResolver();
                cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "_id=" + i,
                        null);
            }
        }
        catch (Exception ex)
        {
        	Log.e(TAG, ex.getMessage(), ex);
        }
    }

    private void download(String imgUrl)
    {
        // Saving is handed to DownloadAndSaveImage with this activity and the URL; unlike sharing,
        // no result comes back here.
        DownloadAndSaveImage downloadTask = new DownloadAndSaveImage(this, imgUrl);
        downloadTask.execute();
    }

    /**
     * Background fetch of one image by URL. The result goes back through ImageDownloadedListener
     * together with the same parameter list it was given.
     */
    public class DownloadImage extends AsyncTask<Void, Void, Bitmap> {
        private Context context;
        private ImageDownloadedListener listener;

        private List<String> parameters;

        public DownloadImage(Context context, ImageDownloadedListener listener, List<String> params)
        {
            this.context = context;
            this.listener = listener;

            this.parameters = params;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // A new client is created for each run and closed in the outer finally on every path.
            AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

            // Only a two-entry list is fetched, using index 1 as the URL; any other size falls
            // through to return null.
            if (parameters.size() == 2)
            {
                String imageUrl = parameters.get(1);

                final HttpGet getRequest = new HttpGet(imageUrl);

                try {
                    HttpResponse response = client.execute(getRequest);
                    final int statusCode = response.getStatusLine().getStatusCode();
                    // Any status other than 200 is logged and yields null, which onImageDownload
                    // ignores.
                    if (statusCode != HttpStatus.SC_OK) {
                        Log.w("ImageDownloader", "Error " + statusCode +
                                " while retrieving bitmap from " + imageUrl);
                        return null;
                    }

                    final HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream inputStream = null;
                        try {
                            inputStream = entity.getContent();
                            // The decoded bitmap is returned, but the inner finally first closes
                            // the stream and consumes the entity, and then the outer finally
                            // closes the client. decodeStream may itself return null for
                            // undecodable data.
                            return BitmapFactory.decodeStream(inputStream);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            entity.consumeContent();
                        }
                    }
                } catch (Exception e) {
                    // Could provide a more explicit error message for IOException or IllegalStateException
                    Log.e("ImageDownloader", "Error while retrieving bitmap from " + imageUrl);
                    // On any exception, the request is aborted so its connection is released, and
                    // the method falls through to return null.
                    getRequest.abort();
                } finally {
                    if (client != null) {
                        client.close();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The bitmap and the original parameters are passed back unchanged, including a null
            // bitmap on failure.
            if (listener != null)
            {
                listener.onImageDownload(result, parameters);
            }
        }
    }
}
