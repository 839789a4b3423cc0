/*
 * Robolectric tests, with native graphics, of the Gallery98678 grid and its detail screen.
 * Thumbnails and photos decode asynchronously, so checks wait on the main looper until an
 * ImageView has a drawable, then compare its centre pixel with the known solid colour of that
 * asset. Long-press menus are built by hand and their items passed to onContextItemSelected to
 * cover setting a wallpaper, with and without storage permission, and sharing through
 * FileAssetProvider. LegacyMediaStore is installed under the media store authority before each
 * launch so the wallpaper copy can be registered by file path.
 */
package com.meldetec.gerakansenamkegel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Asset folder holding the photos and thumbnails; it is also the path part of the provider
     * URIs.
     */
    private static final String FOLDER = "Gallery98678/gallery_631754_417767_98678/";
    /**
     * Joined with FOLDER and a file name to form the content URI the share intent carries.
     */
    private static final String PROVIDER = "content://com.meldetec.gerakansenamkegel.provider.FileAssetProvider/";
    // the solid colours of photo_1..3.jpg and thumb_1..3.jpg
    private static final int[] COLOURS = {0xC62828, 0x2E7D32, 0x1565C0};

    private Gallery98678 activity;

    @Before
    public void launch() {
        // Installed before the activity is built, so the wallpaper code's media store calls reach
        // this provider.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // setup() runs the activity through create, start and resume; idling then lets posted
        // layout and loading work run.
        activity = Robolectric.buildActivity(Gallery98678.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTitleAndOneSquareThumbnailPerIndexEntryInTheComputedGrid() throws Exception {
        assertEquals(activity.getString(R.string.Gallery98678_activity_title), activity.getActionBar().getTitle());
        // 320 px wide: a third is 106 px, 320 / 106 rounds up to 4 columns of 80 px
        assertEquals(4, ((GridLayoutManager) activity.recyclerView.getLayoutManager()).getSpanCount());
        // One child view per index entry, so every entry is laid out on the 320 px screen.
        int count = activity.getResources().getStringArray(R.array.Gallery98678_photo_index_files).length;
        assertEquals(count, activity.recyclerView.getChildCount());
        for (int i = 0; i < count; i++) {
            ImageView thumbnail = thumbnail(i);
            // 320 px over 4 columns gives 80 px per cell, and the thumbnail is square.
            assertEquals(80, thumbnail.getWidth());
            assertEquals(80, thumbnail.getHeight());
            MainLooper.idleUntil(() -> thumbnail.getDrawable() != null);
            // Position i is expected to show the colour of photo i + 1.
            assertColour(COLOURS[i], thumbnail);
        }
    }

    @Test
    public void tapOpensTheDetailViewWithThatPhoto() throws Exception {
        // The second cell, so the detail view should receive index_position 1.
        activity.recyclerView.getChildAt(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery98678_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("index_position", -1));
        // The detail activity is built from the intent the grid started, as Android would.
        Gallery98678_Content content = Robolectric.buildActivity(Gallery98678_Content.class, started).setup().get();
        // The photo ImageView is the first child of the content root.
        ImageView photo = (ImageView) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
        MainLooper.idleUntil(() -> photo.getDrawable() != null);
        // The full photo decodes at 240 px wide, unlike the 80 px thumbnail.
        assertEquals(240, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertColour(COLOURS[1], photo);
    }

    @Test
    public void longPressOffersWallpaperAndShare() {
        // Position 0, built as a long press would build it.
        ContextMenu menu = contextMenu(0);

        assertEquals(activity.getString(R.string.photo_context_menu_title), ((ContextMenuBuilder) menu).getHeaderTitle());
        // Exactly two items, wallpaper first and share second.
        assertEquals(2, menu.size());
        assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), menu.getItem(0).getTitle());
        assertEquals(activity.getString(R.string.photo_context_menu_share), menu.getItem(1).getTitle());
    }

    @Test
    public void wallpaperWithPermissionCopiesThePhotoAndStartsTheSetAsChooser() throws IOException {
        // With the permission granted, no dialog appears and the copy happens at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 2 is photo_3.jpg.
        MenuItem wallpaper = contextMenu(2).getItem(0);

        assertTrue(activity.onContextItemSelected(wallpaper));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gerakan Senam Kegel");
        // The copy in the public Pictures folder is identical to the asset.
        assertArrayEquals(asset("photo_3.jpg"), read(new FileInputStream(new File(folder, "wallpaper.jpg"))));
        assertAttachDataChooser(shadowOf(activity).getNextStartedActivity());

        activity.onContextItemSelected(wallpaper);
        // A second pick keeps wallpaper.jpg and writes the next free name, wallpaper1.jpg.
        assertTrue(new File(folder, "wallpaper1.jpg").exists());
    }

    @Test
    public void wallpaperWithoutPermissionAsksAndSetsItOnceGranted() {
        // Asking for a rationale makes the app show its explanation dialog before any permission
        // request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        MenuItem wallpaper = contextMenu(0).getItem(0);

        activity.onContextItemSelected(wallpaper);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage());
        // Declining the dialog sends no permission request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        activity.onContextItemSelected(wallpaper);
        // Accepting the dialog makes the activity request the permission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // the system's permission screen
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Simulates the user granting it; the wallpaper flow then continues to the chooser without
        // another tap.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertAttachDataChooser(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wallpaperChangedShowsTheToastOnlyWhileOneIsPending() {
        // With no wallpaper pending, a change of wallpaper shows no toast.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // Sets the private flag by reflection, as if the app had just launched a wallpaper
        // chooser.
        ReflectionHelpers.setField(activity, "wallpaperPending", true);
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheContentUriThatTheProviderServes() throws IOException {
        // Position 1 and item 1 share photo_2.jpg.
        activity.onContextItemSelected(contextMenu(1).getItem(1));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + FOLDER + "photo_2.jpg", uri.toString());
        // Reading the shared URI goes through FileAssetProvider and returns the asset's exact
        // bytes.
        assertArrayEquals(asset("photo_2.jpg"), read(activity.getContentResolver().openInputStream(uri)));
    }

    @Test(expected = FileNotFoundException.class)
    public void theProviderServesNoMissingAsset() throws IOException {
        // photo_9.jpg is not among the assets, so the provider turns the failed open into
        // FileNotFoundException.
        activity.getContentResolver().openInputStream(Uri.parse(PROVIDER + FOLDER + "photo_9.jpg"));
    }

    private ImageView thumbnail(int position) {
        return activity.recyclerView.getChildAt(position).findViewById(R.id.thumbnail);
    }

    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu through the cell's context-menu handling, the same path a long press
        // takes.
        activity.recyclerView.getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private static void assertAttachDataChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    private static void assertColour(int expected, ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the centre pixel; each channel must then lie within 7 of the expected one, e.g.
        // red 0xC6 = 198 accepts 191 to 205.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // JPEG keeps a solid colour to within a few steps
        assertTrue(Math.abs(Color.red(pixel) - Color.red(expected)) < 8);
        assertTrue(Math.abs(Color.green(pixel) - Color.green(expected)) < 8);
        assertTrue(Math.abs(Color.blue(pixel) - Color.blue(expected)) < 8);
    }

    private byte[] asset(String name) throws IOException {
        // Read straight from the asset manager, so copies and provider output can be compared with
        // it.
        return read(activity.getAssets().open(FOLDER + name));
    }

    private static byte[] read(InputStream in) throws IOException {
        // Closes the stream it is given, whether or not the read succeeds.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
