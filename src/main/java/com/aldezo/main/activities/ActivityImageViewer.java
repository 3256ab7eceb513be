package com.aldezo.main.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.aldezo.ucemergency.R;
import com.squareup.picasso.Picasso;

/**
 * Shows one image full screen. The image view takes part in the "IMAGE" shared element
 * transition of the screen that opened it.
 */
public class ActivityImageViewer extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ready) {
            return;
        }
        setContentView(R.layout.activity_image_viewer);

        ImageView imageView = findViewById(R.id.imageView);
        // This name has to match "IMAGE" as used by the opening screen, or the shared element
        // animation does not run.
        ViewCompat.setTransitionName(imageView, "IMAGE");
        Picasso.get().load(Uri.parse(getIntent().getStringExtra("image_uri"))).into(imageView);
    }
}
