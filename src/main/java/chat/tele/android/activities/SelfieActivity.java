/*
 * Shows one image, loaded from the URI in the SELFY_IMAGE string extra. A default photo is shown
 * while it loads, for an empty URI and if loading fails, and the image is cached in memory and on
 * disk. The floating button only closes the screen.
 */
package chat.tele.android.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import chat.tele.android.App;
import chat.tele.android.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Ecran de visualisation des selfies
 */
public class SelfieActivity extends AppCompatActivity {

    /**
     * Key of the image URI string that onCreate reads from the starting intent.
     */
    public static final String SELFY_IMAGE = "extra_selfie_images";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.default_photo)
                .showImageOnFail(R.drawable.default_photo)
                .showImageOnLoading(R.drawable.default_photo)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        // If the extra is missing, image is null, which the image loader treats as an empty URI,
        // so the default photo is shown.
        final String image = getIntent().getStringExtra(SELFY_IMAGE);


        App.instance().getImageLoader().displayImage(image, (ImageView)findViewById(R.id.image), options);

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen; no result is set for the caller.
                finish();
            }
        });
    }

}
