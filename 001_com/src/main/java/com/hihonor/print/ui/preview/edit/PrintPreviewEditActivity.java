/*
 * Hosts the image edit step before printing: it picks an edit fragment from the flag_fragment
 * extra, places it in print_edit_content, and moves on when the toolbar printer icon is tapped.
 * The image URI comes from the choose_uri extra; it is checked with a bounds-only decode and
 * cached, and the fragments read it through getCurrentUri. An unknown flag or an unusable URI
 * finishes the activity before any fragment is added. On the icon tap, the fragment builds the
 * next intent, the printer from choose_printer is added to it, and this activity finishes.
 */
package com.hihonor.print.ui.preview.edit;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hihonor.print.HnPrinterInfo;
import com.hihonor.print.service.R;
import com.hihonor.print.ui.PrintBaseActivity;
import com.hihonor.print.ui.preview.PrintPreviewBaseFragment;
import com.hihonor.print.util.HnLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * PrintPreviewEditActivity in charge of editing phase about printing.
 */
public class PrintPreviewEditActivity extends PrintBaseActivity {
    private static final String TAG = "PrintPreviewEditActivity";

    /**
     * Used by initCurrentFragment to find an edit fragment that is already attached.
     */
    private static final String TAG_ADD_FRAGMENT = "PrintEditFragment";

    private static final int UNKNOWN_SIZE = -1;

    private static final int UNKNOWN_TYPE = -1;

    private static final int REQUEST_CODE_PERMISSION_STORAGE = 100;

    public static final int SHOW_CUSTOM_EDIT_FRAGMENT = 0;

    public static final int SHOW_LARGE_IMAGE_EDIT_FRAGMENT = 1;

    private PrintEditBaseFragment mCurrentFragment;

    private HnPrinterInfo mHnPrinterInfo;

    private Dialog alertDialogForStoragePermission = null;

    private boolean isInit = false;

    /**
     * Cached result of getUriFromIntent; it stays null until a check succeeds.
     */
    private Uri mUri;

    /**
     * Returns the URI only when a bounds-only decode finds an image type. An unknown type shows a
     * toast and returns null, and a missing file returns null. An IOException from reading or
     * closing is only logged, and the URI is still returned.
     */
    @Nullable
    private Uri getUriFromIntent(Intent intent) {
        Uri uri = intent.getParcelableExtra("choose_uri");
        BitmapFactory.Options baseOptions = null;
        baseOptions = new BitmapFactory.Options();
        baseOptions.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, baseOptions);
            if (baseOptions.outMimeType == null) {
                Toast.makeText(this, R.string.error_unsupport_file, Toast.LENGTH_LONG).show();
                return null;
            }
        }  catch (FileNotFoundException e) {
            HnLog.e(TAG, "getUriFromIntent, FileNotFoundException");
            return null;
        } catch (IOException e) {
            HnLog.e(TAG, "getUriFromIntent, IOException");
        }
        return uri;
    }

    /**
     * An attached fragment with the tag is reused, so no second one is created. Otherwise the flag
     * picks the large-image or the custom fragment and its title; any other flag leaves
     * mCurrentFragment unchanged.
     */
    private void initCurrentFragment(int flagFragment) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ADD_FRAGMENT);
        if (fragment != null && fragment instanceof PrintPreviewBaseFragment) {
            mCurrentFragment = (PrintEditBaseFragment) fragment;
            return;
        }
        switch (flagFragment) {
            case SHOW_LARGE_IMAGE_EDIT_FRAGMENT:
                mCurrentFragment = new PrintLargeImageEditFragment();
                setTitle(R.string.print_edit_large_image_tittle);
                break;
            case SHOW_CUSTOM_EDIT_FRAGMENT:
                mCurrentFragment = new PrintCustomImageEditFragment();
                setTitle(R.string.printer_edit_picture_tittle);
                break;
            default:
                break;
        }
    }

    /**
     * The URI is checked before the fragment is created, because the edit fragments read it
     * through getCurrentUri when they start.
     */
    private void initView() {
        Intent intent = getIntent();
        mHnPrinterInfo = intent.getParcelableExtra("choose_printer");
        int flagFragment = intent.getIntExtra("flag_fragment", UNKNOWN_TYPE);
        if (flagFragment == UNKNOWN_TYPE) {
            finish();
            return;
        }
        mUri = getCurrentUri();
        if (mUri == null) {
            finish();
            return;
        }

        initCurrentFragment(flagFragment);
        replaceFragment();
        Drawable drawable = ContextCompat
            .getDrawable(getApplicationContext(),
                com.hihonor.uikit.hniconpublicdevice.R.drawable.icsvg_public_printer_bold);
        mHwToolbar.setEndIcon(true, drawable, this::onPrinterIconClick);
    }

    private void onPrinterIconClick(View view) {
        requestPrintStart();
    }

    private void replaceFragment() {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.print_edit_content, mCurrentFragment, TAG_ADD_FRAGMENT);
        beginTransaction.commit();
    }

    private void requestPrintStart() {
        startToPrintPreviewActivity();
    }

    /**
     * The edit activity finishes even when the fragment returns no intent.
     */
    private void startToPrintPreviewActivity() {
        Intent intent = mCurrentFragment.getTargetIntent();
        if (intent != null) {
            intent.putExtra("choose_printer", mHnPrinterInfo);
            startActivity(intent);
        }
        finish();
    }

    private Drawable zoomImage(int src, int newWidth, int newHeight) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), src);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        return new BitmapDrawable(getResources(), scaledBitmap);
    }

    /**
     * Checks the intent URI lazily. A null result is not cached, so each later call repeats the
     * check and its toast.
     */
    public Uri getCurrentUri() {
        if (mUri != null) {
            return mUri;
        } else {
            mUri = getUriFromIntent(getIntent());
            return mUri;
        }
    }

    public HnPrinterInfo getHnPrinterInfo() {
        return mHnPrinterInfo;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_print_hw);
        setTitle("");
        initView();
        // Set after initView so that onResume doesn't run it a second time.
        isInit = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isInit) {
            initView();
        }
    }

    /**
     * Static entry point for the click helpers: the toolbar's printer icon.
     */
    public static void onEndIconClick(PrintPreviewEditActivity activity, View view) {
        activity.onPrinterIconClick(view);
    }
}
