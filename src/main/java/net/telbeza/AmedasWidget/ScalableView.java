/*
 * Shows a map image through its own Matrix and lets the user pan with one finger, pinch with two,
 * double-tap to zoom and fling with decaying inertia. onTouch changes the matrix. onDraw then
 * clamps its translation to the view edges, honouring the tile edges reported by amedasApp or
 * amedasImageSv, and updates the eight direction arrows and the status text. It then draws
 * location crosshairs, area outlines and link areas over the image. In tile mode,
 * repairTileZoomAndPos turns the current scale and offset into a tile X/Y/zoom and asks amedasApp
 * to load it, and moveTile realigns the matrix once the new tile arrives. A paired view can mirror
 * this matrix, and when bCheckLock is set, preference access is wrapped in lock broadcasts.
 */
package net.telbeza.AmedasWidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScalableView extends ImageView implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    static String TAG = "AmedasWidget_sv";
    /**
     * Read from the "debug_mode" preference in the constructor; every MyLog call in this class is
     * gated by it.
     */
    boolean bLogMode = false;

    /**
     * Held weakly, so it may be cleared; every use checks both the reference and get() for null
     * before invalidating the container after a matrix change.
     */
    WeakReference<View> parent = null;

    /**
     * Must be set through setContext before any preference getter or setter runs or the link
     * dialog opens, because those dereference ctx.get() with no null check.
     */
    WeakReference<Context> ctx;

    /**
     * Set in the constructor to (widthPixels + heightPixels) / 1200, since 768 * 1.5625 is 1200; a
     * 1080x1920 screen gives 3000 / 1200 = 2.5, and repairTileZoomAndPos multiplies its tile zoom
     * thresholds by it.
     */
    float fDipAndSize = 1.0f;
    /**
     * Display density from DisplayMetrics. On API levels below N, image coordinates are divided or
     * multiplied by it throughout, while API N and above use them as they are.
     */
    float fDip;
    /**
     * Serves as the double-tap zoom factor and, times fDipAndSize, as the matrix scale above which
     * repairTileZoomAndPos steps the tile zoom up by 2.
     */
    private static final float TILE_ZOOMIN_SCALE = 3.5f;
    /**
     * Times fDipAndSize, the matrix scale below which repairTileZoomAndPos steps the tile zoom
     * down by 2.
     */
    private static final float TILE_ZOOMOUT_SCALE = 0.8f;
    /**
     * Minimum distance in pixels between two fingers for a pinch to switch into ZOOM or to apply a
     * pinch step.
     */
    private static final float MIN_LENGTH = 30f;
    /**
     * Area outlines are drawn only when the matrix scale exceeds AREA_SCALE * fDip * width_rate.
     */
    private static final float AREA_SCALE = 1.5f;

    /**
     * Link areas are drawn, and taps resolve to links, only above LINK_AREA_SCALE * fDip *
     * width_rate.
     */
    private static final float LINK_AREA_SCALE = 1.5f;

    /**
     * filter caps the resulting scale at MAX_SCALE * fDip * width_rate when the edge code allows
     * it.
     */
    private static final float MAX_SCALE = 5.5f;
    /**
     * Margin below min_scale, times fDip, under which the arrows are suppressed and a shrunken
     * area view offers the return to area 0.
     */
    private static final float BACK_SCALE = 0.15f;

    /**
     * Touch modes held in mode; DOUBLETAP is set from onDoubleTap and consumed by the next
     * ACTION_UP.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DOUBLETAP = 3;
    /**
     * Hidden while a finger is down and shown again on release, but only when bIsUseGoogleMap is
     * set.
     */
    ImageButton buttonMap;
    /**
     * Scale at which the whole image just fits the view, taken from the smaller of the width and
     * height ratios in UpdateImageSize; filter's lower clamp uses it.
     */
    private float min_scale = 1;
    /**
     * Serves two roles: UpdateImageSize uses it as the starting scale (set by setPosScale, or by
     * UpdateImageSize itself when fitting), and the zoom paths store each per-step factor here
     * before passing it to postScale.
     */
    private float scale;
    /**
     * Scratch buffer shared by nearly every method; each one refills it with getValues before
     * reading, and filter overwrites it with the values of whatever matrix it is given.
     */
    private float[] values = new float[9];
    /**
     * Working image transform; onDraw clamps it and applies it with setImageMatrix, and pairView
     * reads it directly.
     */
    private Matrix matrix = new Matrix();


    /**
     * Receives every touch event at the end of onTouch; only its double-tap and single-tap
     * callbacks do anything here.
     */
    GestureDetector gestureDetector;
    /**
     * Last matrix mirrored to pairView, so the pair is invalidated only when the transform
     * actually changed.
     */
    private Matrix matrixPrev = new Matrix();
    /**
     * Snapshot from setInitMatrix; UpdateImageSize restores it once in place of the fitted matrix,
     * and getSViewMatrix returns it while bUseInitMatrix is set.
     */
    private Matrix matrixInit = null;
    private PointF pointPrev = new PointF();

    /**
     * Finger distance at the previous pinch step; each step scales by the change from this value.
     */
    private float lengthPrev = 0;

    /**
     * Pinch midpoint, kept after the fingers lift so that repairZoom and the inertia tick can
     * scale about the same pivot.
     */
    private PointF middle = new PointF();
    private int mode = NONE;

    /**
     * Finger distance when the second finger went down; fLastLength / initLength is the overall
     * pinch ratio given to filter.
     */
    private float initLength = 1F;
    /**
     * Move deltas of the last three drag events, shifted on each ACTION_MOVE and averaged on
     * release to set the fling speed.
     */
    private float fSpeedX = 0F;
    private float fSpeedY = 0F;
    private float fSpeedXPrev1 = 0F;
    private float fSpeedYPrev1 = 0F;
    private float fSpeedXPrev2 = 0F;
    private float fSpeedYPrev2 = 0F;
    /**
     * Fling velocity in pixels per tick; each 15 ms tick scales it by 0.7 and stops it once both
     * components are within ±1.
     */
    private float fSpeedAveX = 0F;
    private float fSpeedAveY = 0F;
    /**
     * Offset in image units set by setPosScale; UpdateImageSize puts image point (-fPosX, -fPosY)
     * at the view centre, and getPos returns the matching values.
     */
    private float fPosX = 0f;
    private float fPosY =0f;
    private float fPosXPrev =0f;
    private float fPosYPrev =0f;
    /**
     * Bound to the main looper so the Timer's background ticks can post matrix changes and
     * invalidation onto the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    int iFitMode = 0;

    /**
     * When true, the view size is read from getWidth and getHeight, and UpdateImageSize resets
     * scale to min_scale; when false, the sizes from SetViewSize and the scale from setPosScale
     * are kept.
     */
    boolean bIsFitView = true;
    /**
     * When set, UpdateImageSize copies the fitted matrix into matrixInit instead of restoring from
     * it.
     */
    boolean bIsFirstTime = false;

    /**
     * Points in image coordinates drawn as crosshairs; a point at exactly (0, 0) is skipped.
     */
    ArrayList<PointF> pfLocationList = new ArrayList<PointF>();
    boolean bIsDrawLocation = false;

    boolean bUseInitMatrix = false;

    String sAdType = null;
    String sServerRate = null;
    /**
     * One-shot request for onDraw to clamp the translation to the view; onDraw clears it. Release,
     * inertia ticks, UpdateImageSize and setResizeImage set it.
     */
    boolean bIsUpMove = false;
    /**
     * Marks that a pinch took place, so that release runs repairZoom; repairZoom and the inertia
     * tick clear it.
     */
    boolean bIsZooming = false;
    float fLastLength = 0;
    float fLastLengthDiff = 0;

    /**
     * Arrows, crosshairs and overlays are computed only while this bar exists and is not VISIBLE,
     * so nothing is drawn over the image during a load.
     */
    private ProgressBar mProgressBar = null;

    /**
     * -1 means no arrow; 0 to 7 run clockwise from up (U, RU, R, RD, D, LD, L, LU). The previous
     * value lets onDraw swap drawables only when the choice changes.
     */
    private int iDrawArrow = -1;
    private int iDrawArrowPrev = -1;
    /**
     * The two data sources: for tile edge and tile mode queries, amedasApp is checked first and
     * amedasImageSv is used only when it is null.
     */
    AmedasAppActivity amedasApp = null;
    AmedasImage amedasImageSv = null;

    /**
     * iSelectArea is reset on every ACTION_DOWN and passed to drawArea; iSelectLink comes from a
     * tap and goes back to -1 on Cancel.
     */
    int iSelectArea = -1;
    int iSelectLink = -1;

    /**
     * A sub view skips all clamping and overlays in onDraw and just draws with its matrix, which
     * the main view sets through updatePairView.
     */
    boolean bIsSubView = false;
    ScalableView pairView = null;
    ScalableView mainView = null;
    Paint paintLine = null;
    /**
     * Used when this view is the pair of another: the main view pre-scales its copied matrix by
     * these about this view's image centre.
     */
    float fScaleXMap = 1f;
    float fScaleYMap = 1f;

    boolean bIsUseGoogleMap = false;

    /**
     * When set, onTouch consumes every event without moving or zooming.
     */
    boolean bIsFixMode = false;

    /**
     * Set by the constructor for a fixed list of Build.DEVICE values; when true, each preference
     * read or write is preceded by a lock broadcast of true and followed by one of false.
     */
    boolean bCheckLock = false;

    boolean bTileMode = false;

    float fTilePosX = 0;
    float fPosTileY = 0;
    /**
     * Set true after a tile load is requested; while true, the touch paths skip
     * repairTileZoomAndPos and repairZoom takes its edge code from iPrevTileZoom.
     */
    boolean bIsLoading = false;
    boolean bResetPos = false;

    int iPrevTileZoom = 2;

    /**
     * Image type, area and tile position used for the amedasImageSv queries; setImageTypeAreaTile
     * sets them.
     */
    int iImageType = 0;
    int iImageArea = 0;
    int iTileX = 0;
    int iTileY = 0;
    int iTileZoom = 2;

    /**
     * Ratio of view width to the drawable's intrinsic width, recomputed before each use; it scales
     * the max-zoom, area and link thresholds.
     */
    float width_rate = 1.2f;

    /**
     * The eight direction arrows; onDraw and onTouch test only ivArrowU for null before using all
     * eight, so they must be set together.
     */
    ImageView ivArrowU = null;
    ImageView ivArrowRU = null;
    ImageView ivArrowR = null;
    ImageView ivArrowRD = null;
    ImageView ivArrowD = null;
    ImageView ivArrowLD = null;
    ImageView ivArrowL = null;
    ImageView ivArrowLU = null;

    /**
     * Intrinsic size of the drawable; a zero width makes onDraw call UpdateImageSize first.
     */
    private int iImageWidth = 0;
    private int iImageHeight = 0;

    private int iViewWidth = 0;
    private int iViewHeight = 0;
    /**
     * Weak handle used by the inertia tick to invalidate this view.
     */
    WeakReference<ImageView> thisView = new WeakReference<ImageView>(this);

    /**
     * Only takes effect while bIsFitView is false; otherwise onDraw and UpdateImageSize overwrite
     * these with getWidth and getHeight.
     */
    public void SetViewSize(int iWidth, int iHeight) {
        iViewWidth = iWidth;
        iViewHeight = iHeight;
    }

    public void SetFitMode(int iMode) {
        iFitMode = iMode;
    }
    public void SetIsFitView(boolean b)
    {
        bIsFitView = b;
    }
    public void SetFirstTime(boolean b)
    {
        bIsFirstTime = b;
    }
    public void setParentView(View parentView) {
        parent = new WeakReference<View>(parentView);
    }
    public void setContext(Context context) {
        ctx = new WeakReference<Context>(context);
    }
    /**
     * Caches the value and persists it under "ad_type" with apply, which writes asynchronously; a
     * null input leaves the stored value as it was. With bCheckLock, the write is bracketed by
     * lock broadcasts.
     */
    public void setAdType(String sInput) {
        sAdType = sInput;

        if (bCheckLock) {
            sendLockIntent(true, ctx.get());
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx.get()).edit();
        if (sAdType != null) editor.putString("ad_type", sAdType);
        editor.apply();

        if (bCheckLock) {
            sendLockIntent(false, ctx.get());
        }
    }

    /**
     * Same pattern as setAdType, for the "server_rate" key.
     */
    public void setServerRate(String sInput) {
        sServerRate = sInput;

        if (bCheckLock) {
            sendLockIntent(true, ctx.get());
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx.get()).edit();
        if (sServerRate != null) editor.putString("server_rate", sServerRate);
        editor.apply();

        if (bCheckLock) {
            sendLockIntent(false, ctx.get());
        }

    }
    /**
     * Rereads the stored value on every call and overwrites the cached field, returning "" when
     * nothing is stored.
     */
    public String getAdType() {
        if (bCheckLock) {
            sendLockIntent(true, ctx.get());
        }

        sAdType = PreferenceManager.getDefaultSharedPreferences(ctx.get()).getString("ad_type", "");

        if (bCheckLock) {
            sendLockIntent(false, ctx.get());
        }

        return sAdType;
    }

    /**
     * Rereads "server_rate"; when nothing is stored, the fixed default string is returned.
     */
    public String getServerRate() {
        if (bCheckLock) {
            sendLockIntent(true, ctx.get());
        }


        sServerRate = PreferenceManager.getDefaultSharedPreferences(ctx.get()).getString("server_rate", "5,20,20,55");

        if (bCheckLock) {
            sendLockIntent(false, ctx.get());
        }

        return sServerRate;

    }
    /**
     * Records the current iTileZoom as iPrevTileZoom, which repairZoom uses while a load is
     * pending.
     */
    public void setAmedasApp(final AmedasAppActivity amedasAppActivity) {
        amedasApp = amedasAppActivity;

        iPrevTileZoom = iTileZoom;

    }

    public void setAmedasImage(final AmedasImage amedasImage) {
        amedasImageSv = amedasImage;
    }

    public void setImageTypeAreaTile(int iType, int iArea, int iX, int iY, int iZoom)
    {
        iImageType = iType;
        iImageArea = iArea;
        iTileX = iX;
        iTileY = iY;
        iTileZoom = iZoom;
    }

    public void setIsUseGoogleMap(boolean b) {
        bIsUseGoogleMap = b;
    }

    public boolean GetIsUseGoogleMap() {
        return bIsUseGoogleMap;
    }

    public void setButtonMap(ImageButton button) {
        buttonMap = button;
    }
    /**
     * Keeps the caller's list itself rather than a copy, so the caller's later changes to it
     * appear on the next draw.
     */
    public void setLocation(ArrayList<android.graphics.PointF> pfLocationListInput, boolean bIsDrawInput) {
        pfLocationList = pfLocationListInput;
        bIsDrawLocation = bIsDrawInput;
    }
    public void setArrows(ImageView ivU, ImageView ivRU, ImageView ivR, ImageView ivRD, ImageView ivD, ImageView ivLD, ImageView ivL, ImageView ivLU) {
        ivArrowU = ivU;
        ivArrowRU = ivRU;
        ivArrowR = ivR;
        ivArrowRD = ivRD;
        ivArrowD = ivD;
        ivArrowLD = ivLD;
        ivArrowL = ivL;
        ivArrowLU = ivLU;

    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    /**
     * Setting true makes the next onDraw clamp the translation to the view.
     */
    public void setResizeImage(boolean bResize) {
        bIsUpMove = bResize;
    }

    void setIsSubView(boolean b) {
        bIsSubView = b;
    }
    void setPairView(ScalableView view) {
        pairView = view;
    }
    void setMainView(ScalableView view) {
        mainView = view;
    }
    void setScaleMap(float fScaleX, float fScaleY) {
        fScaleXMap = fScaleX;
        fScaleYMap = fScaleY;
    }
    void setIsFixMode(boolean b) {
        bIsFixMode = b;
    }

    public int getTouchMode() {
        return mode;
    }

    /**
     * Realigns the matrix after the displayed tile has changed, so the same map spot stays under
     * the screen. Offsets from the current translation are turned into image units; a step of 256
     * units times 4 gives quarter-tile steps, and one tile step moves the image by a quarter of
     * its scaled size.
     */
    public void moveTile(int iTileX, int iTileY, int iZoom, int iTileXPrev, int iTileYPrev, int iZoomPrev) {
        //現在のタイル位置(中央の座標）を取得
        matrix.getValues(values);
        // Image-space offset of the view origin: negated translation divided by scale, times fDip.
        // Both axes divide by the X scale.
        float offsetX = -values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X] * fDip;
        float offsetY = -values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_X] * fDip;
        int iZoomDiff;
        int iTileDiffX;
        int iTileDiffY;
        int iTileXPos0;
        int iTileYPos0;
        //ピンチアウトで縮小表示するケースのタイル位置
        if (iZoom < iZoomPrev) {
            // On zoom out, four tiles become one; integer division truncates, so tile 5 maps to 1.
            iTileXPos0 = iTileXPrev / 4;
            iTileYPos0 = iTileYPrev / 4;
        } else if (iZoomPrev < iZoom) {
            //ピンチインで拡大表示するケースのタイル位置
            iTileYPos0 = iTileYPrev * 4 + (int) ((offsetY / 256) * 4);
            // On zoom in, the previous tile is multiplied by 4 and the quarter-tile position of
            // the view origin is added to predict the new tile.
            iTileXPos0 = iTileXPrev * 4 + (int) ((offsetX / 256) * 4);
        } else {
            //　その他
            iTileXPos0 = iTileX;
            iTileYPos0 = iTileY;
        }

        iTileDiffX = iTileX - iTileXPrev;
        iTileDiffY = iTileY - iTileYPrev;
        iZoomDiff = iZoom - iZoomPrev;

        if (getDrawable() != null) {
            iImageWidth = ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
            iImageHeight = ((BitmapDrawable) getDrawable()).getIntrinsicHeight();
        }


        if (bLogMode) MyLog.d(TAG, "values[Matrix.MSCALE_X] " + values[Matrix.MSCALE_X]);
        if (bLogMode) MyLog.d(TAG, "values[Matrix.MSCALE_Y] " + values[Matrix.MSCALE_Y]);
        // Same zoom level: for example, with a tile change of +1 in X, an image width of 1024 and
        // a scale of 2, the shift is 1 * 1024 * 2 * 0.25 = 512 px.
        if (iZoomDiff == 0) {
            //zoomレベルが同じままの場合位置を移動するのみ
            matrix.getValues(values);

            matrix.postTranslate(
                    (float) iTileDiffX * (float) iImageWidth * values[Matrix.MSCALE_X]  * 0.25f,
                    (float) iTileDiffY * (float) iImageHeight * values[Matrix.MSCALE_Y] * 0.25f);
            bResetPos = true;
        } else {
            matrix.getValues(values);

            // Each zoom step of 1 halves the scale, so a difference of +2 gives 0.25 and -2 gives
            // 4.
            float fBaseScale = (float) Math.pow(2.0, -iZoomDiff);


            offsetX = -values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X] * fDip;
            offsetY = -values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_X] * fDip;
            if (iZoomDiff > 0) {
                if (bLogMode) MyLog.d(TAG, "moveTile:zoom IN");
                int iTileOffsetX = (int) ((offsetX / 256) * 4);
                int iTileOffsetY = (int) ((offsetY / 256) * 4);

                // Subtracts the gap between the predicted tile and the tile actually given, so a
                // clamped tile number still lines up.
                iTileOffsetX -= (iTileXPos0 - iTileX);
                iTileOffsetY -= (iTileYPos0 - iTileY);

                matrix.postTranslate(
                        (float) iTileOffsetX * (float) iImageWidth * values[Matrix.MSCALE_X] * fBaseScale * 0.25f,
                        (float) iTileOffsetY * (float) iImageHeight * values[Matrix.MSCALE_Y] * fBaseScale * 0.25f);
                matrix.getValues(values);
                // Scaling about the current translation point keeps the image's top-left corner
                // fixed while the scale changes.
                matrix.postScale(fBaseScale, fBaseScale, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

            } else {
                if (bLogMode) MyLog.d(TAG, "moveTile:zoom OUT");

                matrix.getValues(values);
                // Zoom out scales first, then translates by the difference between the new tile
                // times 4 and the previous tile; for example, from 5 to 1 that is 4 - 5 = -1
                // quarter step.
                matrix.postScale(fBaseScale, fBaseScale, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);

                matrix.getValues(values);
                matrix.postTranslate(
                        (float) (iTileX * 4 - iTileXPrev) * (float) iImageWidth * values[Matrix.MSCALE_X] / fBaseScale * 0.25f,
                        (float) (iTileY * 4 - iTileYPrev) * (float) iImageHeight * values[Matrix.MSCALE_Y] / fBaseScale * 0.25f);

            }
        }


    }

    /**
     * Recomputes the fit scale and resets the matrix to centre the image; it does nothing while
     * there is no drawable. It also sets bIsUpMove so the next draw clamps.
     */
    public void UpdateImageSize() {
        if (bLogMode) MyLog.d(TAG, "UpdateImageSize");
        if (getDrawable() != null) {

            bIsUpMove = true;

            if (bIsFitView) {
                iViewWidth = getWidth();
                iViewHeight = getHeight();
            }

            if (bLogMode) MyLog.d(TAG, "bIsFitView " + bIsFitView);


            iImageWidth = ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
            iImageHeight = ((BitmapDrawable) getDrawable()).getIntrinsicHeight();

            if (bLogMode) MyLog.d(TAG, "iBitmapWidth " + ((BitmapDrawable) getDrawable()).getBitmap().getWidth());

            if (bLogMode) MyLog.d(TAG, "iImageWidth " + iImageWidth);
            if (bLogMode) MyLog.d(TAG, "iViewWidth " + iViewWidth);

            if (bLogMode) MyLog.d(TAG, "getIntrinsicWidth() " + ((BitmapDrawable) getDrawable()).getIntrinsicWidth());

            if (bLogMode) MyLog.d(TAG, "fDip  " + fDip);

            // Example: a 1080x1500 view and a 1024x1024 image give ratios of 1.0547 and 1.4648, so
            // min_scale is 1.0547 and the whole image fits across the width.
            float min_scale_w = (float) iViewWidth / (float) iImageWidth;
            float min_scale_h = (float) iViewHeight / (float) iImageHeight;
            if (bLogMode) MyLog.d(TAG, "min_scale_w " + min_scale_w);


            if (iFitMode == 0) {
                min_scale = (min_scale_w < min_scale_h) ? min_scale_w : min_scale_h;
            } else {
                min_scale = (min_scale_w < min_scale_h) ? min_scale_w : min_scale_h;
            }

            // Only a fitted view resets scale; otherwise the value from setPosScale stays as the
            // starting scale.
            if (bIsFitView)
            {
                if (bLogMode) MyLog.d(TAG, "bIsFitView = true");
                scale = min_scale;
            }

            matrix.setScale(scale, scale, 0, 0);

            Matrix m = new Matrix();


            if (bLogMode) MyLog.d(TAG, "iViewWidth " + iViewWidth);
            if (bLogMode) MyLog.d(TAG, "iViewHeight " + iViewHeight);
            if (bLogMode) MyLog.d(TAG, "iImageWidth " + iImageWidth);
            if (bLogMode) MyLog.d(TAG, "iImageHeight " + iImageHeight);
            if (bLogMode) MyLog.d(TAG, "scale " + scale);
            if (bLogMode) MyLog.d(TAG, "fPosX " + fPosX);
            if (bLogMode) MyLog.d(TAG, "fPosY " + fPosY);
            // An image point p lands at (p + fPosX) * scale + half the view size, so point -fPosX
            // sits at the view centre.
            m.setTranslate((iViewWidth / 2.0f) + fPosX*scale, (iViewHeight / 2.0f) + fPosY*scale); //タイルの中心を画面の中心に持ってくる


            matrix.postConcat(m);
            // A saved initial matrix replaces the fitted one exactly once, unless this is the
            // first layout, in which case the fitted matrix is saved into matrixInit instead (only
            // if setInitMatrix created it).
            if (bUseInitMatrix && !bIsFirstTime) {
                if (bLogMode) MyLog.d(TAG, "matrix.set(matrixInit)");

                matrix.set(matrixInit);
                bUseInitMatrix = false;
                if (bLogMode) MyLog.d(TAG, "bUseInitMatrix = false");
            } else if (bIsFirstTime) {
                if (matrixInit != null && matrix != null) {
                    if (bLogMode) MyLog.d(TAG, "matrixInit.set(matrix)");
                    matrixInit.set(matrix);
                }
            }

            bUseInitMatrix = false;
            setImageMatrix(matrix);

            if (bLogMode) MyLog.d(TAG, "iImageWidth " + iImageWidth);

            if (bLogMode) MyLog.d(TAG, "iDisplayWidth " + iViewWidth);

            matrix.getValues(values);
        }

    }

    public ScalableView(Context context) {
        this(context, null);
    }

    public ScalableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Requires an Activity as the context, because it is cast to Activity to read display metrics;
     * in edit mode only the superclass is set up.
     */
    public ScalableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        String sDevice = Build.DEVICE;
        if(bLogMode) MyLog.v(TAG, "sModel " + sDevice);

        // A fixed set of device names turns on the lock broadcasts around preference access.
        if (sDevice.equals("KYL21"))
        {
            bCheckLock = true;
        }
        if (sDevice.equals("KYL22"))
        {
            bCheckLock = true;
        }
        if (sDevice.equals("KYY04"))
        {
            bCheckLock = true;
        }

        if (sDevice.equals("KYY21"))
        {
            bCheckLock = true;
        }
        if (sDevice.equals("KYY22"))
        {
            bCheckLock = true;
        }
        if (sDevice.equals("WX10K"))
        {
            bCheckLock = true;
        }
        if (sDevice.equals("WX04K"))
        {
            bCheckLock = true;
        }
        if (sDevice.equals("SKT01"))
        {
            bCheckLock = true;
        }


        if (!isInEditMode()) {

            if (bCheckLock)
            {
                sendLockIntent(true, context);
            }
            // The debug preference read is itself wrapped in the lock broadcasts when bCheckLock
            // is set.
            bLogMode = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("debug_mode", false);
            if (bCheckLock) {
                sendLockIntent(false, context);
            }




            // Starts at half scale until the first onDraw finds iImageWidth at zero and calls
            // UpdateImageSize.
            setScale(1f);
            matrix = new Matrix();
            matrix.setScale(0.5f, 0.5f);
            setOnTouchListener(this);
            try {
                iViewWidth = getWidth();
                iViewHeight = getHeight();
            } catch (ClassCastException e) {
                MyLog.MyPrintStackTrace(TAG, e);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            fDip = metrics.density;
            if (bLogMode) MyLog.d(TAG, "metrics.widthPixels " + metrics.widthPixels);
            if (bLogMode) MyLog.d(TAG, "metrics.heightPixels " + metrics.heightPixels);

            // Sum of the screen width and height over 1200; see fDipAndSize.
            fDipAndSize = (metrics.widthPixels + (float) metrics.heightPixels )/ (768*1.5625f);
            if (bLogMode) MyLog.d(TAG, "fDipAndSize "+fDipAndSize);


            gestureDetector = new GestureDetector(context, this);
            // Semi-transparent red, 1.5 dp wide, for the location crosshairs.
            paintLine = new Paint();
            paintLine.setAntiAlias(false);
            paintLine.setStrokeWidth((int) (fDip * 1.5f));
            paintLine.setColor(0xc0ff0000);

        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The main view recomputes tile state, clamps the matrix, draws the image and pushes the
        // matrix to its pair before drawing overlays.
        if (!bIsSubView) {
            bTileMode = false;
            if (amedasApp != null) {
                bTileMode = amedasApp.aiImageApp.isTileMode(amedasApp.iImageType, amedasApp.iImageArea);
            }
            if (amedasImageSv != null) {
                bTileMode = amedasImageSv.isTileMode(iImageType, iImageArea);
            }


            // A zero width means no size has been read yet, so the fit scale and centred matrix
            // are built before anything is clamped.
            if (iImageWidth == 0) {
                UpdateImageSize();
            }

            if (bIsFitView) {
                iViewWidth = getWidth();
                iViewHeight = getHeight();
            }

            matrix.getValues(values);
            float postransX = values[Matrix.MTRANS_X];
            float postransY = values[Matrix.MTRANS_Y];
            float scaleX = values[Matrix.MSCALE_X];

            // Edge codes gate each clamp: 1 or 3 allow snapping the leading (left or top) edge to
            // 0, and 2 or 3 allow centring a small image and snapping the trailing edge. With
            // tiles off, every clamp applies.
            int iTileEdgeX = 3;
            int iTileEdgeY = 3;
            boolean bUseTile = false;
            if (amedasApp != null) {
                bUseTile = amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex));
                iTileEdgeX = amedasApp.aiImageApp.isTileEdgeX(amedasApp.iDisplayIndex, amedasApp.iDisplayTileX.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex));
                iTileEdgeY = amedasApp.aiImageApp.isTileEdgeY(amedasApp.iDisplayIndex, amedasApp.iDisplayTileY.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex));
            } else if (amedasImageSv != null) {
                bUseTile = amedasImageSv.isTileMode(iImageType, iImageArea);
                iTileEdgeX = amedasImageSv.isTileEdgeX(iImageType, iTileX, iTileZoom);
                iTileEdgeY = amedasImageSv.isTileEdgeY(iImageType, iTileY, iTileZoom);
            }



            // Horizontal clamp. An image narrower than the view is centred: for example, 1024 px
            // at scale 0.8 is 819.2 px, so in a 1080 px view the translation becomes 540 - 409.6 =
            // 130.4. Otherwise a gap on the right pulls the image right-aligned, and a gap on the
            // left sets the translation to 0.
            if (bIsUpMove) {
                if ((iImageWidth) * scaleX < iViewWidth) {
                    if (!bUseTile || iTileEdgeX == 2 || iTileEdgeX == 3) {
                        postransX = ((iViewWidth / 2) - ((iImageWidth) * scaleX) / 2.0f);
                    }
                } else if (((iImageWidth) * scaleX) + postransX < iViewWidth) {
                    if (!bUseTile || iTileEdgeX == 2 || iTileEdgeX == 3) {
                        postransX = -(((iImageWidth) * scaleX) - iViewWidth);
                    }

                } else {
                    if (0 < postransX) {
                        if (!bUseTile || iTileEdgeX == 1 || iTileEdgeX == 3) {
                            postransX = 0;

                        }
                    }
                }
            }


            values[Matrix.MTRANS_X] = postransX;


            // The vertical clamp mirrors the horizontal one but multiplies the height by the X
            // scale, so it relies on the scale being uniform.
            if (bIsUpMove) {
                if ((iImageHeight) * scaleX < iViewHeight) {
                    if (!bUseTile || iTileEdgeY == 2 || iTileEdgeY == 3) {
                        postransY = ((iViewHeight / 2) - ((iImageHeight) * scaleX) / 2.0f);
                    }
                } else if (((iImageHeight) * scaleX) + postransY < iViewHeight) {
                    if (!bUseTile || iTileEdgeY == 2 || iTileEdgeY == 3) {
                        postransY = -(((iImageHeight) * scaleX) - iViewHeight);
                    }

                } else {
                    if (0 < postransY) {
                        if (!bUseTile || iTileEdgeY == 1 || iTileEdgeY == 3) {
                            postransY = 0;
                        }
                    }
                }
            }

            values[Matrix.MTRANS_Y] = postransY;
            matrix.setValues(values);
            bIsUpMove = false;

            // Gap between the image's right (or bottom) edge and the view's edge; a positive value
            // means empty space beyond the image.
            float disTileX = -(((iImageWidth) * scaleX + postransX) -  iViewWidth);
            float disTileY = -(((iImageHeight) * scaleX + postransY) - iViewHeight);

            // For an image smaller than the view, both gaps are reduced by the centring margin, so
            // a centred image reads as zero gap on every side and shows no arrow.
            if (((iImageWidth) * scaleX) < iViewWidth) {
                postransX += -(iViewWidth-((iImageWidth) * scaleX))/2.0f;
                disTileX += -(iViewWidth-((iImageWidth) * scaleX))/2.0f;
            }

            if (((iImageHeight) * scaleX) < iViewHeight) {
                postransY += -(iViewHeight-((iImageHeight) * scaleX))/2.0f;
                disTileY += -(iViewHeight-((iImageHeight) * scaleX))/2.0f;
            }



            // Arrows are picked only with amedasApp set and no load in progress. A gap over 70 dp
            // on a side picks a diagonal when the other axis also has such a gap, and the straight
            // arrow needs 100 dp; right is tested first, then left, top and bottom. With fDip 3
            // the thresholds are 210 and 300 px.
            if (ivArrowU != null) {
                if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
                    if (amedasApp != null) {
                        iDrawArrowPrev = iDrawArrow;
                        iDrawArrow = -1;

                        if (min_scale-(BACK_SCALE * fDip) < values[Matrix.MSCALE_X]) {
                            if (ivArrowU != null) {
                                if (100 * fDip * 0.7f < disTileX) {


                                    if (100 * fDip * 0.7f < postransY) {

                                        //RU
                                        iDrawArrow = 1;
                                    } else if (100 * fDip * 0.7f < disTileY) {
                                        //RD
                                        iDrawArrow = 3;
                                    } else if (100 * fDip < disTileX) {
                                        //R
                                        iDrawArrow = 2;
                                    }
                                } else if (100 * fDip * 0.7f < postransX) {
                                    if (100 * fDip * 0.7f < postransY) {
                                        //LU
                                        iDrawArrow = 7;
                                    } else if (100 * fDip * 0.7f < disTileY) {
                                        //LD
                                        iDrawArrow = 5;
                                    } else if (100 * fDip <postransX) {
                                        //L
                                        iDrawArrow = 6;
                                    }
                                } else if (100 * fDip < postransY) {
                                    //U
                                    iDrawArrow = 0;
                                } else if (100 * fDip < disTileY) {
                                    //D
                                    iDrawArrow = 4;
                                }
                            }
                        }

                        // Drawables and status text change only when the chosen arrow differs from
                        // the last frame's; getMoveNum returns -1 when no area lies in that
                        // direction, and then the status is hidden.
                        if (iDrawArrowPrev != iDrawArrow) {
                            if (iDrawArrow == 0) {
                                ivArrowU.setImageResource(R.drawable.arrow_u);
                            } else {
                                ivArrowU.setImageResource(R.drawable.arrow_s_u);
                            }

                            if (iDrawArrow == 1) {
                                ivArrowRU.setImageResource(R.drawable.arrow_ru);
                            } else {
                                ivArrowRU.setImageResource(R.drawable.arrow_s_ru);
                            }

                            if (iDrawArrow == 2) {
                                ivArrowR.setImageResource(R.drawable.arrow_r);
                            } else {
                                ivArrowR.setImageResource(R.drawable.arrow_s_r);
                            }

                            if (iDrawArrow == 3) {
                                ivArrowRD.setImageResource(R.drawable.arrow_rd);
                            } else {
                                ivArrowRD.setImageResource(R.drawable.arrow_s_rd);
                            }

                            if (iDrawArrow == 4) {
                                ivArrowD.setImageResource(R.drawable.arrow_d);
                            } else {
                                ivArrowD.setImageResource(R.drawable.arrow_s_d);
                            }

                            if (iDrawArrow == 5) {
                                ivArrowLD.setImageResource(R.drawable.arrow_ld);
                            } else {
                                ivArrowLD.setImageResource(R.drawable.arrow_s_ld);
                            }

                            if (iDrawArrow == 6) {
                                ivArrowL.setImageResource(R.drawable.arrow_l);
                            } else {
                                ivArrowL.setImageResource(R.drawable.arrow_s_l);
                            }

                            if (iDrawArrow == 7) {
                                ivArrowLU.setImageResource(R.drawable.arrow_lu);
                            } else {
                                ivArrowLU.setImageResource(R.drawable.arrow_s_lu);
                            }

                            if (amedasApp != null) {
                                int iMoveArea = amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), iDrawArrow);
                                if ((iDrawArrow != -1) && (iMoveArea != -1)) {
                                    amedasApp.textViewStatus.setText(amedasApp.aiImageApp.getAreaName(amedasApp.iDisplayIndex, iMoveArea) +"に移動");
                                    amedasApp.textViewStatus.setVisibility(VISIBLE);
                                } else {
                                    amedasApp.textViewStatus.setVisibility(INVISIBLE);
                                }
                            }
                        }
                    }
                }
            }


            if (amedasApp != null) {

                // During a pinch outside area 0, shrinking below min_scale minus the margin shows
                // a status for returning to area 0, if whole-area use is allowed.
                if (mode == ZOOM && amedasApp.aiImageApp.isUseWholeArea(amedasApp.iDisplayIndex))
                {
                    if (amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex) != 0 && values[Matrix.MSCALE_X] < min_scale - (BACK_SCALE * fDip)) {
                        amedasApp.textViewStatus.setText("全国マップに移動");
                        amedasApp.textViewStatus.setVisibility(VISIBLE);
                    } else {
                        amedasApp.textViewStatus.setVisibility(INVISIBLE);
                    }
                }

            }

            // The clamped matrix must be applied before super.onDraw so the image is drawn with it
            // in this frame.
            setImageMatrix(matrix);

            super.onDraw(canvas);

            updatePairView(false);

            // Crosshairs map image coordinates through the matrix: on API N and above they are
            // used directly, and on M and below they are divided by fDip first. Each arm runs from
            // 50 / fDip out to a quarter of that, so with fDip 2 the arms are 25 px long with a
            // 6.25 px hole in the centre.
            if (bIsDrawLocation) {
                if ((mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) || mProgressBar == null) {
                    for (int iLoop = 0; iLoop < pfLocationList.size(); iLoop++) {

                        if (!((pfLocationList.get(iLoop).x == 0) && (pfLocationList.get(iLoop).y == 0))) {

                            float fX = 0;
                            float fY = 0;

                            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                                fX = pfLocationList.get(iLoop).x * values[Matrix.MSCALE_X] + values[Matrix.MTRANS_X];
                                fY = pfLocationList.get(iLoop).y * values[Matrix.MSCALE_Y] + values[Matrix.MTRANS_Y];
                            } else if (Build.VERSION_CODES.M >= Build.VERSION.SDK_INT) {
                                fX = (pfLocationList.get(iLoop).x / fDip) * values[Matrix.MSCALE_X] + values[Matrix.MTRANS_X];
                                fY = (pfLocationList.get(iLoop).y / fDip) * values[Matrix.MSCALE_Y] + values[Matrix.MTRANS_Y];
                            }
                            float fDrawSize = (50f / fDip);

                            canvas.drawLine(fX - fDrawSize, fY, fX - (fDrawSize / 4), fY, paintLine);
                            canvas.drawLine(fX + fDrawSize, fY, fX + (fDrawSize / 4), fY, paintLine);
                            canvas.drawLine(fX, fY - fDrawSize, fX, fY - (fDrawSize / 4), paintLine);
                            canvas.drawLine(fX, fY + fDrawSize, fX, fY + (fDrawSize / 4), paintLine);

                        }

                    }
                }
            }

            // Refreshed here so the area and link thresholds below track the current view width.
            if (getDrawable() != null) {
                width_rate = (float) getWidth() / (float) ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
            }

            if (amedasApp != null) {

                if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
                    if (amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex) == 0) {
                        // Area outlines are drawn only for area 0 when zoomed past the threshold,
                        // with a 2 dp line; below API N the scales passed are divided by fDip to
                        // match the coordinate convention.
                        if (AREA_SCALE * fDip*width_rate < values[Matrix.MSCALE_X]) {

                            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {

                                amedasApp.aiImageApp.drawArea(canvas, amedasApp.iDisplayIndex, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], iSelectArea, (int) (2 * fDip));
                            } else {
                                amedasApp.aiImageApp.drawArea(canvas, amedasApp.iDisplayIndex, values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X] / fDip, values[Matrix.MSCALE_Y] / fDip, iSelectArea, (int) (2 * fDip));

                            }
                        }
                    }
                }

            }


            if (amedasApp != null) {

                if (mProgressBar != null && mProgressBar.getVisibility() != View.VISIBLE) {
                    if (amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex) == 0) {

                        // Link areas also need area 0 and the link threshold, and are drawn only
                        // at tile zoom 7.
                        if ((LINK_AREA_SCALE * fDip*width_rate < values[Matrix.MSCALE_X])) {
                            if (amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex) == 7) {
                                if (bLogMode) MyLog.d(TAG, "drawLinkArea");
                                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                                    amedasApp.aiImageApp.drawLinkArea(amedasApp, canvas, amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileX.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileY.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex), values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], iSelectLink, (int) (2 * fDip));
                                } else {
                                    amedasApp.aiImageApp.drawLinkArea(amedasApp, canvas, amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileX.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileY.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex), values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X] / fDip, values[Matrix.MSCALE_Y] / fDip, iSelectLink, (int) (2 * fDip));
                                }
                            }
                        }
                    }
                }

            }
        }
        else
        {
            setImageMatrix(matrix);
            super.onDraw(canvas);
        }

    }

    /**
     * Mirrors this matrix into pairView when the pair has a drawable and bIsUseGoogleMap is set.
     * When image sizes differ, it first shifts by half the size difference, then scales by the
     * pair's map factors about the pair's centre; for example, 1024 against 1280 shifts by -128
     * (integer division).
     */
    public void updatePairView(boolean bUpdate) {
        if (pairView != null && pairView.getDrawable() != null && bIsUseGoogleMap) {

            Matrix m = new Matrix();

            m.set(matrix);
            if (iImageWidth != pairView.iImageWidth || iImageHeight != pairView.iImageHeight) {

                pairView.iImageWidth = ((BitmapDrawable) pairView.getDrawable()).getIntrinsicWidth();
                pairView.iImageHeight = ((BitmapDrawable) pairView.getDrawable()).getIntrinsicHeight();
                m.preTranslate(
                        -(pairView.iImageWidth - iImageWidth) / 2,  //画像左上の位置
                        -(pairView.iImageHeight - iImageHeight) / 2);  //画像左上の位置
                //拡縮した画像の中心位置
                m.preScale(pairView.fScaleXMap, pairView.fScaleYMap, pairView.iImageWidth / 2, pairView.iImageHeight / 2);
            }

            pairView.matrix.set(m);
            // Redraws the pair only when this matrix changed since the last call, or when a redraw
            // is forced.
            if (!matrixPrev.equals(matrix) || bUpdate) {
                pairView.invalidate();
            }

            matrixPrev.set(matrix);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Returning true consumes the event, so a fixed view neither moves nor passes the touch
        // on.
        if (bIsFixMode) {
            return true;
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (bLogMode) MyLog.d(TAG, "ACTION_DOWN");
                if (bLogMode) MyLog.d(TAG, "bIsLoading " + bIsLoading + " (ActionDown)");

                // Each new touch resets the fling history and the area selection, and shows only
                // the arrows whose direction has a neighbouring area.
                mode = DRAG;


                iSelectArea = -1;

                pointPrev.set(e.getX(), e.getY());

                fSpeedX = 0;
                fSpeedY = 0;

                fSpeedXPrev1 = 0;
                fSpeedYPrev1 = 0;
                fSpeedXPrev2 = 0;
                fSpeedYPrev2 = 0;

                fPosXPrev = e.getX();
                fPosYPrev = e.getY();
                if (ivArrowU != null) {
                    if (amedasApp != null) {
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 0) != -1)
                            ivArrowU.setVisibility(VISIBLE);
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 1) != -1)
                            ivArrowRU.setVisibility(VISIBLE);
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 2) != -1)
                            ivArrowR.setVisibility(VISIBLE);
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 3) != -1)
                            ivArrowRD.setVisibility(VISIBLE);
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 4) != -1)
                            ivArrowD.setVisibility(VISIBLE);
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 5) != -1)
                            ivArrowLD.setVisibility(VISIBLE);
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 6) != -1)
                            ivArrowL.setVisibility(VISIBLE);
                        if (amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), 7) != -1)
                            ivArrowLU.setVisibility(VISIBLE);
                    }
                }
                if (buttonMap != null && bIsUseGoogleMap) {
                    buttonMap.setVisibility(INVISIBLE);
                }

                break;
            // Second finger down. The pinch starts only if the fingers are more than MIN_LENGTH
            // apart, but bIsZooming is set either way so release still runs repairZoom.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                if (bLogMode) MyLog.d(TAG, "ACTION_POINTER_2_DOWN");

                initLength = getLength(e);
                lengthPrev = getLength(e);

                if (initLength > MIN_LENGTH) {
                    if (bLogMode) MyLog.d(TAG, "mode=ZOOM");
                    pointPrev.set(e.getX(), e.getY());

                    mode = ZOOM;
                }
                bIsZooming = true;
                break;
            case MotionEvent.ACTION_POINTER_2_UP:
                if (bLogMode) MyLog.d(TAG, "ACTION_POINTER_2_UP");

                // Lifting the second finger returns to a drag from the event's position with zero
                // speed, so the pinch does not turn into a fling.
                mode = DRAG;
                pointPrev.set(e.getX(), e.getY());

                fSpeedX = 0;
                fSpeedY = 0;


                fPosXPrev = e.getX();
                fPosYPrev = e.getY();


                if (parent != null && parent.get() != null) parent.get().invalidate();
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {

                    // Drags by the change since the last event, then shifts the speed history so
                    // release can average the last three deltas.
                    matrix.postTranslate(e.getX() - pointPrev.x, e.getY() - pointPrev.y);
                    pointPrev.set(e.getX(), e.getY());

                    if (parent != null && parent.get() != null) parent.get().invalidate();
                    invalidate();

                    fSpeedXPrev2 = fSpeedXPrev1;
                    fSpeedYPrev2 = fSpeedYPrev1;
                    fSpeedXPrev1 = fSpeedX;
                    fSpeedYPrev1 = fSpeedY;

                    fSpeedX = e.getX() - fPosXPrev;
                    fSpeedY = e.getY() - fPosYPrev;

                    fPosXPrev = e.getX();
                    fPosYPrev = e.getY();


                    if (bIsLoading && bLogMode) {
                        MyLog.d(TAG, "bIsLoading " + bIsLoading);
                    }
                    if (amedasApp != null) {
                        // While dragging in tile mode, each move may request a neighbouring tile;
                        // this is skipped while a load is pending.
                        if (amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex)) && bIsLoading == false) {
                            repairTileZoomAndPos();
                        }
                    }

                } else if (mode == ZOOM) {
                    if (mode == ZOOM && 2 <= e.getPointerCount()) {
                        float dis = getLength(e);

                        middle = getMiddle(e, middle);

                        if (dis > MIN_LENGTH) {
                            matrix.getValues(values);


                            if (Float.isNaN(values[Matrix.MSCALE_X])) {
                                values[Matrix.MSCALE_X] = 1;
                                values[Matrix.MSCALE_Y] = 1;
                            }
                            // Per-step factor: 1 plus the distance change over 300. Fingers moving
                            // from 400 to 430 px apart give 1.1, scaled about their midpoint.
                            setScale(1 + (dis - lengthPrev) / 300);

                            fLastLengthDiff = (fLastLength - dis);
                            fLastLength = dis;

                            matrix.postScale(getScale(), getScale(), middle.x, middle.y);
                            lengthPrev = dis;
                            bIsZooming = true;
                            if (parent != null && parent.get() != null) parent.get().invalidate();
                            invalidate();

                            if (amedasApp != null) {
                                if (amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex)) && bIsLoading == false) {

                                    repairTileZoomAndPos();
                                }
                            }
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                if (bLogMode) MyLog.d(TAG, "ACTION_UP");

                // mode is DOUBLETAP only when onDoubleTap fired on this tap's second down; with
                // tiles it always zooms in by TILE_ZOOMIN_SCALE.
                if (mode == DOUBLETAP) {

                    if (bLogMode) MyLog.d(TAG, "mode == DOUBLETAP");
                    matrix.getValues(values);
                    int iTileEdgeZoom = 3;
                    boolean bUseTile = false;
                    if (amedasApp != null) {
                        iTileEdgeZoom = amedasApp.aiImageApp.isTileEdgeZoom(amedasApp.iDisplayIndex, amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex));
                        bUseTile = amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex));
                    } else if (amedasImageSv != null) {
                        iTileEdgeZoom = amedasImageSv.isTileEdgeZoom(iImageType, iTileZoom);
                        bUseTile = amedasImageSv.isTileMode(iImageType, iImageArea);
                    }

                    if (bUseTile) {
                        zoom(TILE_ZOOMIN_SCALE, e.getX(), e.getY(), v, iTileEdgeZoom);
                    } else {
                        if (getDrawable() != null) {
                            width_rate = (float) getWidth() / (float) ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
                        }
                        // Without tiles, a double tap zooms in (capped by filter at MAX_SCALE *
                        // fDip * width_rate) unless getZoom already equals that cap; then it zooms
                        // by 0.01, which filter raises to 0.9 of min_scale when the edge code
                        // allows.
                        if (getZoom() != MAX_SCALE * fDip*width_rate) {
                            zoom(TILE_ZOOMIN_SCALE, e.getX(), e.getY(), v, iTileEdgeZoom);
                        } else {
                            zoom(0.01f, e.getX(), e.getY(), v, iTileEdgeZoom);
                        }
                    }
                    if (amedasApp != null) {
                        if (amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex)) && bIsLoading == false) {

                            repairTileZoomAndPos();
                        }
                    }
                    bIsUpMove = true;

                    mode = NONE;
                } else {
                    if (bLogMode) MyLog.d(TAG, "mode != DOUBLETAP");
                    mode = NONE;

                    matrix.getValues(values);

                    float fScale = values[Matrix.MSCALE_X];

                    // The three latest deltas are summed and halved; 12, 10 and 8 give 15, and a
                    // magnitude under 10 counts as no fling.
                    fSpeedAveX = (fSpeedX + fSpeedXPrev1 + fSpeedXPrev2) / 2;
                    fSpeedAveY = (fSpeedY + fSpeedYPrev1 + fSpeedYPrev2) / 2;

                    float fSpeedAbs = (float) (Math.sqrt(fSpeedAveX * fSpeedAveX + fSpeedAveY * fSpeedAveY));

                    if (bLogMode) MyLog.d(TAG, "fSpeedAbs " + fSpeedAbs);
                    if (fSpeedAbs < 10) {
                        fSpeedAveX = 0;
                        fSpeedAveY = 0;

                        fPosXPrev = e.getX();
                        fPosYPrev = e.getY();
                    }
                    bIsUpMove = true;
                    // A pinch is finished here by clamping the overall pinch ratio through filter
                    // before any tile check.
                    if (bIsZooming) {


                        repairZoom();
                    }
                    if (amedasApp != null) {
                    if (amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex)) && bIsLoading == false) {
                        repairTileZoomAndPos();
                    }
                    }
                    if (amedasApp != null) {
                        // Outside area 0, releasing with an arrow shown switches the spinner to
                        // that neighbour; otherwise, having shrunk below the margin switches it to
                        // area 0 when whole-area use is allowed.
                        if (amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex) != 0) {
                            if (iDrawArrow != -1) {
                                int iMoveArea = amedasApp.aiImageApp.getMoveNum(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), iDrawArrow);
                                amedasApp.spinnerImageArea.setSelection(iMoveArea);
                            } else if (fScale < min_scale - (BACK_SCALE * fDip) && amedasApp.aiImageApp.isUseWholeArea(amedasApp.iDisplayIndex))
                            {
                                amedasApp.spinnerImageArea.setSelection(0);
                            }
                            amedasApp.textViewStatus.setVisibility(INVISIBLE);
                        }
                    }

                    if (fSpeedAveX == 0 && fSpeedAveY == 0) {
                        fSpeedAveX = 0;
                        fSpeedAveY = 0;

                        fPosXPrev = e.getX();
                        fPosYPrev = e.getY();

                    } else {

                        // The fling starts at 1.5 times the average. A timer ticks every 15 ms on
                        // its own thread and posts each step to the main-thread handler.
                        fSpeedAveX *= 1.5;
                        fSpeedAveY *= 1.5;
                        Timer timer = new Timer(false);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // A new touch sets mode away from NONE, which cancels
                                        // further ticks.
                                        if (mode != NONE)
                                            timer.cancel(); //もしこのタイマーがまだ実行されているときにタッチによる操作が行われたらスクロール慣性を停止

                                        // Stops once both components lie within ±1. Otherwise it
                                        // decays by 0.7 and moves; a start of 22.5 px moves 15.75,
                                        // 11.03, 7.72 and so on, 9 steps in all before stopping.
                                        if (!(fSpeedAveX < -1.0) && !(1.0 < fSpeedAveX) && !(fSpeedAveY < -1.0) && !(1.0 < fSpeedAveY)) {
                                            fSpeedAveX = 0;
                                            fSpeedAveY = 0;
                                            timer.cancel();

                                            if (bLogMode) MyLog.d(TAG, "Scroll Fin");
                                        } else {
                                            fSpeedAveX *= 0.7f;
                                            fSpeedAveY *= 0.7f;

                                            matrix.postTranslate(fSpeedAveX, fSpeedAveY);

                                            bIsUpMove = true;
                                            // If a pinch is still flagged when a tick runs, the
                                            // clamped pinch ratio is applied once about the last
                                            // midpoint and the flag is cleared.
                                            if (bIsZooming) {
                                                if (amedasApp != null) {
                                                    setScale(filter(matrix, fLastLength / initLength, amedasApp.aiImageApp.isTileEdgeZoom(amedasApp.iDisplayIndex, amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex))));
                                                    if (bLogMode) MyLog.d(TAG, "isTileEdgeZoom " + amedasApp.aiImageApp.isTileEdgeZoom(amedasApp.iDisplayIndex, amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex)));
                                                } else if (amedasImageSv != null) {
                                                    setScale(filter(matrix, fLastLength / initLength, amedasImageSv.isTileEdgeZoom(iImageType, iTileZoom)));

                                                }
                                                matrix.postScale(getScale(), getScale(), middle.x, middle.y);
                                                if (bLogMode) MyLog.d(TAG, "run bIsUpZoom");

                                                bIsZooming = false;
                                            }

                                            if (parent != null && parent.get() != null) parent.get().invalidate();
                                            if (thisView != null && thisView.get() != null) thisView.get().invalidate();
                                        }
                                    }
                                });
                            }
                        }, 15, 15);
                    }
                    // The map button comes back only on a normal release; a double-tap release
                    // leaves it hidden.
                    if(buttonMap !=null && bIsUseGoogleMap) buttonMap.setVisibility(VISIBLE);
                }

                // Arrows are hidden on every release, whatever mode ended.
                if(ivArrowU!=null) {
                    ivArrowU.setVisibility(INVISIBLE);
                    ivArrowRU.setVisibility(INVISIBLE);
                    ivArrowR.setVisibility(INVISIBLE);
                    ivArrowRD.setVisibility(INVISIBLE);
                    ivArrowD.setVisibility(INVISIBLE);
                    ivArrowLD.setVisibility(INVISIBLE);
                    ivArrowL.setVisibility(INVISIBLE);
                    ivArrowLU.setVisibility(INVISIBLE);
                }


                break;
        }

        // The detector is fed after the switch, so onDoubleTap's DOUBLETAP overrides the DRAG that
        // ACTION_DOWN just set, and the following ACTION_UP sees it.
        if (gestureDetector.onTouchEvent(e)) {

        }

        return true;
    }

    /**
     * Puts image point (fX / fDip, fY / fDip) at the view centre: the new translation is minus
     * that point times scale plus half the view size, so the point maps exactly to the centre. It
     * then lets tile mode load the matching tile.
     */
    public void tileMoveTo(float fX, float fY) {
        float value[] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        matrix.getValues(value);
        float offsetX = value[Matrix.MTRANS_X];
        float offsetY = value[Matrix.MTRANS_Y];
        matrix.postTranslate(-offsetX - ((fX / fDip) * value[Matrix.MSCALE_X] - getWidth() / 2.0f), -offsetY - ((fY / fDip) * value[Matrix.MSCALE_Y] - getHeight() / 2.0f));

        if (parent != null && parent.get() != null) parent.get().invalidate();
        invalidate();
        if (amedasApp != null) {
            if (amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex)) && bIsLoading == false) {
                if (bLogMode) MyLog.d(TAG, "repairTileZoomAndPos");
                repairTileZoomAndPos();
            }
        }

    }


    /**
     * Compares the raw pinch ratio with its filtered value and, only if filter changed it, scales
     * the matrix by the filtered factor about the last midpoint. For example, scale 1, min_scale
     * 1.05 and ratio 0.9 with edge 3 give 1.05 / 1 * 0.9 = 0.945. Without tiles, edge 3 clamps
     * both ends.
     */
    public void repairZoom() {
        if (bLogMode) MyLog.d(TAG, "repairZoom()");
        float fZoom = fLastLength / initLength;

        float fZoomTile = 1;


        if (amedasApp != null) {

            if (amedasApp.aiImageApp.isTileMode(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex))) {
                int iZoom = 2;

                // While a load is pending, the displayed zoom may already be the requested one, so
                // the edge code comes from iPrevTileZoom.
                if (bIsLoading) {
                    iZoom = iPrevTileZoom;
                } else {
                    iZoom = amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex);
                }
                fZoomTile = filter(matrix, fLastLength / initLength, amedasApp.aiImageApp.isTileEdgeZoom(amedasApp.iDisplayIndex, iZoom));
                if (bLogMode) MyLog.d(TAG, "isTileEdgeZoom " + amedasApp.aiImageApp.isTileEdgeZoom(amedasApp.iDisplayIndex, amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex)));
            } else {
                if (bLogMode) MyLog.d(TAG, "no tile");

                fZoomTile = fLastLength / initLength;
                fZoomTile = filter(matrix, fZoomTile, 3);
            }
        } else {
            if (bLogMode) MyLog.d(TAG, "amedasApp != null");

            fZoomTile = fLastLength / initLength;
            fZoomTile = filter(matrix, fZoomTile, 3);
        }

        if (fZoom != fZoomTile) {

            setScale(fZoomTile);
            if (bLogMode) MyLog.d(TAG, "setScale " + fZoomTile);

            if (bLogMode) MyLog.d(TAG, "fLastLength " + fLastLength);
            if (bLogMode) MyLog.d(TAG, "initLength " + initLength);


            matrix.postScale(getScale(), getScale(), middle.x, middle.y);

        }
        bIsZooming = false;
        if (parent != null && parent.get() != null) parent.get().invalidate();
        invalidate();
    }

    /**
     * Decides from the current scale and offset whether a different tile should be shown and asks
     * amedasApp to load it, passing the previous tile so the new image can be realigned; nothing
     * happens without amedasApp.
     */
    public void repairTileZoomAndPos() {
        if (bLogMode) MyLog.d(TAG, "repairTileZoomAndPos()");
        if (amedasApp != null) {
            int iNextTileX;
            int iNextTileY;
            boolean bTileChanged = false;

            matrix.getValues(values);
            float fScale = values[Matrix.MSCALE_X];
            float fTransX = values[Matrix.MTRANS_X];
            float fTransY = values[Matrix.MTRANS_Y];
            float fDipLocal = 1.0f;
            float fDipTile = 1.0f;
            // API N and above measure tile positions in density-scaled units, while older levels
            // scale the finger offset by density instead, matching the conventions in onDraw.
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                fDipLocal = 1.0f;
                fDipTile = fDip;
            } else {
                fDipTile = 1.0f;
                fDipLocal = fDip;
            }

            float fOffsetByFingerX = (-fTransX / fScale) * (fDipLocal);
            float fOffsetByFingerY = (-fTransY / fScale) * (fDipLocal);


            int iTmpTileX = amedasApp.iLatestTileX.get(amedasApp.iDisplayIndex);
            int iTmpTileY = amedasApp.iLatestTileY.get(amedasApp.iDisplayIndex);
            int iTmpTileZoom = amedasApp.iLatestTileZoom.get(amedasApp.iDisplayIndex);
            // 現在のタイル位置とズームを保持する
            int iTileXPrev = iTmpTileX;
            int iTileYPrev = iTmpTileY;
            int iTileZoomPrev = iTmpTileZoom;


            // Example with fDipAndSize 2.5: below scale 2.0 the zoom drops by 2 and the tile
            // numbers are divided by 4; above 8.75 the zoom rises by 2, and the tiles are
            // multiplied by 4 plus the quarter-tile offset of the view origin.
            if (fScale < TILE_ZOOMOUT_SCALE * fDipAndSize) {
                iTmpTileZoom -= 2;
                iTmpTileX /= 4;
                iTmpTileY /= 4;
                bTileChanged = true;
            } else if (TILE_ZOOMIN_SCALE * fDipAndSize < fScale) {
                if (bLogMode) MyLog.d(TAG, "zoom in!");
                iTmpTileY = iTmpTileY * 4 + (int) ((fOffsetByFingerY / 256) * 4);
                iTmpTileX = iTmpTileX * 4 + (int) ((fOffsetByFingerX / 256) * 4);
                bTileChanged = true;
                iTmpTileZoom += 2;
            }

            if (bTileChanged) {
                if (bLogMode) MyLog.v(TAG, "iDisplayTileZoomNext " + iTmpTileZoom);
                if (bLogMode) MyLog.v(TAG, "iDisplayIndex " + amedasApp.iDisplayIndex);
                if (bLogMode) MyLog.v(TAG, "iTmpY " + iTmpTileY);

                // The proposed tile and zoom are clamped to valid ranges, and a load is requested
                // only if the clamped zoom differs, so pinching at a zoom limit loads nothing.
                iTmpTileX = amedasApp.aiImageApp.checkTileX(amedasApp.iDisplayIndex, iTmpTileX, iTmpTileZoom);
                iTmpTileY = amedasApp.aiImageApp.checkTileY(amedasApp.iDisplayIndex, iTmpTileY, iTmpTileZoom);
                if (bLogMode) MyLog.v(TAG, "iDisplayTileYNext " + iTmpTileY);
                iTmpTileZoom = amedasApp.aiImageApp.checkTileZoom(amedasApp.iDisplayIndex, iTmpTileZoom);
                if (bLogMode) MyLog.v(TAG, "iDisplayTileZoomNext " + iTmpTileZoom);

                if (iTileZoomPrev != iTmpTileZoom) {
                    if (amedasApp != null && amedasApp.seekBarTime != null && (amedasApp.iDisplayAreaIndex != null)) {


                        if (bLogMode) MyLog.v(TAG, "loadAmedasImage repairTileZoomAndPos Zoom");
                        amedasApp.loadAmedasImage(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), amedasApp.iDisplayLayerIndex.get(amedasApp.iDisplayIndex), iTmpTileX, iTmpTileY, iTmpTileZoom, amedasApp.seekBarTime.getProgress(), false, true, false, iTileXPrev, iTileYPrev, iTileZoomPrev);
                        if (bLogMode) MyLog.d(TAG, "bIsLoading = true(TileZoom)");
                        bIsLoading = true;

                    }
                }

            } else {

                matrix.getValues(values);

                // Offset of the view centre from the image centre, in image units divided by
                // fDipTile.
                float fOffsetByFingerX2 = ((iViewWidth / 2.0f - values[Matrix.MTRANS_X]) / (values[Matrix.MSCALE_X] * fDipTile)) - ((iImageWidth / 2.0f) / fDipTile);
                float fOffsetByFingerY2 = ((iViewHeight / 2.0f - values[Matrix.MTRANS_Y]) / (values[Matrix.MSCALE_Y] * fDipTile)) - ((iImageHeight / 2.0f) / fDipTile);

                // Rounds with a 0.6 bias away from zero: an offset of 200 gives 0.78 + 0.6 = 1.38,
                // so one tile over, while 100 gives 0.99, so none. A tile change therefore needs
                // the centre more than 0.4 * 256 units off.
                iNextTileX = (int) (((fOffsetByFingerX2) / 256.0f) + Math.signum(fOffsetByFingerX2) * 0.6);
                iNextTileY = (int) (((fOffsetByFingerY2) / 256.0f) + Math.signum(fOffsetByFingerY2) * 0.6);

                iNextTileX = iTmpTileX + iNextTileX;
                iNextTileY = iTmpTileY + iNextTileY;
                if (bLogMode) MyLog.v(TAG, "iDisplayTileXNext " + iNextTileX);
                if (bLogMode) MyLog.v(TAG, "iDisplayTileYNext " + iNextTileY);
                iNextTileX = amedasApp.aiImageApp.checkTileX(amedasApp.iDisplayIndex, iNextTileX, iTmpTileZoom);
                if (bLogMode) MyLog.v(TAG, "iDisplayTileXNext " + iNextTileX);
                iNextTileY = amedasApp.aiImageApp.checkTileY(amedasApp.iDisplayIndex, iNextTileY, iTmpTileZoom);
                if (bLogMode) MyLog.v(TAG, "iDisplayTileYNext " + iNextTileY);
                if (iTileXPrev != iNextTileX || iTileYPrev != iNextTileY) {
                    if (bLogMode) MyLog.v(TAG, "loadAmedasImage repairTileZoomAndPos Pos");

                    // Requires amedasApp.seekBarTime to be set, since this path reads it without
                    // the check the zoom path makes.
                    amedasApp.loadAmedasImage(amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), amedasApp.iDisplayLayerIndex.get(amedasApp.iDisplayIndex), iNextTileX, iNextTileY, iTmpTileZoom, amedasApp.seekBarTime.getProgress(), false, true, false, iTileXPrev, iTileYPrev, iTileZoomPrev);
                    if (bLogMode) MyLog.d(TAG, "bIsLoading = true (TileMove)");
                    bIsLoading = true;
                }
            }
        }
    }


    /**
     * Returns the zoom factor s, changed so the matrix scale times s stays within bounds when the
     * edge code permits. For example, scale 4, s 2, fDip 2 and width_rate 1 give a cap of 11; 8 is
     * under it, so s stays 2. Below min_scale the result lands at 0.9 of min_scale.
     */
    float filter(Matrix m, float s, int iEdgeNum) {
        if (getDrawable() != null) {
            width_rate = (float) getWidth() / (float) ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
        }
        if (bLogMode) MyLog.d(TAG, "width_rate "+width_rate);
        m.getValues(values);
        float fTmpScale = values[Matrix.MSCALE_X] * s;
        if (bLogMode) MyLog.d(TAG, "s " + s);
        if (bLogMode) MyLog.d(TAG, "iEdgeNum " + iEdgeNum);

        if (fTmpScale > MAX_SCALE * fDip*width_rate) {
            if (iEdgeNum == 2 || iEdgeNum == 3) {
                s = MAX_SCALE * fDip*width_rate / values[Matrix.MSCALE_X];
                if (bLogMode) MyLog.d(TAG, "Filterd Max");
            }
        } else if (fTmpScale < min_scale) {
            if (iEdgeNum == 1 || iEdgeNum == 3) {
                s = min_scale / values[Matrix.MSCALE_X] * 0.9f;
                if (bLogMode) MyLog.d(TAG, "Filterd Min");
            }
        }
        if (bLogMode) MyLog.d(TAG, "s " + s);
        if (bLogMode) MyLog.d(TAG, "values[0] " + values[Matrix.MSCALE_X]);

        return s;
    }

    /**
     * Needs at least two pointers; it uses pointer indices 0 and 1.
     */
    private float getLength(MotionEvent e) {
        float x = e.getX(1) - e.getX(0);
        float y = e.getY(1) - e.getY(0);

        return (float) Math.sqrt(x * x + y * y);
    }

    private PointF getMiddle(MotionEvent e, PointF p) {
        p.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2);
        return p;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Stores a copy and applies it at once; the next UpdateImageSize restores it once unless
     * bIsFirstTime is set.
     */
    public void setInitMatrix(Matrix mat) {
        matrixInit = new Matrix();
        matrixInit.set(mat);
        matrix.set(mat);
        bUseInitMatrix = true;
        if (bLogMode) MyLog.d(TAG, "bUseInitMatrix = true");
    }

    public void removeInitMatrix() {
        bUseInitMatrix = false;
        matrixInit = null;
        if (bLogMode) MyLog.d(TAG, "bUseInitMatrix = false");
    }

    /**
     * Returns a new Matrix, so callers cannot change this view's transform; while an initial
     * matrix is pending, its snapshot is returned instead of the live one.
     */
    public Matrix getSViewMatrix(boolean isInit) {
        Matrix m = new Matrix();

        if (bUseInitMatrix) {
            m.set(matrixInit);
            if (bLogMode) MyLog.d(TAG, "return matrixInit");
        } else {
            m.set(matrix);
            if (bLogMode) MyLog.d(TAG, "return matrix");
        }
        return m;
    }

    public Matrix getSViewMatrixNow() {
        Matrix m = new Matrix();
        m.set(matrix);
        if (bLogMode) MyLog.d(TAG, "return matrix");

        return m;
    }

    public Point getImageSize() {
        return new Point(iImageWidth, iImageHeight);
    }

    public void zoom(float fZoom, float fFocusPointX, float fFocusPointY, View v, int iEdgeNum) {
        if (bLogMode) MyLog.d(TAG, "zoom");
        if (bLogMode) MyLog.d(TAG, "fZoom " + fZoom);
        fZoom = filter(matrix, fZoom, iEdgeNum);
        setScale(fZoom);
        if (bLogMode) MyLog.d(TAG, "getScale() " + getScale());
        matrix.postScale(getScale(), getScale(), fFocusPointX, fFocusPointY);

        if (parent != null && parent.get() != null) parent.get().invalidate();
        invalidate();

    }

    public void setPosScale(float ftmpPosX, float ftmpPosY, float ftmpScale) {
        if (bLogMode) MyLog.d(TAG, "SetPosScale");
        fPosX = ftmpPosX;
        fPosY = ftmpPosY;
        scale = ftmpScale;
    }

    /**
     * Inverts UpdateImageSize's translation, (translation minus half the view) / scale, so passing
     * the result to setPosScale restores the same spot.
     */
    public PointF getPos() {
        matrix.getValues(values);
        PointF fpos = new PointF((values[Matrix.MTRANS_X] - (iViewWidth / 2.0f)) / values[Matrix.MSCALE_X], (values[Matrix.MTRANS_Y] - (iViewHeight / 2.0f)) / values[Matrix.MSCALE_X]);
        return fpos;
    }

    public float getZoom() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }


    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (bLogMode) MyLog.d(TAG, "mode=DOUBLETAP");
        mode = DOUBLETAP;
        fSpeedX = 0;
        fSpeedY = 0;
        fPosXPrev = e.getX();
        fPosYPrev = e.getY();

        return false;
    }


    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Acts only in area 0: it converts the tap to image coordinates (on API below N, multiplying
     * by fDip) and, past the link zoom threshold, asks for a link at that spot. An index outside
     * the link table ends the tap.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (bLogMode) MyLog.d(TAG, "onSingleTapUp");
        if (amedasApp != null) {

            if (amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex) != 0) {
                return false;
            } else {
                if (getDrawable() != null) {
                    width_rate = (float) getWidth() / (float) ((BitmapDrawable) getDrawable()).getIntrinsicWidth();
                }
                matrix.getValues(values);
                float fTapPos[] = {0, 0};
                if (bLogMode) MyLog.d(TAG, "e.getXY() " + e.getX() + " " + e.getY());
                if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    fTapPos[0] = (e.getX() - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
                    fTapPos[1] = (e.getY() - values[Matrix.MTRANS_Y]) / values[Matrix.MSCALE_Y];
                } else {
                    fTapPos[0] = ((e.getX() - values[Matrix.MTRANS_X]) * fDip) / values[Matrix.MSCALE_X] ;
                    fTapPos[1] = ((e.getY() - values[Matrix.MTRANS_Y]) * fDip) / values[Matrix.MSCALE_Y]  ;
                }
                if (bLogMode) MyLog.d(TAG, "fTapPos " + fTapPos[0] + " " + fTapPos[1]);
                if (LINK_AREA_SCALE * fDip*width_rate < values[Matrix.MSCALE_X]) {
                    iSelectLink = amedasApp.aiImageApp.getTapPosLink(amedasApp, fTapPos, amedasApp.iDisplayIndex, amedasApp.iDisplayAreaIndex.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileX.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileY.get(amedasApp.iDisplayIndex), amedasApp.iDisplayTileZoom.get(amedasApp.iDisplayIndex));
                    if (bLogMode) MyLog.d(TAG, "iSelectLink " + iSelectLink);
                    if (iSelectLink < 0 || iSelectLink >= AmedasImageData.sLinkData[amedasApp.iDisplayIndex].length) {
                        return false;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx.get());
                    builder.setTitle(R.string.dialog_info_link_title);
                    if (AmedasImage.isAppPass()) {
                        builder.setMessage(ctx.get().getString(R.string.dialog_info_link_message_apppass1) + AmedasImageData.sLinkData[amedasApp.iDisplayIndex][iSelectLink][1] + ctx.get().getString(R.string.dialog_info_link_message_apppass2));
                    } else {
                        builder.setMessage(AmedasImageData.sLinkData[amedasApp.iDisplayIndex][iSelectLink][1] + ctx.get().getString(R.string.dialog_info_link_message));
                    }

                    // アラートダイアログのポジティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // OK ボタンクリック処理
                            Uri uri = Uri.parse(amedasApp.aiImageApp.getLinkUrl(amedasApp.iDisplayIndex, iSelectLink));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            ctx.get().startActivity(intent);

                        }
                    });

                    // アラートダイアログのネガティブボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel clears the selection so onDraw stops highlighting that link.
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel ボタンクリック処理
                            iSelectLink = -1;

                        }
                    });
                    builder.show();
                }
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setOnTouchListener(null);
        parent = null;
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector = null;
        amedasApp = null;
        pairView = null;
        mainView = null;
        paintLine = null;
        buttonMap = null;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }
    /**
     * Sends the fixed LOCK action with a boolean "lock" extra; callers send true before and false
     * after each preference access.
     */
    private void sendLockIntent(boolean bLock,Context c) { //ロック状態をブロードキャストで通知する
        Intent i = new Intent("net.telbeza.AmedasWidget.LOCK");
        i.putExtra("lock",bLock);
        c.sendBroadcast(i);
    }
}
