package fr.welmevio.connectedpool.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.PhotoPickerActivity;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.fragments.AccountFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Job 59: the pool photo. The settings list has no photo row in this app (no PhotoSection is added
 * to it), so the test starts from the picker the row would open and hands its result to the
 * settings page as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PoolPhotoTest {
    private Account account;
    private String poolId;

    @Before
    public void setUp() throws Exception {
        account = new Account();
        account.module("1000000000000001", "Relay");
        poolId = account.signIn();
    }

    @After
    public void tearDown() {
        account.close();
    }

    @Test
    public void aPickedPhotoIsCroppedAndSentForThePoolThenDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_settings);
        Rows.waitForText(main, main.getString(R.string.myPool));

        Intent pick = CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1125, 842).getIntent(main);
        pick.setClass(main, PhotoPickerActivity.class);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(main.getCacheDir(), "garden.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        AccountFragment.getInstance().onActivityResult(203, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Rows.waitForDialog(main.getString(R.string.photoSent));
        String path = "/api/pools/" + poolId + "/image";
        assertEquals("POST", account.cloud.lastRequest(path).method);
        assertTrue(account.cloud.lastRequest(path).headers.get("content-type").startsWith("multipart/form-data"));
        assertEquals(path, account.cloud.pool(poolId).getString("customPhoto"));
        ConnectedPool pool = App.getInstance().getCurrentConnectedPool();
        assertEquals(path, pool.getCustomPhotoUrl());

        boolean[] deleted = {false};
        Networking.deleteConnectedPoolCustomPhoto(pool, () -> deleted[0] = true, null);
        Rows.await(() -> deleted[0]);
        assertEquals("DELETE", account.cloud.lastRequest(path).method);
        assertFalse(account.cloud.pool(poolId).has("customPhoto"));
        assertNull(pool.getCustomPhotoUrl());
    }
}
