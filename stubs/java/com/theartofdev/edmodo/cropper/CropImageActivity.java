// Stand-in for the crop screen of com.theartofdev.edmodo:android-image-cropper (no registry serves
// it). It keeps the whole picked image (no interactive crop frame): the image is decoded, written
// in the requested format and quality to a new file in the cache folder, and that file's Uri is
// handed back with RESULT_OK; a failure returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_SOURCE, source);
        try {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(
                    request.getStringExtra(CropImage.EXTRA_FORMAT) != null
                            ? request.getStringExtra(CropImage.EXTRA_FORMAT) : Bitmap.CompressFormat.JPEG.name());
            int quality = request.getIntExtra(CropImage.EXTRA_QUALITY, 90);
            File output = new File(getCacheDir(), "cropped" + System.currentTimeMillis()
                    + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
            writeImage(source, output, format, quality);
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(output));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private void writeImage(Uri source, File output, Bitmap.CompressFormat format, int quality) throws IOException {
        if (source == null) {
            throw new IOException("no image to crop");
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode image " + source);
        }
        try (OutputStream out = new FileOutputStream(output)) {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("cannot write image " + output);
            }
        }
    }
}
