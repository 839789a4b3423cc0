/*
 * Shows one gallery photo full screen in an ImageView created by the setContentView hook.
 * super.onCreate calls that hook, so photoView exists before onCreate uses it. The photo comes
 * from the shared bitmap cache when it is there; otherwise ImageLoadTask loads it and sets it
 * later.
 */
package com.meldetec.gerakansenamkegel;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The Photo Detail Activity
 * It displays the photo of Gallery98678_photo_files at the position given in "index_position".
 */
public class Gallery98678_Content extends AndromoActivity {
    private ImageView photoView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery98678_activity_title);

        // Without the extra the first photo is shown, and the position must lie within the
        // photo_files array.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery98678_photo_files);
        String url = "Gallery98678/" + Gallery98678.GALLERY_ASSET_FOLDER_NAME + "/" + photoFiles[position];

        // The tag must be set before the task starts, because the task shows the bitmap only when
        // the tag still equals this url.
        photoView.setTag(url);
        BitmapDrawable drawable = BitmapCache.getInstance(this).getDrawable(url, new ImageLoadTask(photoView, url));
        if (drawable != null) {
            photoView.setImageDrawable(drawable);
        }
    }

    @Override
    protected void setContentView() {
        // This runs inside super.onCreate, so the view is created before the code after that call
        // uses it.
        photoView = new ImageView(this);
        setContentView(photoView);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new NavigationHelper().isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Detail";
    }
}
