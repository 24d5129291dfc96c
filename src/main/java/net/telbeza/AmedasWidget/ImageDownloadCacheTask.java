/*
 * Downloads a list of image URLs in the background into a cache folder, reusing files already
 * there, and shows the result in a ScalableView once every row of images has at least one file.
 * URLs are grouped into rows by index modulo iRowNum. doInBackground fills per-row counters and
 * stops as soon as every row is covered, publishing the index of the URL that completed the set.
 * onProgressUpdate then runs on the main thread: it shows the single file or builds one layered
 * bitmap from the latest file of each row, and applies tile position, time text and status
 * colours. onPostExecute follows, marks the layout red on failure or blue on success, records the
 * update and a finish marker, and then drops every view and activity reference.
 */
package net.telbeza.AmedasWidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Takes URLs as String parameters and publishes one Integer, the index of the URL that completed
 * the set. As with any AsyncTask, one instance runs once.
 */
public class ImageDownloadCacheTask extends AsyncTask<String, Integer, Void> {
	static String TAG = "AmedasWidget_idct";
    boolean bLogMode = false;	//	ログを出力させるか？
    /**
     * When false, onProgressUpdate skips all drawing but still updates the activity's
     * selected-index state and download counter.
     */
    boolean bIsDraw = true;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBar2;
	private RelativeLayout mRelativeLayout;
    /**
     * Holds one entry per URL, in URL order: the cache path once the file is present or
     * downloaded, otherwise an empty string.
     */
    private ArrayList<String> filenameList;
    private String mFolder;
    String filename_image;
    /**
     * Set once the image is shown or the task has ended without success, and read through
     * IsFinished().
     */
    boolean bIsFinished = false;
	/**
	 * With true, display resizes the image. With false, resizing is off, and bIsKeepPosSize below
	 * also skips the size update.
	 */
	boolean bIsResetPos = true;
	boolean bIsKeepPosSize = false;
	boolean bIsForceUpdate = false;
	/**
	 * When the task ends without success, moves the seek bar back one step from the position
	 * captured in the constructor.
	 */
	boolean bIsBackError = false;
	/**
	 * Reset before each URL, so the elapsed time shown in log mode runs from the start of the last
	 * URL handled until display.
	 */
	long lStartLoadTime = 0;
	int iDownloadSize = 0;
	private ScalableView mImageView;
	private SeekBar mSeekBarTime;
	/**
	 * Seek bar position captured at construction; later seeking does not change it.
	 */
	int iSeekIndex;
	/**
	 * Only onProgressUpdate sets this. AsyncTask delivers published progress to the main thread
	 * before the result, so onPostExecute sees the final value.
	 */
	boolean bIsSuccess = false;
	boolean bIsFirstTime;
	AmedasAppActivity mAmedasApp;
	
	//	複数画像マージ用のパラメータ
	int iRowNum = 1;
	/**
	 * Per-row bookkeeping, sized iRowNum: the number of successful URLs in the row, the URL index
	 * of the latest success, and that URL's file name. Row 0's count also picks the status colour
	 * after display.
	 */
	int[] iSuccessCount = null;
	int[] iSuccessIndex = null;
	String[] sSuccessFileName = null;
	int iLayerType;
	
	//	AD取得用
	String sAdType = null;
	String sServerRate = null;
	
	//	ダミーURL使用フラグ
	boolean mUseDummy = false;
	
	//	対応する画像インデックス
	int iImageIndex;
	int iImageAreaIndex;
	int iImagePrev;
	int iTilePosX;
	int iTilePosY;
	int iTileZoom;
	int iTilePosXPrev;
	int iTilePosYPrev;
	int iTileZoomPrev;
	long mTime = 0;
	String mTimeStamp;
	int iWidgetID;
	
	/**
	 * Two characters cut from the request URL, shown in log mode after the time text.
	 */
	String sServerNum = "";
	
	/**
	 * Main-looper handler used to touch views from doInBackground and to delay the seek-bar
	 * step-back.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Captures the views, the activity and the image and tile indices the later steps need, and
	 * sizes the per-row arrays to iRowNumIn. iRowNumIn must be at least 1, because doInBackground
	 * takes the URL index modulo it and onProgressUpdate reads row 0.
	 */
	public ImageDownloadCacheTask(int iWidgetIDArg, String sCachePath, String sTimeStamp, long time, int iRowNumIn, int iLayerTypeIn, ScalableView imageView, ProgressBar pb, ProgressBar pb2, RelativeLayout rl, SeekBar mSeekBarTimeIn, AmedasAppActivity mAmedasAppIn, boolean bIsForceUpdateIn, boolean bIsFirstTimeIn, boolean bIsBackErrorIn, boolean bLogModeIn, boolean bUseDummyIn, int iImageIndexIn, int iImageAreaIndexIn, int iImagePrevIn, int iTilePosXIn, int iTilePosYIn, int iTileZoomIn, int iTilePosXPrevIn, int iTilePosYPrevIn, int iTileZoomPrevIn) {
        super();
        int i;
        iWidgetID = iWidgetIDArg;
        mFolder = sCachePath;
        mTimeStamp = sTimeStamp;
        mTime = time;
        mImageView = imageView;
        filenameList = new ArrayList<String>();
        mProgressBar = pb;
        mProgressBar2 = pb2;
        mRelativeLayout = rl;
        bIsForceUpdate = bIsForceUpdateIn;
        bIsBackError = bIsBackErrorIn;
        mSeekBarTime = mSeekBarTimeIn;
        // The seek bar is optional; without it no step-back can happen.
        if(mSeekBarTime != null){
        	iSeekIndex = mSeekBarTime.getProgress();
        }
        bIsFirstTime = bIsFirstTimeIn;
        mAmedasApp = mAmedasAppIn;
        mUseDummy = bUseDummyIn;
        
        iImageIndex = iImageIndexIn;
        iImageAreaIndex = iImageAreaIndexIn;
        iImagePrev = iImagePrevIn;
        iTilePosX = iTilePosXIn;
        iTilePosY = iTilePosYIn;
        iTileZoom = iTileZoomIn;
        iTilePosXPrev = iTilePosXPrevIn;
        iTilePosYPrev = iTilePosYPrevIn;
        iTileZoomPrev = iTileZoomPrevIn;
        iRowNum = iRowNumIn;
        iLayerType = iLayerTypeIn;
        
        iSuccessCount = new int[iRowNumIn];
        iSuccessIndex = new int[iRowNumIn];
        sSuccessFileName = new String[iRowNumIn];
        for(i = 0 ; i < iSuccessCount.length ; i++){
        	iSuccessCount[i] = 0;
        	iSuccessIndex[i] = 0;
        	sSuccessFileName[i] = "";
        }
        
        bLogMode = bLogModeIn;
        // Creates the cache folder, with any missing parents, before any download writes into it.
        File fl = new File(sCachePath);
        if(fl.exists() == false){
        	fl.mkdirs();
        }
    }

	/**
	 * Runs on the main thread after doInBackground and after any published progress has been
	 * handled.
	 */
	@Override
	protected void onPostExecute(Void result){
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "onPostExecute");
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "bIsBackError " + bIsBackError);
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "iDownloadSize " + iDownloadSize);
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "mSeekBarTime " + mSeekBarTime);
		if(mSeekBarTime != null){
			if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "mSeekBarTime.getProgress() " + mSeekBarTime.getProgress());
		}
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "iSeekIndex " + iSeekIndex);
		
		// The seek bar is copied into a local because the field is nulled at the end of this
		// method, before the 200 ms delayed runnable runs. With iSeekIndex 5, the bar returns to
		// 4.
		if(bIsBackError == true){	//	シーク途中でエラーの場合は１つ戻す。
			if(bIsSuccess == false){
				if(mSeekBarTime != null){
					if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "setProgress(iSeekIndex-1)");
			        final SeekBar seekBarTmp = mSeekBarTime;
				    handler.postDelayed(new Runnable(){
				        public void run(){
				        	seekBarTmp.setProgress(iSeekIndex - 1);
				        }
				    }, 200);
				}
			}
		}
		
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "onPostExecute point2");
		// Failure path: hide the spinners, turn the status layout red and let the user pick images
		// again.
		if(bIsSuccess == false){
			if(mProgressBar != null){
				mProgressBar.setVisibility(View.GONE);
			}
			if(mProgressBar2 != null){
				mProgressBar2.setVisibility(View.GONE);
			}
			if(mRelativeLayout != null)
				mRelativeLayout.setBackgroundColor(Color.argb(255, 255, 0, 0));
			
			bIsFinished = true;
			//	画像選択ができるようにするコード
			if(mAmedasApp != null)
			if(mAmedasApp.textViewTime != null){
				// The loading flag is cleared here only when the activity and its time text view
				// are present.
				mImageView.bIsLoading = false;
				if(bLogMode)if(mAmedasApp != null)MyLog.d(TAG, "bIsLoading = false (IDCT x)");
				// In log mode, the time text gets the server characters, the elapsed seconds to
				// one decimal and an E suffix; 2340 ms shows as 2.3.
				if(bLogMode){
					String strDisp = mAmedasApp.aiImageApp.getTimeText(iImageIndex, iImageAreaIndex, iImagePrev, mTime);
					DecimalFormat df2 = new DecimalFormat("##.#");
					strDisp += " " + sServerNum + ":" + df2.format((System.currentTimeMillis() - lStartLoadTime)/1000.0);
					mAmedasApp.textViewTime.setText(strDisp + "E");
				}
			}
		}else{
			// Success path: a blue background, replacing the green or grey that onProgressUpdate
			// may have set.
			if(mRelativeLayout != null)
				mRelativeLayout.setBackgroundColor(Color.argb(255, 64, 64, 255));
			if(mAmedasApp != null){
	
				//	最終更新時間を記録
				if(iWidgetID >= 0){
					mAmedasApp.aiImageApp.setLastUpdateTimesAndAddFileCheck(mAmedasApp.getApplicationContext(), iWidgetID, mTime, System.currentTimeMillis(), iImageIndex, iImageAreaIndex, iImagePrev, filename_image);
				}
				
				mImageView.bIsLoading = false;
				if(bLogMode)if(mAmedasApp != null)MyLog.d(TAG, "bIsLoading = false (IDCT o)");
			}
			
		    // Writes an empty marker at the folder path plus .fin, so it sits beside the folder
		    // rather than inside it; for a folder /a/b the marker is /a/b.fin.
		    try {
		        OutputStream out = new FileOutputStream(mFolder + ".fin", false);
		        out.close();
		    } catch (FileNotFoundException e) {
		    	if(mAmedasApp != null)MyLog.MyPrintStackTrace(TAG,e);
		    } catch (IOException e) {
		    	if(mAmedasApp != null)MyLog.MyPrintStackTrace(TAG,e);
		    }
		}
		// Drops every view, list and activity reference so the finished task keeps none of them
		// reachable. Nothing may use these fields after this point.
		mFolder = null;
        mImageView = null;
        mProgressBar = null;
        mProgressBar2 = null;
        mRelativeLayout = null;
        mSeekBarTime = null;
        int i;
        for(i = 0 ; i < filenameList.size() ; i++){
        	filenameList.set(i, null);
        }
        filenameList = null;
        handler = null;
        mAmedasApp = null;
	}
	
	/**
	 * Runs on the main thread with the index of the URL that completed every row. doInBackground
	 * returns right after publishing, so this runs at most once per task. It marks success, picks
	 * or builds the file to show, displays it and updates the activity's selection state.
	 */
	@Override
	protected void onProgressUpdate(Integer... values){
	    if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "onProgressUpdate " + values[0]);
		bIsSuccess = true;	//	成功したことにする
		bIsFinished = true;
		
		if(bIsDraw){
	        File file = null;
	        // With a single row, values[0] is the URL whose file completed the set.
	        if(iRowNum == 1){	//	画像１つだけなのでそのままファイル名を返す
				file = new File(filenameList.get(values[0]));
				if(mAmedasApp != null) mAmedasApp.sDisplayImagePath = filenameList.get(values[0]);
			}else{
		        //	複数画像の場合は合成を行う
				
		        File fileMarge;
		        
				int iRow;
				String sMargeFileName = "";
				// The merged file name joins each row's latest file name with the token
				// -000000000000- removed, so the same set of layers maps to the same cached merge.
				for(iRow  = 0 ; iRow < iSuccessIndex.length ; iRow++){
					sMargeFileName += sSuccessFileName[iRow].replace("-000000000000-", "");
				}
				String sMargeFilePath = mFolder + "/" + sMargeFileName;
				if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "sMargeFilePath " + sMargeFilePath);
				fileMarge = new File(sMargeFilePath);
				// A merge already on disk is reused unless a forced update was asked for.
				if(fileMarge.exists() == true && bIsForceUpdate == false){
					if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "Exist MargeFile");
					file = new File(sMargeFilePath);
					if(mAmedasApp != null) mAmedasApp.sDisplayImagePath = sMargeFilePath;
				}else{
					if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "Not Exist MargeFile");
			        Bitmap bmpOutput = null;
			        Canvas canvasOutput = null;
			        Paint paint = null;
			        InputStream in = null;
					// Layers are drawn in row order, row 0 at the bottom, each from the latest
					// successful URL of its row.
					for(iRow = 0 ; iRow < iSuccessIndex.length ; iRow++){
				        File fileLayer = new File(filenameList.get(iSuccessIndex[iRow]));
						
						// If opening fails, in stays null and no bitmap is decoded, so the row is
						// skipped. Clearing in at the end of each pass keeps a stream from the
						// previous row from being reused.
						try {
							in = new FileInputStream(fileLayer);
						} catch (FileNotFoundException e) {
							if(mAmedasApp != null)MyLog.MyPrintStackTrace(TAG,e);
						}
	
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						Bitmap bmpSrc = BitmapFactory.decodeStream(in, null, options);
						
						if(bmpSrc != null){
							// The first layer that decodes fixes the output size and config; later
							// layers are scaled to it.
							if(bmpOutput == null){
								
								Bitmap.Config configSrc = bmpSrc.getConfig();
								if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
									configSrc = Bitmap.Config.ARGB_4444;	//	GINGERBREADの場合は強制的にこの指定にする
								}
								bmpOutput = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), configSrc);
								canvasOutput = new Canvas(bmpOutput);
								paint = new Paint();
							}
							
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "iLayerMargeType " + mAmedasApp.aiImageApp.getLayerMargeType(iImageIndex, iImageAreaIndex, iLayerType, iRow));
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "bmpOutput.getWidth() " + bmpOutput.getWidth());
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "bmpSrc.getWidth() " + bmpSrc.getWidth());
				
					        Rect rectSrc = null;
					        Rect rectDst = null;
		
							// The alpha and Porter-Duff mode for each layer come from the image
							// settings for this row and layer type.
							if(mAmedasApp != null)paint.setAlpha(mAmedasApp.aiImageApp.getLayerAlpha(iImageIndex, iImageAreaIndex, iLayerType, iRow));
							if(mAmedasApp != null)paint.setXfermode(new PorterDuffXfermode(mAmedasApp.aiImageApp.getLayerMargeType(iImageIndex, iImageAreaIndex, iLayerType, iRow)));
							
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "i " + iRow);
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "getLayerAlpha " + mAmedasApp.aiImageApp.getLayerAlpha(iImageIndex, iImageAreaIndex, iLayerType, iRow));
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "getLayerMargeType " + mAmedasApp.aiImageApp.getLayerMargeType(iImageIndex, iImageAreaIndex, iLayerType, iRow));
							
							// A layer of the same size is drawn at the origin. Otherwise the whole
							// source is stretched to the output rectangle; a 256x256 layer over a
							// 512x512 base is doubled.
							if(bmpOutput.getWidth() == bmpSrc.getWidth() && bmpOutput.getHeight() == bmpSrc.getHeight()){
								canvasOutput.drawBitmap(bmpSrc, 0, 0, paint);
							}else{
								rectSrc = new Rect(0, 0, bmpSrc.getWidth(), bmpSrc.getHeight());
								rectDst = new Rect(0, 0, bmpOutput.getWidth(), bmpOutput.getHeight());
								canvasOutput.drawBitmap(bmpSrc, rectSrc, rectDst, paint);
							}
	                        if(bLogMode)if(mAmedasApp != null){
	                        	MyLog.v(TAG, "drawBitmap");
	                        }
							// Each source bitmap is recycled right after drawing; only the output
							// bitmap is kept.
							bmpSrc.recycle();
							
						}else{
		                    if(bLogMode)if(mAmedasApp != null){
		                    	MyLog.v(TAG, "vmpSrc == null");
		                    }
						}	//	if(bmpSrc != null)
						
						if(in != null){
							try {
								in.close();
							} catch (IOException e) {
								if(mAmedasApp != null)MyLog.MyPrintStackTrace(TAG,e);
							}
							in = null;
						}
					}
			
					// Saves the merge under sMargeFilePath so later runs can reuse it, then
					// recycles it. The view loads the saved file by URI, so nothing is shown when
					// no layer decoded.
					if(bmpOutput != null){
						if(mAmedasApp != null)mAmedasApp.aiImageApp.saveBitmapToDataPath(sMargeFilePath, bmpOutput, mAmedasApp.getApplicationContext());
					}
					
				    if(bmpOutput != null){
				    	bmpOutput.recycle();
				    	file = new File(sMargeFilePath);
						if(mAmedasApp != null) mAmedasApp.sDisplayImagePath = sMargeFilePath;
				    }
				}
			}	//	if(iRowNum == 1)
	        if(file != null){
		    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "parh name = " + file.getAbsolutePath());
		    	mImageView.setVisibility(View.VISIBLE);
		    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "VISIBLE");
		        // Clearing the URI first makes the view reload even when the path matches the one
		        // already shown, as with a file downloaded again.
		        mImageView.setImageURI(null);
		        mImageView.setImageURI(Uri.fromFile(file));
		    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "setImageURI end");
		        //	AD情報を設定
		        mImageView.setAdType(sAdType);
		        mImageView.setServerRate(sServerRate);
				
				//	タイルモードの場合は位置を設定する
				if(mAmedasApp != null && mImageView.bIsSubView == false){
					if(mAmedasApp.aiImageApp.isTileMode(iImageIndex, iImageAreaIndex)){
						if(bIsResetPos){
					    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "bIsResetPos = true");
							mImageView.setResizeImage(false);
					    	mImageView.moveTile(iTilePosX, iTilePosY, iTileZoom, iTilePosXPrev, iTilePosYPrev, iTileZoomPrev);
					    	mAmedasApp.iDisplayTileZoom.set(iImageIndex, iTileZoom);
					    	mAmedasApp.iDisplayTileX.set(iImageIndex, iTilePosX);
					    	mAmedasApp.iDisplayTileY.set(iImageIndex, iTilePosY);
							mImageView.repairTileZoomAndPos();
						}else{
					    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "bIsResetPos = false");
							mImageView.setResizeImage(false);
					    	mImageView.moveTile(iTilePosX, iTilePosY, iTileZoom, iTilePosXPrev, iTilePosYPrev, iTileZoomPrev);
					    	mAmedasApp.iDisplayTileZoom.set(iImageIndex, iTileZoom);
					    	mAmedasApp.iDisplayTileX.set(iImageIndex, iTilePosX);
					    	mAmedasApp.iDisplayTileY.set(iImageIndex, iTilePosY);
							mImageView.repairTileZoomAndPos();
						}
		               	
		            	// After the tile moves, the location marker is rebuilt: the scale is
		            	// reset, then the list is cleared and refilled with the current latitude
		            	// and longitude, converted using the displayed image's area and tile.
		            	if(mAmedasApp != null)mAmedasApp.resetCacheIndicator();

		            	if(mAmedasApp != null && mAmedasApp.pfPosList != null)mAmedasApp.aiImageApp.setTransScale(0, 0, 0, 0);
		            	
		            	if(mAmedasApp != null && mAmedasApp.pfPosList != null)mAmedasApp.pfPosList.clear();	//	初期化
		            	
		            	if(mAmedasApp != null && mAmedasApp.pfPosList != null)mAmedasApp.pfPosList.add(mAmedasApp.aiImageApp.convertLocToPos(mAmedasApp.dLatitude, mAmedasApp.dLongitude, mAmedasApp.iDisplayIndex, mAmedasApp.iDisplayAreaIndex.get(mAmedasApp.iDisplayIndex), mAmedasApp.iDisplayTileX.get(mAmedasApp.iDisplayIndex), mAmedasApp.iDisplayTileY.get(mAmedasApp.iDisplayIndex), mAmedasApp.iDisplayTileZoom.get(mAmedasApp.iDisplayIndex)));
		            	
		            	if(mAmedasApp != null && mAmedasApp.aiImageApp.isUseLocation(mAmedasApp.iDisplayIndex, mAmedasApp.iDisplayTileX.get(mAmedasApp.iDisplayIndex))){
		            		mAmedasApp.bIsLocationUpdate = true;
		               	}
		            	
		            	//	自分の現在位置を確認する
		            	if(mAmedasApp != null && mAmedasApp.pfPosList != null)mAmedasApp.imageViewBitmap.setLocation(mAmedasApp.pfPosList, mAmedasApp.bIsLocationUpdate);
			    	}else{
				    	// Non-tile images: with bIsResetPos the view resizes the image. Otherwise
				    	// resizing is off, and the size update is skipped when bIsKeepPosSize is
				    	// set.
				    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "bIsResetPos " + bIsResetPos);
						if(bIsResetPos){
							mImageView.setResizeImage(true);
					    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "UpdateImageSize!!");
							mImageView.SetFirstTime(bIsFirstTime);
							mImageView.UpdateImageSize();
						}else{
							mImageView.setResizeImage(false);
							mImageView.SetFirstTime(bIsFirstTime);
							if(bIsKeepPosSize == false)
								mImageView.UpdateImageSize();
						}
			    	}
				}else{
			    	// Sub views and runs without the activity follow the same sizing rules as
			    	// non-tile images.
			    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "bIsResetPos " + bIsResetPos);
					if(bIsResetPos){
						mImageView.setResizeImage(true);
				    	if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "UpdateImageSize!!");
						mImageView.SetFirstTime(bIsFirstTime);
						mImageView.UpdateImageSize();
					}else{
						mImageView.setResizeImage(false);
						mImageView.SetFirstTime(bIsFirstTime);
						if(bIsKeepPosSize == false)
							mImageView.UpdateImageSize();
					}
			    }
				//	時間の表示
				if(mAmedasApp != null)if(mAmedasApp.textViewTime != null){
					String text = mAmedasApp.aiImageApp.getTimeText(iImageIndex, iImageAreaIndex, iImagePrev, mTime);
					if(bLogMode){
						DecimalFormat df2 = new DecimalFormat("##.#");
						text += " " + sServerNum + ":" + df2.format((System.currentTimeMillis() - lStartLoadTime)/1000.0);
					}
	            	mAmedasApp.textViewTime.setText(text);
				}
	            // Sets the status colour from row 0's success count: 1 is blue, 2 is green, and
	            // anything else grey. Row 0 reaches 2 when the set needed a second pass. For
	            // example, with two rows and URLs 0 to 3, if URL 1 fails, URLs 2 and 3 complete
	            // the set and row 0 is counted twice.
	            if(mRelativeLayout != null)
					if(iSuccessCount[0] == 1){	//	成功
						mRelativeLayout.setBackgroundColor(Color.argb(255, 64, 64, 255));
						if(mProgressBar != null){
							mProgressBar.setVisibility(View.GONE);
						}
						if(mProgressBar2 != null){
							mProgressBar2.setVisibility(View.GONE);
						}
					}else if(iSuccessCount[0] == 2){
						mRelativeLayout.setBackgroundColor(Color.argb(255, 64, 255, 64));
						if(mProgressBar != null){
							mProgressBar.setVisibility(View.INVISIBLE);
						}
						if(mProgressBar2 != null){
							mProgressBar2.setVisibility(View.INVISIBLE);
						}
					}else{	//	失敗
						mRelativeLayout.setBackgroundColor(Color.argb(255, 64, 64, 64));
						if(mProgressBar != null){
							mProgressBar.setVisibility(View.GONE);
						}
						if(mProgressBar2 != null){
							mProgressBar2.setVisibility(View.GONE);
						}
					}
				// Visibility and blending with the paired and main views are refreshed only when
				// row 0 succeeded exactly once.
				if(iSuccessCount[0] == 1){
					//	可視化の確認
			    	mImageView.setVisibility(View.VISIBLE);
			    	
			        // With a pair view and the map option on, this view is drawn at alpha 160 over
			        // the pair view at full opacity. Otherwise this view is opaque and the pair
			        // view is hidden.
			        if(mImageView.pairView != null && mImageView.GetIsUseGoogleMap() == true){
						mImageView.setAlpha(160);

						if(mImageView.pairView != null){
							mImageView.pairView.setAlpha(255);
							mImageView.pairView.setVisibility(View.VISIBLE);
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "VISIBLE");
						}
						mImageView.updatePairView(true);
						mImageView.pairView.invalidate();
						if(mImageView.parent != null)if(mImageView.parent.get() != null)mImageView.parent.get().invalidate();
			        }else{
						if(mImageView.mainView != null)mImageView.setAlpha(255);
						if(mImageView.pairView != null){
							mImageView.pairView.setVisibility(View.INVISIBLE);
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "INVISIBLE");
						}
						mImageView.invalidate();
						if(mImageView.parent != null)if(mImageView.parent.get() != null)mImageView.parent.get().invalidate();
			        }

			        // When this view has a main view, that main view is dimmed to 160 and this one
			        // is shown opaque.
			        if(mImageView.mainView != null){
						mImageView.mainView.setAlpha(160);
						mImageView.setAlpha(255);
						mImageView.setVisibility(View.VISIBLE);
						if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "VISIBLE");
						mImageView.mainView.updatePairView(true);
						mImageView.mainView.invalidate();
						if(mImageView.parent != null)if(mImageView.parent.get() != null)mImageView.parent.get().invalidate();
			        }
				}
			}	//	if(file != null)

		}	//	if(bIsDraw)

		// Runs even when bIsDraw is false. It stores the spinners' current selection and this
		// image's prev value as the displayed state, clears the selected area, and starts ads only
		// on the first completed download.
		if(mAmedasApp != null)if(mAmedasApp.spinnerImageType != null){
			mAmedasApp.iDisplayIndex = mAmedasApp.spinnerImageType.getSelectedItemPosition();
			mAmedasApp.iDisplayAreaIndex.set(mAmedasApp.iDisplayIndex, mAmedasApp.spinnerImageArea.getSelectedItemPosition());
			mAmedasApp.iDisplayPrev.set(mAmedasApp.iDisplayIndex, iImagePrev);
			
			mAmedasApp.imageViewBitmap.iSelectArea = -1;
			if(mAmedasApp.iDownloadCounter == 0){
				mAmedasApp.startAd();
			}
			mAmedasApp.iDownloadCounter++;
		}
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "onProgressUpdate end");
	}

	/**
	 * Walks the URLs in order, taking each from the cache folder or downloading it, and stops once
	 * every row has at least one file. It always returns null; success is signalled only through
	 * publishProgress.
	 */
	@Override
	protected Void doInBackground(String... sUrls){
	    if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "doInBackground");
		int iUrl;
		// Pre-fills one empty entry per URL so that set(i, ...) below is valid for any index.
		for(iUrl = 0 ; iUrl < sUrls.length ; iUrl++){
			filenameList.add("");
		}
		if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "iRowNum　" + iRowNum);

		for(int i = 0; i < sUrls.length; i++){
			// Gives the row of this URL; with 3 rows, URL 4 belongs to row 1.
			int iRowIndex = i % iRowNum;
	        String url = sUrls[i];
			String[] strs = url.split("/");
			// The cache name is the last path segment with each '?' removed, so the query string
			// stays part of the name and different queries get different files.
			String filename = strs[strs.length - 1].replace("?", "");
			
            String filepath = mFolder + "/" + filename;
            filename_image = filepath;
            if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "filepath " + filepath);
			
			File file = new File(filepath);
			
			//	ダウンロード前に時間記録
			lStartLoadTime = System.currentTimeMillis();
            // Downloads when the file is missing or a forced update was asked for. Otherwise the
            // cached file counts as a success at once.
            if( !file.exists() || bIsForceUpdate == true ){
                if(bLogMode)if(mAmedasApp != null)if(bIsForceUpdate){
                	MyLog.v(TAG, "file not exist!");
                	MyLog.v(TAG, "bIsForceUpdate true");
                }else{
                	MyLog.v(TAG, "file not exist!");
                	MyLog.v(TAG, "bIsForceUpdate false");
                }
				// Shows the spinners and the downloading colour on the main thread. The fields are
				// read when the runnable runs.
				handler.post(new Runnable() {
				    @Override
				    public void run() {
						if(bIsDraw){
							if(mProgressBar != null){
								mProgressBar.setVisibility(View.VISIBLE);
							}
							if(mProgressBar2 != null){
								mProgressBar2.setVisibility(View.VISIBLE);
							}
							if(mRelativeLayout != null)
								mRelativeLayout.setBackgroundColor(Color.argb(255, 255, 255, 127));
						}
				    }
				});
	            HttpGet httpGet = null;
                HttpClient httpClient = null;
                // Any exception in this block is logged and leaves this URL unrecorded, and the
                // loop moves on. This covers the request, the stream, and a URL too short for the
                // substring below.
                try{
					if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "ServerNum " + url.charAt(19));
					sServerNum = url.substring(18, 18+2);
	                if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "URL " + url.substring(url.indexOf('?')));

	                if(mUseDummy){
						// At 90,000 ms since the epoch, the suffix is &dmy=3.
						httpGet = new HttpGet(url + "&dmy=" + (System.currentTimeMillis()/30000));	//	ダミーのURLで取得
	                }else{
						httpGet = new HttpGet(url);
	                }
					
					httpClient = new DefaultHttpClient();
				
                    // timeout設定
					HttpParams params = httpGet.getParams();
			        // Both the connect and read timeouts are 10 seconds.
			        HttpConnectionParams.setConnectionTimeout(params,10000);
			        HttpConnectionParams.setSoTimeout(params,10000);
			    	httpGet.setParams(params);
	        
					HttpResponse httpResponse = httpClient.execute(httpGet);
					
					//	広告取得用
					Header[] headers = httpResponse.getAllHeaders();
					// A later matching header overwrites an earlier one.
					for(Header header : headers ){
						if(header.getName().equals("X-Ad-type")){
							sAdType = header.getValue();
						}else if(header.getName().equals("X-server-rate4")){
							sServerRate = header.getValue();
							if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "X-server-rate4 " + header.getValue());
						}
					}
					final HttpEntity resEntity = httpResponse.getEntity();
					// Buffering reads the whole body into memory, so available() below gives its
					// full length.
					final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resEntity);
					// Only HTTP 200 saves the body; any other status leaves the URL unrecorded.
					if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
						if(bLogMode)if(mAmedasApp != null)MyLog.d(TAG, "HttpStatus.SC_OK");
						
					    // The path is recorded before writing, so the catch below must undo it.
					    filenameList.set(i, filepath);
					    InputStream in = bufHttpEntity.getContent();
						
						iDownloadSize = in.available();
						if(bLogMode)if(mAmedasApp != null)MyLog.d(TAG, "iDownloadSize " + iDownloadSize);
		
	                    OutputStream out = new FileOutputStream(filepath, false);
	                    byte[] buffer = new byte[4096];
	                    int size;
	                    // A failed write closes the file and removes what was written, so no
	                    // partial file is later taken as a cached image.
	                    try {
	                        while ((size = in.read(buffer)) >0) {
	                            out.write(buffer, 0, size);
	                        }
	                        out.close();
	                    } catch (IOException e) {
	                        out.close();
	                        in.close();
	                        file.delete();
	                        filenameList.set(i, "");
	                        throw e;
	                    }
	                    // Row bookkeeping is updated only after the whole body is written.
	                    iSuccessCount[iRowIndex]++;
	                    iSuccessIndex[iRowIndex] = i;
	                    sSuccessFileName[iRowIndex] = filename;
	                    in.close();
					}else{	//	if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
	                    if(bLogMode)if(mAmedasApp != null)MyLog.d(TAG, "HttpStatus.Error");
					}
                }catch (Exception e){
                    if(bLogMode)if(mAmedasApp != null)MyLog.e(TAG,"Download Error");
                    if(mAmedasApp != null)MyLog.MyPrintStackTrace(TAG,e);
                } finally {
	                // Shuts down the client's connection manager whatever the outcome.
	                if(httpClient != null){
	                	httpClient.getConnectionManager().shutdown();
	                }
                }
            }else{
                if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "file exist!");
				// A cache hit gets the same bookkeeping as a successful download, with no request
				// made.
				filenameList.set(i, filepath);
                iSuccessCount[iRowIndex]++;
                iSuccessIndex[iRowIndex] = i;
                sSuccessFileName[iRowIndex] = filename;
            }
            	//	途中経過用
        		boolean bIsAllRowsFound = true;
        		// After every URL, checks whether each row has at least one success. The first
        		// time all rows do, it publishes this URL's index and ends the task, so later URLs
        		// are never fetched.
        		for(int iRow = 0 ; iRow < iSuccessCount.length ; iRow++){
        			if(iSuccessCount[iRow] == 0){	//	まだ取得できていない行があれば未完了
        			    if(bLogMode)if(mAmedasApp != null)MyLog.v(TAG, "iSuccessCount[" + iRow + "] == 0");
                		bIsAllRowsFound = false;
        			}
        		}
        		if(bIsAllRowsFound){	//	全ての行が揃った場合
        			publishProgress(i);	//	進行状態を画面に反映させる
        		}
        		if(bIsAllRowsFound){	//	全ての行が揃ったら終了
        			return null;
        		}
		}
		// Reached when the URLs run out with some row still empty. No progress is published, and
		// onPostExecute takes the failure path.
		return null;
	}
	
	/**
	 * Takes effect only if called before the progress step runs on the main thread.
	 */
	public void setIsDraw(boolean bIsDraw){
		this.bIsDraw = bIsDraw;
	}
	
	public void setIsResetPos(boolean bIsResetPos){
		this.bIsResetPos = bIsResetPos;
	}
	
	public void setIsKeepPosSize(boolean bIsKeepPosSize){
		this.bIsKeepPosSize = bIsKeepPosSize;
	}
	
	/**
	 * True after display, or after the task ended without success.
	 */
	public boolean IsFinished(){
		return bIsFinished;
	}

}
