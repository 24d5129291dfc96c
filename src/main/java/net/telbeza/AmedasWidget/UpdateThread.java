/*
 * Builds and shows one widget's image off the main thread. run takes the image time and row URLs
 * from the service's shared AmedasImage, fetches each row missing from sTempPath with download,
 * merges several rows with margeRows into one file, decodes it and draws the widget bitmap with
 * drawWidget. The RemoteViews update is posted to the unlock receiver's handler, and the widget's
 * preferences then record the update time and the shown file. Every failure stops the run and goes
 * through setError. All settings arrive through the constructor and are only read afterwards.
 */
package net.telbeza.AmedasWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static net.telbeza.AmedasWidget.AmedasWidgetService.bCheckLock;
import static net.telbeza.AmedasWidget.AmedasWidgetService.waitUnlock;

/**
 * Updates one widget on its own thread: downloads the image rows of the widget's type, area, layer
 * and tile into sTempPath, merges them as ImageDownloadCacheTask does, draws the widget bitmap with
 * the widget's options and shows it. Any failure shows the error text through setErrorWidget.
 */
class UpdateThread implements Runnable {
	static String TAG = "AmedasWidget_ut";

	/**
	 * Its handler runs every RemoteViews change, both on success and in setError.
	 */
	UnlockReceiver unlockReceiver;
	SharedPreferences p;
	int iAppWidgetNow;
	boolean bIsClip;
	int iTileX;
	int iTileY;
	int iImageType;
	int iImageArea;
	boolean bMovePos;
	int iTileZoom;
	int iImageLayerIndex;
	long lTimeNow;
	boolean bHalf;
	int iImagePrev;
	double[] dRate;
	boolean bUseJPG;
	boolean bConvertColor;
	String sVer;
	boolean bTransParentBG;
	String sTempPath;
	/**
	 * Used only in the start log line.
	 */
	int iAppWidgetTmp;
	/**
	 * When true, an existing merged file is rebuilt from its rows; row files already on disk are
	 * reused whatever its value.
	 */
	boolean bUpdateFlag;
	Context context;
	boolean bNegaImage;
	String sSize;
	int iSkinType;
	boolean bDrawPos;
	RemoteViews rv;
	/**
	 * The file shown last time; it is only compared with the new file for the log.
	 */
	String sFilePath;
	boolean bDrawDate;
	boolean bDrawWhiteDate;
	/**
	 * Text settings: empty means the default used in drawWidget, otherwise the text is parsed as a
	 * float.
	 */
	String sDrawDateSize;
	String sDrawDatePos;

	UpdateThread(UnlockReceiver unlockReceiverIn, SharedPreferences pIn, int iAppWidgetNowIn, boolean bIsClipIn,
				 int iTileXIn, int iTileYIn, int iImageTypeIn, int iImageAreaIn, boolean bMovePosIn, int iTileZoomIn,
				 int iImageLayerIndexIn, long lTimeNowIn, boolean bHalfIn, int iImagePrevIn, double[] dRateIn,
				 boolean bUseJPGIn, boolean bConvertColorIn, String sVerIn, boolean bTransParentBGIn,
				 String sTempPathIn, int iAppWidgetTmpIn, boolean bUpdateFlagIn, Context contextIn,
				 boolean bNegaImageIn, String sSizeIn, int iSkinTypeIn, boolean bDrawPosIn, RemoteViews rvIn,
				 String sFilePathIn, boolean bDrawDateIn, boolean bDrawWhiteDateIn,
				 String sDrawDateSizeIn, String sDrawDatePosIn) {
		unlockReceiver = unlockReceiverIn;
		p = pIn;
		iAppWidgetNow = iAppWidgetNowIn;
		bIsClip = bIsClipIn;
		iTileX = iTileXIn;
		iTileY = iTileYIn;
		iImageType = iImageTypeIn;
		iImageArea = iImageAreaIn;
		bMovePos = bMovePosIn;
		iTileZoom = iTileZoomIn;
		iImageLayerIndex = iImageLayerIndexIn;
		lTimeNow = lTimeNowIn;
		bHalf = bHalfIn;
		iImagePrev = iImagePrevIn;
		dRate = dRateIn;
		bUseJPG = bUseJPGIn;
		bConvertColor = bConvertColorIn;
		sVer = sVerIn;
		bTransParentBG = bTransParentBGIn;
		sTempPath = sTempPathIn;
		iAppWidgetTmp = iAppWidgetTmpIn;
		bUpdateFlag = bUpdateFlagIn;
		context = contextIn;
		bNegaImage = bNegaImageIn;
		sSize = sSizeIn;
		iSkinType = iSkinTypeIn;
		bDrawPos = bDrawPosIn;
		rv = rvIn;
		sFilePath = sFilePathIn;
		bDrawDate = bDrawDateIn;
		bDrawWhiteDate = bDrawWhiteDateIn;
		sDrawDateSize = sDrawDateSizeIn;
		sDrawDatePos = sDrawDatePosIn;
	}

	@Override
	public void run() {
		AmedasImage aiImage = AmedasWidgetService.aiImage;
		if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " UpdateThread start " + iAppWidgetTmp);

		// This one time is passed to getImageUrls to name the rows and to getTimeText for the
		// date, so both always agree.
		long lImageTime = aiImage.getImageTime(iImageType, lTimeNow, bHalf, iImagePrev);
		String[] sUrls = aiImage.getImageUrls(context, iImageType, iImageArea, iImageLayerIndex, iTileX, iTileY, iTileZoom, lImageTime, dRate, bUseJPG, sVer);

		// Each row is kept in sTempPath under the last path segment of its URL without '?', as
		// ImageDownloadCacheTask names its cache files. A file already there is used as it is.
		String[] sRowFiles = new String[sUrls.length];
		String sMargeName = "";
		for(int i = 0; i < sUrls.length; i++){
			// The name is what follows the last '/', with '?' removed, e.g. '.../a/b.png?' gives
			// 'b.png'.
			String[] strs = sUrls[i].split("/");
			String sFileName = strs[strs.length - 1].replace("?", "");
			sRowFiles[i] = sTempPath + "/" + sFileName;
			// The merged name joins every row's file name with the '-000000000000-' part removed,
			// so the same row set always maps to the same merged file.
			sMargeName += sFileName.replace("-000000000000-", "");
			// Short-circuit: download runs only for rows not yet on disk, and one failed row
			// aborts the whole update before any merge.
			if(!new File(sRowFiles[i]).exists() && !download(sUrls[i], sRowFiles[i])){
				setError();
				return;
			}
		}

		// Several rows are merged once into a file named after the rows, rebuilt when the widget
		// was flagged for an update.
		String sShowFile = sRowFiles[0];
		if(1 < sRowFiles.length){
			sShowFile = sTempPath + "/" + sMargeName;
			if(!new File(sShowFile).exists() || bUpdateFlag){
				Bitmap bmpMarge = margeRows(aiImage, sRowFiles);
				if(bmpMarge == null){
					setError();
					return;
				}
				aiImage.saveBitmapToDataPath(sShowFile, bmpMarge, context);
				bmpMarge.recycle();
			}
		}
		if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " file " + sShowFile + (sShowFile.equals(sFilePath) ? " (same)" : " (new)"));

		// With a single row the row file itself is decoded, with no copy.
		Bitmap bmpSrc = decodeBitmap(sShowFile);
		if(bmpSrc == null){
			setError();
			return;
		}

		// final so the posted Runnable can read them.
		final String sTimeText = aiImage.getTimeText(iImageType, iImageArea, iImagePrev, lImageTime);
		final Bitmap bmpWidget = drawWidget(aiImage, bmpSrc, sTimeText);
		// Only bmpWidget outlives this point; the posted Runnable still uses it.
		bmpSrc.recycle();

		// The widget change runs later on the handler's thread, so the preferences below may be
		// written before the new image shows.
		unlockReceiver.handler.post(new Runnable() {
			@Override
			public void run() {
				rv.setImageViewBitmap(R.id.imageViewMap, bmpWidget);
				// The date is drawn into the image (draw_date); the text view carries only the error text.
				rv.setTextViewText(R.id.textViewDate, "");
				setClick();
				AppWidgetManager.getInstance(context).updateAppWidget(iAppWidgetNow, rv);
			}
		});

		// Clears both the pending-update and the in-progress flag and stores the shown file under
		// tmp_file.
		SharedPreferences.Editor editor = p.edit();
		editor.putLong("update_time" + iAppWidgetNow, lTimeNow);
		editor.putBoolean("Update" + iAppWidgetNow, false);
		editor.putBoolean("updateing" + iAppWidgetNow, false);
		editor.putString("tmp_file" + iAppWidgetNow, sShowFile);
		// When bCheckLock is set, apply waits until waitUnlock(p) returns.
		if (bCheckLock) waitUnlock(p);
		editor.apply();

		aiImage.setLastUpdateTimesAndAddFileCheck(context, iAppWidgetNow, lImageTime, lTimeNow, iImageType, iImageArea, iImagePrev, sShowFile);
		if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " UpdateThread end");
	}

	// Downloads one row; false on no answer or a status other than 200.
	boolean download(String sUrl, String sPath){
		if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " URL " + sUrl);
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(sUrl).openConnection();
			// Both timeouts are 10 s, so a stalled server fails the row instead of holding the
			// thread.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
				if(AmedasWidgetService.bLogMode) MyLog.d(TAG, "wn" + iAppWidgetNow + " HttpStatus " + con.getResponseCode());
				return false;
			}
			InputStream in = con.getInputStream();
			// false overwrites any older file at the path.
			OutputStream out = new FileOutputStream(sPath, false);
			byte[] buffer = new byte[4096];
			int iSize;
			// read returns -1 at the end of the stream; a 0 also ends the loop.
			while ((iSize = in.read(buffer)) > 0) {
				out.write(buffer, 0, iSize);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			MyLog.MyPrintStackTrace(TAG, e);
			new File(sPath).delete();	// 途中まで書いたファイルは残さない
			return false;
		} finally {
			// Runs on every path, including the early return for a bad status.
			if(con != null) con.disconnect();
		}
	}

	// Reads an image file as ImageDownloadCacheTask does (stream from the file); null when unreadable.
	Bitmap decodeBitmap(String sPath){
		try {
			InputStream in = new FileInputStream(sPath);
			// decodeStream returns null for data it cannot decode, which callers handle like a
			// missing file.
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			return bmp;
		} catch (Exception e) {
			MyLog.MyPrintStackTrace(TAG, e);
			return null;
		}
	}

	// Merges the rows in row order with each row's alpha and PorterDuff mode, every row scaled to
	// the size of the first one that decodes (as ImageDownloadCacheTask does).
	Bitmap margeRows(AmedasImage aiImage, String[] sRowFiles){
		Bitmap bmpOutput = null;
		Canvas canvasOutput = null;
		Paint paint = new Paint();
		// A row that fails to decode is skipped, so the result is null only when no row decodes.
		for(int i = 0; i < sRowFiles.length; i++){
			Bitmap bmpRow = decodeBitmap(sRowFiles[i]);
			if(bmpRow == null){
				if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " row " + i + " == null");
				continue;
			}
			if(bmpOutput == null){
				// The first decoded row fixes the output size: e.g. a 512x512 first row makes a
				// later 1024x1024 row scale down to 512x512.
				bmpOutput = Bitmap.createBitmap(bmpRow.getWidth(), bmpRow.getHeight(), Bitmap.Config.ARGB_8888);
				canvasOutput = new Canvas(bmpOutput);
			}
			// i counts positions in sRowFiles, skipped rows included, so each row keeps its own
			// alpha and mode.
			paint.setAlpha(aiImage.getLayerAlpha(iImageType, iImageArea, iImageLayerIndex, i));
			paint.setXfermode(new PorterDuffXfermode(aiImage.getLayerMargeType(iImageType, iImageArea, iImageLayerIndex, i)));
			canvasOutput.drawBitmap(bmpRow, new Rect(0, 0, bmpRow.getWidth(), bmpRow.getHeight()),
					new Rect(0, 0, bmpOutput.getWidth(), bmpOutput.getHeight()), paint);
			bmpRow.recycle();
		}
		return bmpOutput;
	}

	// Draws the widget bitmap: the widget size in dp (cells of 74 dp) times fHDRate, the frame of
	// the skin, the image cut to the widget's shape, the position mark and the date.
	Bitmap drawWidget(AmedasImage aiImage, Bitmap bmpSrc, String sTimeText){
		float fRate = AmedasWidgetService.fHDRate;
		// Any size not matched below keeps 294x294 dp; 4x1 and 4x2 keep the 294 dp width.
		int iWidthDp = 294;
		int iHeightDp = 294;
		if(sSize.equals("2x2")){
			iWidthDp = 146;
			iHeightDp = 146;
		}else if(sSize.equals("3x3")){
			iWidthDp = 220;
			iHeightDp = 220;
		}else if(sSize.equals("4x1")){
			iHeightDp = 72;
		}else if(sSize.equals("4x2")){
			iHeightDp = 146;
		}
		// E.g. 4x2 at fHDRate 2 gives a 588x292 px bitmap.
		int iWidth = Math.round(iWidthDp * fRate);
		int iHeight = Math.round(iHeightDp * fRate);
		Bitmap bmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		// skin 0 標準の枠, 1 枠なし, 2 黒枠
		float fFrame = (iSkinType == 1) ? 0 : 3 * fRate;
		RectF rfDst = new RectF(fFrame, fFrame, iWidth - fFrame, iHeight - fFrame);

		// The part of the image shown has the widget's shape: the whole image, or with clipping
		// half of it around the tile centre or, with move_pos, around the current position.
		int iSrcW = bmpSrc.getWidth();
		int iSrcH = bmpSrc.getHeight();
		// The cut keeps the destination's aspect, using the full width unless that needs more
		// height than the image has; e.g. a 512x512 image into a 4x2 widget at rate 1 (288x140
		// inside the frame) cuts about 512x249.
		float fAspect = rfDst.width() / rfDst.height();
		float fCutW = iSrcW;
		float fCutH = iSrcW / fAspect;
		if(iSrcH < fCutH){
			fCutH = iSrcH;
			fCutW = iSrcH * fAspect;
		}
		PointF pfPos = new PointF(0, 0);
		// The position is looked up only when it is needed and the service's location is not
		// exactly 0,0.
		if((bDrawPos || bMovePos) && !(AmedasWidgetService.dLatitude == 0.0 && AmedasWidgetService.dLongitude == 0.0)){
			// The lock keeps this pair of calls on the shared AmedasImage from interleaving with
			// other threads.
			synchronized (aiImage) {
				aiImage.setTransScale(0, 0, 0, 0);
				pfPos = aiImage.convertLocToPos(AmedasWidgetService.dLatitude, AmedasWidgetService.dLongitude, iImageType, iImageArea, iTileX, iTileY, iTileZoom);
			}
		}
		// A result of exactly 0,0 counts as no position, the same as an unset location.
		boolean bIsPos = !(pfPos.x == 0 && pfPos.y == 0);
		float fCenterX = iSrcW / 2.0f;
		float fCenterY = iSrcH / 2.0f;
		// Halving both sides shows a quarter of the area at twice the scale; only move_pos with a
		// known position moves the centre, while clip alone keeps the image centre.
		if(bIsClip || bMovePos){
			fCutW /= 2;
			fCutH /= 2;
			if(bMovePos && bIsPos){
				fCenterX = pfPos.x;
				fCenterY = pfPos.y;
			}
		}
		// Clamped so the cut stays inside the image: e.g. width 512, cut 256 and centre x 480 give
		// min(256, 352) = 256.
		float fLeft = Math.max(0, Math.min(iSrcW - fCutW, fCenterX - fCutW / 2));
		float fTop = Math.max(0, Math.min(iSrcH - fCutH, fCenterY - fCutH / 2));
		Rect rSrc = new Rect(Math.round(fLeft), Math.round(fTop), Math.round(fLeft + fCutW), Math.round(fTop + fCutH));

		// 色変換(彩度を上げる)とネガ反転は背景にも同じく掛ける
		Paint paintImage = new Paint(Paint.FILTER_BITMAP_FLAG);
		if(bConvertColor || bNegaImage){
			ColorMatrix cm = new ColorMatrix();
			if(bConvertColor) cm.setSaturation(1.5f);
			// postConcat applies the inversion after the saturation, so each colour channel
			// becomes 255 minus the saturated value and alpha is kept.
			if(bNegaImage) cm.postConcat(new ColorMatrix(new float[]{
					-1, 0, 0, 0, 255,
					0, -1, 0, 0, 255,
					0, 0, -1, 0, 255,
					0, 0, 0, 1, 0}));
			paintImage.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		if(!bTransParentBG){
			// The background paint copies the filter, so with nega the white background is drawn
			// black.
			Paint paintBG = new Paint(paintImage);
			paintBG.setColor(Color.WHITE);
			canvas.drawRect(rfDst, paintBG);
		}
		canvas.drawBitmap(bmpSrc, rSrc, rfDst, paintImage);

		if(0 < fFrame){
			Paint paintFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintFrame.setStyle(Paint.Style.STROKE);
			paintFrame.setStrokeWidth(fFrame);
			paintFrame.setColor(iSkinType == 2 ? Color.BLACK : Color.rgb(200, 200, 200));
			// The stroke is centred on a rectangle inset by half its width, so it covers exactly
			// the fFrame border around rfDst.
			canvas.drawRect(fFrame / 2, fFrame / 2, iWidth - fFrame / 2, iHeight - fFrame / 2, paintFrame);
		}

		if(bDrawPos && bIsPos){
			// Maps the image position through rSrc onto rfDst, e.g. pfPos.x 300, rSrc.left 256,
			// width 256 and rfDst from 3 to 291 give 3 + 44 * 288 / 256 = 52.5.
			float fX = rfDst.left + (pfPos.x - rSrc.left) * rfDst.width() / rSrc.width();
			float fY = rfDst.top + (pfPos.y - rSrc.top) * rfDst.height() / rSrc.height();
			// A position outside the part that is shown draws no mark.
			if(rfDst.contains(fX, fY)){
				float fMark = 6 * fRate;
				Paint paintPos = new Paint(Paint.ANTI_ALIAS_FLAG);
				paintPos.setColor(Color.RED);
				paintPos.setStrokeWidth(2 * fRate);
				canvas.drawLine(fX - fMark, fY, fX + fMark, fY, paintPos);
				canvas.drawLine(fX, fY - fMark, fX, fY + fMark, paintPos);
			}
		}

		// 日付: 文字の大きさ size_date (sp)、位置 pos_date (上端からのベースライン dp)
		if(bDrawDate){
			Paint paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintDate.setColor(bDrawWhiteDate ? Color.WHITE : Color.BLACK);
			// A setting the user has emptied is drawn at its default (13 sp, 15 dp).
			paintDate.setTextSize((sDrawDateSize.isEmpty() ? 13 : Float.parseFloat(sDrawDateSize)) * fRate);
			// The text starts 4 dp inside the frame, and both defaults are scaled by fRate like
			// the parsed values.
			canvas.drawText(sTimeText, fFrame + 4 * fRate, (sDrawDatePos.isEmpty() ? 15 : Float.parseFloat(sDrawDatePos)) * fRate, paintDate);
		}
		if(AmedasWidgetService.bLogMode) MyLog.v(TAG, "wn" + iAppWidgetNow + " bitmap " + iWidth + "x" + iHeight + " src " + rSrc);
		return bmp;
	}

	// The map tap opens the main screen for this widget, wired as AmedasWidgetService does.
	void setClick(){
		Intent mainIntent = new Intent(context, AmedasWidgetService.class);
		mainIntent.setAction("net.telbeza.AmedasWidgetService.ACTION_BTNCLICK");
		mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iAppWidgetNow);
		// The widget id as request code keeps each widget's PendingIntent apart, since intents
		// that differ only in extras would match.
		PendingIntent pending = PendingIntent.getService(
				context,
				iAppWidgetNow,
				mainIntent,
				PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.imageViewMap, pending);
	}

	// The error text is set, and the widget updated, on the receiver's main-thread handler.
	void setError(){
		if(AmedasWidgetService.bLogMode) MyLog.d(TAG, "wn" + iAppWidgetNow + " update error");
		AmedasWidgetService.setErrorWidget(unlockReceiver.handler, p, context, rv, iAppWidgetNow);
	}
}
