/*
 * Reads the picture at the intent's URI, decodes it at reduced size, and cuts out a centred square
 * (profile) or 16:9 band (cover) to show. Done stores the crop as new Parse files on the current
 * user and saves in the background; Up finishes with no result. If the picture can't be read,
 * onCreate shows a message and finishes before bmp is set.
 */
package io.pid.android.Pidio.app.ProfileEditGroup;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.library.LibFunction;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture in the intent data (centre crop: square for extra "request" "profile", 16:9
 * for "cover"), shows it, and on Done saves it on the current user; RESULT_OK once saved.
 */
public class CropPicture extends AppCompatActivity {

    /**
     * Pictures are decoded at most about this many pixels on their longer side.
     */
    private static final int MAX_SIZE = 1280;

    /**
     * The cropped bitmap that is shown and later uploaded; set only in onCreate.
     */
    private Bitmap bmp;
    private boolean isProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_picture);

        // Any other or missing extra gives the 16:9 cover crop.
        isProfile = "profile".equals(getIntent().getStringExtra("request"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isProfile ? "Profile Picture" : "Background Picture");

        Bitmap source = load(getIntent().getData());
        if (source == null) {
            Toast.makeText(this, "Cannot open this picture", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bmp = crop(source);
        ((ImageView) findViewById(R.id.img_crop)).setImageBitmap(bmp);
    }

    private Bitmap load(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass: with inJustDecodeBounds the decode returns no bitmap and only fills
            // outWidth and outHeight.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Doubles the sample size while the longer side is still over MAX_SIZE; e.g. 4000 px:
            // 4000/1 and 4000/2 are too big, 4000/4 = 1000, so inSampleSize is 4 and the bitmap is
            // about 1000 px.
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it can't decode, which onCreate treats the same
            // as an unreadable URI.
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | SecurityException e) {
            // A URI that can't be opened, or that this app may not read, also gives null.
            return null;
        }
    }

    private Bitmap crop(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int cw, ch;
        if (isProfile) {
            // Square of the shorter side; e.g. 1000x750 gives 750x750 at x 125, y 0.
            cw = ch = Math.min(w, h);
        } else {
            cw = w;
            // Full width with 9/16 of it as height, by integer division; e.g. 1000x750 gives
            // 1000x562, placed at y (750-562)/2 = 94.
            ch = w * 9 / 16;
            // A picture wider than 16:9 is too short for that band, so its height is kept and the
            // width cut; e.g. 1000x500 gives 888x500 at x 56.
            if (ch > h) {
                ch = h;
                cw = h * 16 / 9;
            }
        }
        // Each offset is half the trimmed amount on its axis, which centres the crop.
        return Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_done:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void save() {
        final ParseUser user = ParseUser.getCurrentUser();
        if (isProfile) {
            // A profile picture gets two files from the same crop (the second through the overload
            // taking 150); a cover gets one.
            user.put("profilePictureMedium", new ParseFile("profile.jpg", LibFunction.getBytesFromBitmap(bmp)));
            user.put("profilePictureSmall", new ParseFile("profile_small.jpg", LibFunction.getBytesFromBitmap(bmp, 150)));
        } else {
            user.put("backgroundPicture", new ParseFile("cover.jpg", LibFunction.getBytesFromBitmap(bmp)));
        }

        // Stays up until the save callback runs, on success or failure.
        final ProgressDialog prog = ProgressDialog.show(this, "", getResources().getString(R.string.dg_please_wait), false);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                prog.dismiss();
                if (e == null) {
                    // RESULT_OK is set only after the save succeeded, so the caller knows the new
                    // picture is stored.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // The unsaved files must not stay on the cached current user.
                    user.revert();
                    // The activity stays open with bmp intact, so Done can be tapped again; the
                    // files are put again on the reverted user.
                    LibFunction.showMessage(e, CropPicture.this);
                }
            }
        });
    }
}
