/*
 * Shows one image with an optional title and a close button that finishes the activity. onCreate
 * reads the image source from intent extras. A URI string is displayed directly. Otherwise an
 * image id is fetched asynchronously through the API service by loadImage, and if neither extra is
 * given a placeholder drawable is shown. On the network path the bitmap is set only once a
 * successful response is decoded, so the view stays empty while waiting and after a failure.
 */
package net.torlevia.tcc;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.torlevia.tcc.api.APIService;
import net.torlevia.tcc.api.ApiClient;
import net.torlevia.tcc.util.DateUtils;
import net.torlevia.tcc.util.DebugLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageViewActivity extends AppCompatActivity {

  private static final String TAG = ImageViewActivity.class.getName();
  TextView titleView;
  ImageView imageView;
  ImageView closeButton;
  /**
   * Created once per activity instance when the fields are initialized, and reused by every
   * loadImage call.
   */
  APIService apiService = ApiClient.create(APIService.class);

  private void loadImage(String imageId) {
    try {

      // Blank ids (null, empty or only whitespace) skip the request entirely, so nothing is shown.
      if (org.apache.commons.lang3.StringUtils.isBlank(imageId)) {
        return;
      }
      // enqueue runs the request off the main thread, and Retrofit on Android delivers onResponse
      // and onFailure back on the main thread, which is why the ImageView can be touched directly
      // inside them.
      apiService.getEventImage(imageId).enqueue(new Callback<okhttp3.ResponseBody>() {
        @Override
        public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
          if (response.isSuccessful()) {
            // try-with-resources closes the response body after decoding, releasing the
            // connection; non-2xx responses fall through silently without logging.
            try (okhttp3.ResponseBody body = response.body()) {
              // decode the downloaded image scaled to 100x100
              Bitmap bmp = DateUtils.decodeSampledBitmap(body.byteStream(), null, 100, 100);
              // A null bitmap means decoding produced nothing, and the view keeps whatever it
              // showed before.
              if (bmp != null) {
                imageView.setImageBitmap(bmp);
              }
            }
          }

        }

        @Override
        public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
          DebugLog.logDebug(TAG, t.getMessage());
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image_view);

    titleView = (TextView) findViewById(R.id.tvTitle);
    ProgressBar webViewProgress = (ProgressBar) findViewById(R.id.progress);

    imageView = (ImageView) findViewById(R.id.imgView);
    // Both sources start null; the bundle branch and the direct-extra branch read the same keys,
    // so a missing key leaves the value null either way.
    String imageUri = null, imagePath = null;
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      imageUri = bundle.getString("net.torlevia.keppelapp.WebViewActivity.ARG_URI");
      imagePath = bundle.getString("net.torlevia.keppelapp.WebViewActivity.ARG_URL");

    } else {
      imageUri = getIntent().getStringExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URI");
      imagePath = getIntent().getStringExtra("net.torlevia.keppelapp.WebViewActivity.ARG_URL");
    }
    // A local URI wins over a remote id: with both extras set, only setImageURI runs and no
    // request is sent.
    if (org.apache.commons.lang3.StringUtils.isNotEmpty(imageUri)) {
      final Uri image = Uri.parse(imageUri);
      imageView.setImageURI(image);
    } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(imagePath)) {
      loadImage(imagePath);
    } else {
      imageView.setImageResource(R.drawable.photo_icon);
    }
    // The title is read on its own; when it is absent or empty, the text view keeps its layout
    // default.
    String title = getIntent().getStringExtra("net.torlevia.keppelapp.WebViewActivity.ARG_TITLE");
    if (org.apache.commons.lang3.StringUtils.isNotEmpty(title)) {
      titleView.setText(title);
    }
    closeButton = (ImageView) findViewById(R.id.ivClose);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }




}
