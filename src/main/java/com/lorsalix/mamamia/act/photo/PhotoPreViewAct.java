/*
 * Shows one image file, named by the "imagePath" extra, full screen with a bare back header. The
 * header back button and the system back key both close it with a fade exit. The bitmap decoded in
 * onCreate is kept in a field so onDestroy can release it.
 */
package com.lorsalix.mamamia.act.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class PhotoPreViewAct extends BaseAct
{
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_pre_view);

        String path = getIntent().getStringExtra("imagePath");
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        ImageView imageView = (ImageView) findViewById(R.id.preview_img);
        // Decoded at the file's full size, because no sampling options are passed.
        bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);

        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.PhotoPreViewAct.Back");
                Analytics.onEvent(PhotoPreViewAct.this, "PhotoPreViewAct_Back");

                PhotoPreViewAct.this.finish();
                // Called right after finish(), so the fade pair replaces the default exit
                // animation.
                PhotoPreViewAct.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // INVISIBLE keeps the title's space in the header while hiding its text.
        findViewById(R.id.captionTitle).setVisibility(View.INVISIBLE);
    }

    /**
     * Back key takes the same fade exit as the header back button, minus the
     * analytics events.
     */
    @Override
    public void onBackPressed()
    {
        PhotoPreViewAct.this.finish();
        PhotoPreViewAct.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy()
    {
        // Frees the pixel memory once the screen is gone. The bitmap is detached from the view
        // first so it is not drawn after this.
        ((ImageView) findViewById(R.id.preview_img)).setImageDrawable(null);
        bitmap.recycle();
        super.onDestroy();
    }
}
