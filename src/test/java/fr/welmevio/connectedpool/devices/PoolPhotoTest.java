/*
 * Drives the pool photo from the settings screen under Robolectric. The upload row opens
 * PhotoPickerActivity, and the test answers its gallery request with a JPEG written to the
 * picker's cache. Returning the picker's result to the home screen starts the upload, checked on
 * the platform's pool record and on the app's current pool. The same row's menu then deletes the
 * photo. setUp adds a module and a pool before opening settings, and tearDown closes the path
 * before the account.
 */
package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.PhotoPickerActivity;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The pool photo, from the settings' photo row: the picker it opens, the cropped photo
 * sent for the pool, then deleted from the same row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PoolPhotoTest {
    /**
     * Owns the platform records the test reads back; closed last.
     */
    private Account account;
    /**
     * Id returned by addPool, used to build the image path that the upload and deletion requests
     * are matched against.
     */
    private String poolId;
    /**
     * Navigation handle on settings: rows are tapped on its home activity, and next() yields the
     * activity started after.
     */
    private FromStart path;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module("1000000000000001", "Relay");
        poolId = account.addPool();
        path = account.openSettings();
    }

    @After
    public void tearDown() {
        path.close();
        account.close();
    }

    @Test
    public void aPickedPhotoIsCroppedAndSentForThePoolThenDeleted() throws Exception {
        FromStart.tap(path.home, path.home.getString(R.string.uploadAPhoto));

        PhotoPickerActivity picker = path.next();
        // The picker asks the gallery for a result instead of reading a file itself, so the test
        // takes that started intent to answer it.
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A real 800x600 JPEG at quality 90 in the picker's cache, so the returned file Uri points
        // at decodable bytes.
        File photo = new File(picker.getCacheDir(), "garden.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once answered, the picker is expected to finish with RESULT_OK rather than stay open.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result only reaches the home screen through this call, and the upload
        // starts from there.
        FromStart.returnResult(path.home, picker);
        Rows.waitForDialog(path.home.getString(R.string.photoSent));
        String image = "/api/pools/" + poolId + "/image";
        assertEquals("POST", account.cloud.lastRequest(image).method);
        // Only the prefix is compared because a multipart content type carries a boundary
        // parameter after it.
        assertTrue(account.cloud.lastRequest(image).headers.get("content-type").startsWith("multipart/form-data"));
        assertEquals(image, account.cloud.pool(poolId).getString("customPhoto"));
        // This pool object is kept and checked again after the deletion, so the app must update
        // this same instance.
        ConnectedPool pool = App.getInstance().getCurrentConnectedPool();
        assertEquals(image, pool.getCustomPhotoUrl());

        // The row now edits the photo: its menu offers the deletion, which asks first.
        FromStart.tap(path.home, path.home.getString(R.string.editPhoto));
        FromStart.answerPopup(path.home.getString(R.string.supprimer));
        // the confirmation's title reads "Delete" too: its positive button
        Rows.answer(DialogInterface.BUTTON_POSITIVE);
        Rows.waitForDialog(path.home.getString(R.string.photoDeleted));
        // Deletion uses the same image path with DELETE, after which neither the platform record
        // nor the kept pool object holds a photo.
        assertEquals("DELETE", account.cloud.lastRequest(image).method);
        assertFalse(account.cloud.pool(poolId).has("customPhoto"));
        assertNull(pool.getCustomPhotoUrl());
    }
}
