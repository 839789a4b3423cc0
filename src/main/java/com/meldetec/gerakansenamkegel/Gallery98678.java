package com.meldetec.gerakansenamkegel;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Photo Index Activity
 * It displays the thumbnails of all photos of the gallery.
 */
public class Gallery98678 extends AndromoActivity {
    protected static final String GALLERY_ASSET_FOLDER_NAME = "gallery_631754_417767_98678";

    int bannerId = -1;

    private int lastPosition = -1;
    private boolean wallpaperEnabled = !DeviceSupport.isWallpaperRestricted();
    private boolean shareEnabled = true;
    private boolean wallpaperPending = false;
    
    /*
     * Wallpaper set completed receiver - necessary because of
     * different timing of the system dialog for Wallpaper change.
     */
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
    
    /**
     * WallpaperChangeReceiver
     * 
     * It is used to display a toast after the wallpaper has been changed.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery98678.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery98678.this.wallpaperPending = false;
            }
        }
    };

    /**
     * Standard Activity Adapter
     * 
     */
    Gallery98678.PhotoAdapter photoAdapter;

    private static NavigationHelper navigationHelper = new NavigationHelper();

    /* RecyclerView */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private int thumbnailSize = 0;
    private int columnCount = 0;
    private int layoutType = 1;

    /* *****************************************************************************************
     ****
     ****                                        Options Menu
     ****
     *******************************************************************************************/

    /**
     * onCreateOptionsMenu
     * 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onOptionsItemSelected
     * 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /* *****************************************************************************************
     ****
     ****                                        Context Menu
     ****
     *******************************************************************************************/
    private int selectedPosition;
    int permissionRequestCode;

    /*
     * Context Menu is used:
     * 
     * (*) for setting a photo as Wallpaper
     * 
     * (*) for Share (ACTION_SEND)
     */

    /**
     * onContextItemSelected
     * 
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in onCreateContextMenu; NO_POSITION,
        // returned when the holder is no longer bound, is passed to the superclass.
        int selectedPosition = item.getItemId();
        boolean handled = true;

        if (selectedPosition != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
            case 1: {
                if (wallpaperEnabled) {
                    // The request code and position are kept in fields because the permission
                    // result arrives later in onRequestPermissionsResult, which uses
                    // selectedPosition to finish the wallpaper action.
                    this.permissionRequestCode = 2;
                    this.selectedPosition = selectedPosition;
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Should we show an explanation?
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            // Show an explanation to the user; the permission is requested
                            // again once the user confirms the dialog.
                            String permissionRequestText = this.getString(R.string.file_save_permission_request);

                            DialogInterface.OnClickListener saveAsWallpaperDialogOnClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission is requested only after the positive
                                        // button; any other button leaves it ungranted and no
                                        // wallpaper is set.
                                        ActivityCompat.requestPermissions(Gallery98678.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Gallery98678.this.permissionRequestCode);
                                        break;
                                    default:
                                        break;
                                }
                                }
                            };
                            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
                            alertDialogBuilder.setMessage(permissionRequestText)
                                .setPositiveButton(android.R.string.ok, saveAsWallpaperDialogOnClickListener)
                                .setNegativeButton(android.R.string.cancel, saveAsWallpaperDialogOnClickListener);

                            alertDialogBuilder.create().show();
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                2);
                        }
                    } else {
                        // Permission has already been granted
                        setAsWallpaper(selectedPosition);
                    }
                }
                break;
            }
     
            case 2: {
                break;
            }
     
            case 3: {
                if (shareEnabled) {
                    Intent intentChooser = null;
                    if (shareEnabled) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                        intent.setType("image/jpeg");
                        String assetPath = getPhotoAssetPath(selectedPosition);
                        // getPhotoAssetPath returns an empty string for a missing file name; the
                        // comparison is by reference, so it matches only that returned literal.
                        if (assetPath != "") {
                            // To share a file to other apps, use a content URI that the other apps can access.
                            // You cannot provide access using the file:/// format, because this requires that the
                            // receiving app have permission to read your external storage.
                            Uri contentUri = Uri.parse("content://com.meldetec.gerakansenamkegel.provider.FileAssetProvider/" + assetPath);
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            intentChooser = Intent.createChooser(intent, this.getString(R.string.share_using));
                        }
                    }

                    // The chooser stays null when no asset path was found, and then nothing is
                    // started.
                    if (intentChooser != null) {
                        this.startActivity(intentChooser);
                    }
                }

                break;
            }

            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    

    /* *****************************************************************************************
     ****
     ****                                 RecyclerViewHolder
     ****
     *******************************************************************************************/
    /**
     * PhotoAdapter implements a RecyclerView adapter for the thumbnail view.
     *
     */
    public final class PhotoAdapter extends RecyclerView.Adapter  {
        private BitmapCache imageCache = null;
        private Context context;
        private final LayoutInflater inflater;
        int photoIndexArrayId = R.array.Gallery98678_photo_index_files;
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(photoIndexArrayId);

        /**
         * Creates the adapter for the thumbnails of the gallery.
         *
         * @param context The context used for inflating views and loading images.
         */
        public PhotoAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            imageCache = BitmapCache.getInstance(context);
        }

        /**
        * Called when RecyclerView needs a new ViewHolder of the given
         * type to represent an item.
        * <p>
        * This new ViewHolder should be constructed with a new View that can
        * represent the items  of the given type. You can either create a new
        * View manually or inflate it from an XML layout file.
        *
        * This method should not bind the data to the View that is created. This is done in
        * onBindViewHolder.
         *
         * @param parent The ViewGroup into which the new View will be added
         * after it is bound to an adapter position.
         * @param viewType The view type of the new View.
         *
         * @return A new ViewHolder that holds a View of the given view type.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(v);
        }

        /**
         * Returns the total number of items in the data set hold by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        /**
         * Called by RecyclerView to display the data at the specified position.
         * This method updates the thumbnail of the holder to
         * reflect the item at the given position.
         *
         * @param holder The ViewHolder which should be updated to represent the contents of the
         * item at the given position in the data set.
         * @param position The position of the item within the adapter's data set.
         */
        @Override
       public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder thumbnailViewHolder = (ThumbnailViewHolder)holder;
 
            if ((thumbnailViewHolder != null) && (thumbnailViewHolder.thumbnail != null)) {
                // The url doubles as cache key and as the view's tag; it has the same layout as
                // getPhotoAssetPath but is built from the index array rather than the full photo
                // array.
                String url = "Gallery98678/" + GALLERY_ASSET_FOLDER_NAME + "/" +
                             this.photoFiles[position];
    
                ImageLoadTask task = new ImageLoadTask(thumbnailViewHolder.thumbnail, url);
                // The tag is set before the cache lookup so a load task finishing later can tell
                // whether the view was rebound to another url meanwhile.
                thumbnailViewHolder.thumbnail.setTag(url);
                
                BitmapDrawable drawable = imageCache.getDrawable(url, task);
                
                if (drawable != null) {
                    thumbnailViewHolder.thumbnail.setImageDrawable(drawable);
                    // On a cache hit the tag is cleared because the image is already shown and no
                    // pending load should replace it.
                    thumbnailViewHolder.thumbnail.setTag(null);
                }
            }
        }

           /**
             * ThumbnailViewHolder
             * 
             */
            public final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                    implements View.OnClickListener, View.OnCreateContextMenuListener  {

                ImageView thumbnail = null;

            /**
             * Constructor
             * 
             */
                public ThumbnailViewHolder(View v) {
                    super(v);
                    
                    v.setOnClickListener(this);
                    // The context menu listener is attached only when at least one menu entry can
                    // be offered, so a long press never opens an empty menu.
                    if (Gallery98678.this.wallpaperEnabled || Gallery98678.this.shareEnabled) {
                        v.setOnCreateContextMenuListener(this);
                    }

                    this.thumbnail = v.findViewById(R.id.thumbnail);

                    // square:
                    if (this.thumbnail != null) {
                        // The thumbnail is made square from thumbnailSize, which is only set in
                        // onCreate when the recycler view exists; before that it is zero.
                        this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
                            Gallery98678.this.thumbnailSize, Gallery98678.this.thumbnailSize));
                    }
                }

                /**
                 * Opens the detail view of the tapped photo.
                 */
                @Override
                public final void onClick(View v) {
                    // The adapter position is passed as "index_position" to the detail activity,
                    // which therefore must list photos in the same order.
                    int selectedPosition = getAdapterPosition();
                    try {
                        // The class is looked up by name; if it is absent the tap silently does
                        // nothing.
                        Class c = Class.forName("com.meldetec.gerakansenamkegel.Gallery98678_Content");
                        Intent intent  = new Intent(Gallery98678.this, c);
                        // CLEAR_TOP reuses an existing detail activity in the back stack instead
                        // of stacking another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("index_position", selectedPosition);
                        ActivityLauncher.launch(Gallery98678.this, intent);
                    } catch (ClassNotFoundException e) {
                    }
                }

                /**
                 * onCreateContextMenu
                 * 
                 */
                @Override
                public final void onCreateContextMenu(ContextMenu menu, View v,
                                                      ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    menu.setHeaderTitle(R.string.photo_context_menu_title);
                    if (Gallery98678.this.wallpaperEnabled) {
                        // The adapter position is stored as the menu item id and the group id
                        // selects the action; onContextItemSelected reads both back, group 1
                        // meaning wallpaper and group 3 meaning share.
                        menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                    }
                    if (Gallery98678.this.shareEnabled) {
                        menu.add(3, position, 0, R.string.photo_context_menu_share);
                    }
                }
        }
    }

    /*
     * Sets the selected photo as wallpaper: directly via the WallpaperManager on old devices,
     * otherwise via a copy in the public pictures folder and the system "set as" chooser.
     */
    private void setAsWallpaper(int entryPosition) {
        Uri wallpaperUri = null;
        if (this.wallpaperEnabled) {
            // Only below Gingerbread and without WallpaperCompat is the asset streamed straight
            // into WallpaperManager; all other devices go through a copied file and the "set as"
            // chooser.
            if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) &&
                (!WallpaperCompat.isSupported())) {
                String assetPath = getPhotoAssetPath(entryPosition);
                if (assetPath != "") {
                    try {
                        // The flag is raised before setStream so the wallpaper-changed broadcast
                        // can show the success toast; it is reset on failure so a later unrelated
                        // change shows none.
                        Gallery98678.this.wallpaperPending = true;
                        final InputStream inputStream = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        inputStream.close();
                    } catch (IOException ioe) {
                        Gallery98678.this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (this.wallpaperEnabled) {
                String assetPath = getPhotoAssetPath(entryPosition);
                if (assetPath != "") {
                    
                    // The photo is copied to public storage because the "set as" target app needs
                    // a media store uri it can read.
                    Uri copiedUri = copyAssetToGallery(entryPosition, wallpaperEnabled);
                    // copyAssetToGallery returns null when no path could be built, and getPath
                    // would then throw here.
                    File file = new File(copiedUri.getPath());
                    String filePath = file.getAbsolutePath();
                    
                    // If the media scanner already knows the copied picture, its id is returned
                    // from the query; otherwise the picture is inserted into the media store.
                    Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] {filePath}, null);
                    
                    // A picture already known to the media store is reused by its id, so no
                    // duplicate row is inserted for the same path.
                    if (cursor != null && cursor.moveToFirst()) {
                        int entryId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(entryId));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        wallpaperUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        // The copy failed.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    
                    if (wallpaperUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(wallpaperUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                
                        Intent chooserIntent = Intent.createChooser(intent,
                            this.getString(R.string.set_as_chooser_title));
                
                        // NEW_TASK starts the chooser in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                        try {
                            // If no app handles ACTION_ATTACH_DATA, WallpaperCompat is tried next,
                            // and after that a direct WallpaperManager call.
                            this.startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            //Device does not support use of Intent.ACTION_ATTACH_DATA --> use compatibility library
                            if (WallpaperCompat.isAvailable()) {
                                WallpaperCompat.launch(this);
                            } else {
                                try {
                                    if (assetPath != "") {
                                        try {
                                            Gallery98678.this.wallpaperPending = true;
                                            final InputStream inputStream = getResources().getAssets().open(assetPath);
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(inputStream);
                                            inputStream.close();
                                        } catch (IOException ioe) {
                                            Gallery98678.this.wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                    // Device cannot set a Wallpaper:
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    
    private Uri copyAssetToGallery(int entryPosition, boolean wallpaperEnabled) {
        File outputFile = null;
        Uri outputUri = null;
        
        String assetPath = getPhotoAssetPath(entryPosition);
        if (assetPath != "") {
            Uri uriAsset = Uri.parse(assetPath);
            if (uriAsset != null) {
                String fileName = uriAsset.getLastPathSegment();
                // lastIndexOf returns -1 when the name has no dot, so the whole name becomes the
                // extension; a null name would throw here before the null checks below.
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                if (wallpaperEnabled) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        // For wallpapers the name is fixed to "wallpaper" while the original
                        // extension is kept, so "a.png" becomes "wallpaper.png" or, if taken,
                        // "wallpaper1.png".
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }
        
                File f;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Gerakan Senam Kegel");
                } else {
                    f = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"Gerakan Senam Kegel");
                }
                
                // mkdirs failure is not checked; the copy below then fails with an IOException,
                // which is logged here and reported to the user by setAsWallpaper.
                if (!f.exists())
                    f.mkdirs();
                String parentPath = f.getAbsolutePath();
                String filePath = parentPath;
                if (parentPath != null) {
                    filePath = uniqueFileUri(parentPath, fileName, fileExtension);
                }
                if (filePath != null) {
                    outputUri = Uri.parse(filePath);
                    if (outputUri != null) {
                        outputFile = new File(outputUri.getPath());
                    }
                }
                
                if (outputFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), outputFile);
                        // The scan broadcast makes the new file visible to the media store and
                        // gallery apps.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
                        this.sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The uri is returned even when the copy failed, so callers must check that the file
        // exists.
        return outputUri;
    }
    
    
    /*
     * Builds the asset path of a photo:
     * 
     */
    private String getPhotoAssetPath(int entryPosition) {
        String[] photoFilesArray = getResources().getStringArray(R.array.Gallery98678_photo_files);

        String entryAssetUri = "";
        // An empty entry yields an empty path, which callers treat as no photo; an index outside
        // the array throws.
        if (photoFilesArray[entryPosition] != "") {
            entryAssetUri = "Gallery98678" + "/" + GALLERY_ASSET_FOLDER_NAME + "/" + photoFilesArray[entryPosition];
        }
        return entryAssetUri;
    }

    /**
     * Appends an increasing counter until no file of that name exists: "wallpaper.jpg", then
     * "wallpaper1.jpg", "wallpaper2.jpg" and so on.
     */
    private static String uniqueFileUri(String folderPath, String name, String suffix) {
        String uri = name + suffix;
        File f = new File(folderPath, uri);
        int count = 0;
        while (f.exists()) {
            count++;
            uri = name + count + suffix;
            f = new File(folderPath, uri);
        }
        return "file://" + folderPath + File.separator + uri;
    }
    
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File outFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int n;
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            // read returns -1 only at end of stream; each chunk writes just the n bytes read, at
            // most 8192.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    // If closing the input throws, the output is never closed and that exception
                    // replaces any earlier one.
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
        
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperChangedFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver stays registered for the whole activity life and is unregistered in
        // onDestroy; it must be registered here so unregisterReceiver does not fail.
        this.registerReceiver(wallpaperChangedReceiver, wallpaperChangedFilter);
        
        // bannerId keeps a value set before onCreate; only the -1 default is replaced by the
        // configured banner.
        if (this.bannerId == -1) {
            this.bannerId = AdConfig.getBannerId(this);
        }

        setToolbarTitle(R.string.Gallery98678_activity_title);


        this.recyclerView = findViewById(R.id.recycler);

        if (this.recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Thumbnail edge starts at a third of the shorter screen side, so a portrait screen of
            // 1080x1920 gives min(360, 640) = 360 and three columns.
            this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Integer division truncates, so 1080 / 350 gives 3 columns although 3.08 would fit;
            // the check below rounds that up to 4.
            this.columnCount = display.getWidth() / this.thumbnailSize;
            //round up:
            if (this.columnCount < ((double) display.getWidth() / this.thumbnailSize)) {
                this.columnCount +=  1;
            }
            // The size is recomputed from the final column count so the columns fill the width
            // exactly, up to integer truncation: 1080 / 4 = 270.
            this.thumbnailSize = display.getWidth() / this.columnCount;

          // use this setting to improve performance if you know that changes
          // in content do not change the layout size of the RecyclerView
          this.recyclerView.setHasFixedSize(true);
    
          switch (this.layoutType) {
            case 0:
                this.layoutManager = new LinearLayoutManager(this);
                break;
            case 1:
                // The grid uses the rounded-up column count so columns times thumbnailSize matches
                // the screen width.
                this.layoutManager = new GridLayoutManager(this, this.columnCount);
                break;
            default:
                this.layoutManager = new LinearLayoutManager(this);
                break;
          }
          this.recyclerView.setLayoutManager(this.layoutManager);
          
          this.photoAdapter = new Gallery98678.PhotoAdapter(this);
          if (this.layoutType == 1) {
            // Spacing is added only for the grid layout.
            this.recyclerView.addItemDecoration(new SpacingItemDecoration(this));
          }
          this.recyclerView.setAdapter(this.photoAdapter);
        }

          // The ad is loaded even when no recycler view was found.
          AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected  boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * onDestroy
     *
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        this.unregisterReceiver(this.wallpaperChangedReceiver);
    }


    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onStop(){
       super.onStop();
    }


    /**
     * onStart
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


        /**
     * onRequestPermissionsResult()
     * 
     * Sets the wallpaper once the storage permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    
                    // permission was granted, start action using the permission
                    setAsWallpaper(this.selectedPosition);
    
                }
                return;
            }
    
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


}
