/*
 * Turns a picked picture into a bounded, upright bitmap, lets the player frame it in a dialog with
 * live previews, and declares the native calls that convert and submit the 16x11 mark. `open`
 * posts a `UiAction` to the UI thread, `pick` starts a picker for `REQUEST`, and `onPicked` hands
 * the returned URI to a `DispatchTask` on a new thread. `showCrop` builds the dialog around a
 * `ClubMarkView`, whose change callback schedules a delayed `BackgroundTask` to refresh the two
 * preview images. The three buttons get their own listener objects; `markDrawable` turns a
 * 176-pixel array into an unfiltered drawable.
 */
package com.dorvania.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

/**
 * Guild badge editor: pick an image, frame it in the crop dialog and hand
 * the 16x11 mark to the native side.
 */
public final class RanClubMark {
    private static final String TAG = "dorvania";
    /**
     * Request code that `pick` passes to `startActivityForResult` for both picker intents, so the
     * result for this code is the one whose URI `onPicked` reads.
     */
    static final int REQUEST = 21153;

    /**
     * Longest side, in pixels, of any bitmap that `decode` returns.
     */
    private static final int MAX_SIDE = 1280; // downscale above, keeps the decode light

    private RanClubMark() {}

    /** Decode + downscale the picked image (never full-size: keeps the decode light). */
    public static Bitmap decode(Context ctx, Uri uri) {
        // The URI is opened three times in turn: once for the bounds, once for the sampled decode
        // and once for EXIF. Each pass needs a fresh stream because the one before was read to its
        // end.
        try {
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.decodeStream(in, null, bounds);
            if (in != null) in.close();
            // A stream that is not a decodable image leaves the bounds unset, so `decode` returns
            // `null` instead of a bitmap.
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
            // The sample doubles while halving again still leaves the longest side at least
            // `MAX_SIDE`. A 4000 px side gives 2000 at sample 2, then stops because 1000 < 1280. A
            // 2000 px side stays at sample 1.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = ctx.getContentResolver().openInputStream(uri);
            // A sampled decode can still exceed `MAX_SIDE`, as in the 2000 px case above; the
            // `fit` scale below brings it down.
            Bitmap src = android.graphics.BitmapFactory.decodeStream(in, null, opts);
            if (in != null) in.close();
            if (src == null) return null;
            // Apply the EXIF orientation (rotation and mirroring).
            int turn = 0;
            boolean mirror = false;
            try {
                in = ctx.getContentResolver().openInputStream(uri);
                // EXIF is read from its own stream; any failure here keeps `turn` at 0 and
                // `mirror` false, so the bitmap is used as decoded.
                android.media.ExifInterface exif = new android.media.ExifInterface(in);
                int o = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                        android.media.ExifInterface.ORIENTATION_NORMAL);
                if (in != null) in.close();
                switch (o) { // mirror first, then turn
                    case android.media.ExifInterface.ORIENTATION_ROTATE_90: turn = 90; break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_180: turn = 180; break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_270: turn = 270; break;
                    case android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL: mirror = true; break;
                    // A vertical flip equals a horizontal mirror followed by a 180 degree turn, so
                    // it is expressed with the same two steps as the other flipped cases.
                    case android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL: turn = 180; mirror = true; break;
                    case android.media.ExifInterface.ORIENTATION_TRANSPOSE: turn = 270; mirror = true; break;
                    case android.media.ExifInterface.ORIENTATION_TRANSVERSE: turn = 90; mirror = true; break;
                }
            } catch (Throwable ignored) { /* unreadable EXIF: leave as decoded */ }
            // The scale is capped at 1, so small pictures are never enlarged. A 2000x1500 decode
            // gives 1280/2000 = 0.64; a 1000 px picture gives 1.
            float fit = Math.min(1f, (float) MAX_SIDE / Math.max(src.getWidth(), src.getHeight()));
            // With no turn, no mirror and no downscale, the decoded bitmap is returned without a
            // second allocation.
            if (turn != 0 || mirror || fit < 1f) {
                Matrix m = new Matrix();
                // `post` calls append to the matrix, so the mirror is applied before the rotation,
                // and the scale is applied last.
                if (mirror) m.postScale(-1f, 1f);
                if (turn != 0) m.postRotate(turn);
                if (fit < 1f) m.postScale(fit, fit);
                Bitmap fixed = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
                // The old bitmap is recycled only when `createBitmap` actually returned a new one,
                // so the returned bitmap is never recycled.
                if (fixed != src) src.recycle();
                src = fixed;
            }
            return src;
        } catch (Throwable t) {
            Log.w(TAG, "[clubmark] decode failed", t);
            return null;
        }
    }

    /** Opens the badge editor on the UI thread. */
    public static void open(Activity host) {
        // A `null` host is ignored, so callers may pass an activity that is not yet available.
        if (host == null) return;
        host.runOnUiThread(new UiAction(3, host));
    }

    static void pick(Activity host) {
        // A finishing activity cannot host the picker result, so nothing is started.
        if (host.isFinishing()) return;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // On API 33 and later the system photo picker is tried first. If no activity handles
            // it, the code falls through to the generic `GET_CONTENT` intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                pick.setType("image/*");
                try { host.startActivityForResult(pick, REQUEST); return; }
                catch (android.content.ActivityNotFoundException ignored) { /* fall through */ }
            }
            host.startActivityForResult(i, REQUEST);
        } catch (Throwable t) {
            Log.w(TAG, "[clubmark] no picker", t);
            Toast.makeText(host, ClientUtils.translate("Could not open that picture."), Toast.LENGTH_LONG).show();
        }
    }

    public static void onPicked(Activity host, int result, Intent data) {
        // A cancelled picker, or a result without data or URI, ends here with no effect.
        Uri u = (result == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (u == null) return;
        new Thread(new app.billing.DispatchTask(host, u, 14, false), "ran-clubmark-decode").start(); // decode off-thread
    }

    static BitmapDrawable markDrawable(Context ctx, int[] px) {
        // `createBitmap` reads `MARK_W * MARK_H` = 176 values row by row, 16 per row, so `px` must
        // hold at least 176 colours.
        Bitmap b = Bitmap.createBitmap(px, MARK_W, MARK_H, Bitmap.Config.ARGB_8888);
        BitmapDrawable d = new BitmapDrawable(ctx.getResources(), b);
        // With filtering and anti-aliasing off, the enlarged `FIT_XY` previews show each mark
        // pixel as a hard-edged block.
        d.setFilterBitmap(false); d.setAntiAlias(false);
        return d;
    }

    private static TextView text(Context c, String s, float sp, boolean bold) {
        TextView t = new TextView(c); t.setText(s); t.setTextSize(sp);
        // Bold text is white for titles; plain text is light grey.
        t.setTextColor(bold ? 0xFFFFFFFF : 0xFFC7C7C7);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return t;
    }

    private static Button button(Context c, String label, boolean primary) {
        Button b = new Button(c); b.setText(label); b.setAllCaps(false); b.setTextSize(14);
        b.setTextColor(primary ? 0xFFFFFFFF : 0xFFD9D9D9);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(c, 8));
        // The primary button is filled blue; the others have a transparent fill and show only
        // their text.
        bg.setColor(primary ? 0xFF3373F2 : 0x00000000);
        b.setBackground(bg);
        // Clearing both minimum heights lets the 8 dp vertical padding alone set the button
        // height.
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(0, dp(c, 8), 0, dp(c, 8));
        if (primary) b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        return b;
    }

    /**
     * Converts dp to whole pixels by rounding, for example 8 dp at density 2.75 gives 22 px.
     */
    private static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    // ----- native -------------------------------------------------------

    /** Converts a w x h ARGB image into the 176-pixel (16x11) mark. */
    static native boolean nativeConvert(int[] argb, int w, int h, int[] out176);

    /** Submits the 16x11 mark. */
    static native void nativeSubmit(int[] playbackArgb176);

    /**
     * 16 x 11 = 176, the length of the native output array.
     */
    private static final int MARK_N = 176, MARK_W = 16, MARK_H = 11;

    /**
     * Crop dialog: frame the picture in the crop view, with live previews of
     * the mark and of its in-game size.
     */
    public static void showCrop(final Activity host, final Bitmap src) {
        // Builds views and shows a dialog, so it must run on the UI thread. The crop view sits in
        // a 320x220 dp column on the left, and the previews and buttons sit in a 190 dp wide
        // column on the right.
        final Dialog dlg = new Dialog(host);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int pad = dp(host, 14);
        row.setPadding(pad, pad, pad, dp(host, 12));
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(dp(host, 14)); box.setColor(0xFF1C1F29);
        row.setBackground(box);

        final ClubMarkView view = new ClubMarkView(host, src);
        LinearLayout cropCol = new LinearLayout(host);
        cropCol.setOrientation(LinearLayout.VERTICAL);
        cropCol.addView(view, new LinearLayout.LayoutParams(dp(host, 320), dp(host, 220)));
        TextView how = text(host, ClientUtils.translate("Drag and pinch to frame your badge."), 11, false);
        how.setGravity(Gravity.CENTER_HORIZONTAL); how.setPadding(0, dp(host, 5), 0, 0);
        cropCol.addView(how, new LinearLayout.LayoutParams(dp(host, 320), LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(cropCol);

        LinearLayout side = new LinearLayout(host);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setPadding(dp(host, 14), 0, 0, 0);
        side.addView(text(host, ClientUtils.translate("Guild Badge"), 17, true));
        LinearLayout res = new LinearLayout(host);
        res.setOrientation(LinearLayout.HORIZONTAL);
        res.setGravity(Gravity.BOTTOM);
        res.setPadding(0, dp(host, 8), 0, dp(host, 8));
        final ImageView thumb = new ImageView(host);
        thumb.setScaleType(ImageView.ScaleType.FIT_XY);
        res.addView(thumb, new LinearLayout.LayoutParams(dp(host, 112), dp(host, 77))); // the 16x11 mark, enlarged
        LinearLayout igCol = new LinearLayout(host);
        igCol.setOrientation(LinearLayout.VERTICAL);
        igCol.setPadding(dp(host, 12), 0, 0, 0);
        igCol.addView(text(host, ClientUtils.translate("In game"), 10, false));
        final ImageView ig = new ImageView(host);
        ig.setScaleType(ImageView.ScaleType.FIT_XY);
        // 32x22 dp is the mark at twice its pixel size.
        igCol.addView(ig, new LinearLayout.LayoutParams(dp(host, 32), dp(host, 22)));
        res.addView(igCol);
        side.addView(res);
        side.addView(text(host, ClientUtils.translate("Badges are only 16 x 11 pixels. Simple shapes and strong colours work best."), 11, false),
                new LinearLayout.LayoutParams(dp(host, 190), LinearLayout.LayoutParams.WRAP_CONTENT));
        Button use = button(host, ClientUtils.translate("Use this badge"), true);
        LinearLayout.LayoutParams ub = new LinearLayout.LayoutParams(dp(host, 190), LinearLayout.LayoutParams.WRAP_CONTENT);
        ub.topMargin = dp(host, 10);
        side.addView(use, ub);
        Button again = button(host, ClientUtils.translate("Choose another"), false);
        side.addView(again, new LinearLayout.LayoutParams(dp(host, 190), LinearLayout.LayoutParams.WRAP_CONTENT));
        Button cancel = button(host, ClientUtils.translate("Cancel"), false);
        side.addView(cancel, new LinearLayout.LayoutParams(dp(host, 190), LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(side);

        final Handler ui = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous callback change the flag; the same array is
        // passed to each `BackgroundTask`.
        final boolean[] pending = { false };
        view.onChange = new Runnable() { // coalesce bursts of changes into one refresh
            public void run() {
                // While a refresh is queued, further changes are dropped, so a drag produces at
                // most one scheduled refresh at a time.
                if (pending[0]) return;
                pending[0] = true;
                // The refresh runs 42 ms after the first change of a burst.
                ui.postDelayed(new BackgroundTask(pending, view, thumb, host, ig), 42);
            }
        };

        use.setOnClickListener(new ClubMarkClickListener(view, dlg));
        again.setOnClickListener(new ClubMarkClickListener(dlg, host));
        cancel.setOnClickListener(new ActionClickListener(1, dlg));

        dlg.setContentView(row);
        // Taps outside the dialog do not dismiss it, so it closes only through its buttons.
        dlg.setCanceledOnTouchOutside(false);
        Window win = dlg.getWindow();
        if (win != null) {
            // A transparent window background lets the rounded dark box be the only visible frame.
            win.setBackgroundDrawable(new ColorDrawable(0x00000000));
            win.setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            win.setGravity(Gravity.CENTER);
        }
        dlg.show();
    }
}
