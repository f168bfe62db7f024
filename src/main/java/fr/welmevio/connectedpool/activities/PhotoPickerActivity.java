package fr.welmevio.connectedpool.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.theartofdev.edmodo.cropper.CropImage;

import fr.welmevio.connectedpool.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image, crops it around its centre to the aspect ratio given in the crop
 * extras, writes it to the cache and returns its address as a CropImage.ActivityResult. A failure
 * returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, and leaving the picker returns RESULT_CANCELED.
 */
public class PhotoPickerActivity extends BaseActivity {

    private static final int PICK_IMAGE_REQUEST_CODE = 1;
    /** Longest side, in pixels, kept when the picked image is decoded. */
    private static final int MAX_DECODED_SIZE = 2048;

    private int aspectRatioX;
    private int aspectRatioY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.uploadAPhoto);

        aspectRatioX = Math.max(1, getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_X, 1));
        aspectRatioY = Math.max(1, getIntent().getIntExtra(CropImage.CROP_IMAGE_EXTRA_ASPECT_RATIO_Y, 1));

        // The picker is opened once; a recreated screen waits for the result already asked for.
        if (savedInstanceState == null) {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(pickIntent, PICK_IMAGE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                // Nothing on the phone can pick an image.
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != PICK_IMAGE_REQUEST_CODE)
            return;

        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        try {
            Uri croppedUri = cropToCache(data.getData());
            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(croppedUri));
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
        }
        finish();
    }

    /**
     * Decodes the image (halved until its longest side fits MAX_DECODED_SIZE), keeps the centred
     * part of the requested aspect ratio and writes it as a JPEG in the cache folder.
     */
    private Uri cropToCache(Uri source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("not an image");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODED_SIZE)
            options.inSampleSize *= 2;
        Bitmap bitmap = decode(source, options);
        if (bitmap == null)
            throw new IOException("not an image");

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        // Too wide for the ratio: the sides are cut. Too tall: the top and bottom are cut.
        if ((long) width * aspectRatioY > (long) height * aspectRatioX)
            cropWidth = (int) Math.max(1, (long) height * aspectRatioX / aspectRatioY);
        else
            cropHeight = (int) Math.max(1, (long) width * aspectRatioY / aspectRatioX);
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        OutputStream outputStream = new FileOutputStream(file);
        try {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, outputStream))
                throw new IOException("image not written");
        } finally {
            outputStream.close();
        }
        return Uri.fromFile(file);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(source);
        if (inputStream == null)
            throw new IOException("no content");
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
    }
}
