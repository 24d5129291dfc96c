package net.telbeza.AmedasWidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The image catalogue: 23 slots indexed like AmedasImageData's tables and the type spinner. Each
 * slot has its areas, time step, rows (layers) and, for the warning map, tiles and links. Image
 * names carry their time as -yyyyMMddHHmm- in Japan time, a time-free row as -000000000000-.
 */
public class AmedasImage {

	static String TAG = "AmedasWidget_ai";
	boolean bLogMode = false;

	static final int IMAGE_TYPE_NUM = 23;
	static final int TYPH_INDEX = 20;
	static final int IMAGE_SIZE = 512;
	static final int TILE_SIZE = 256;
	static final int TILE_IMAGE_SIZE = 1024;
	static final int MAX_CACHE_FILE = 40;

	/**
	 * The App Pass store and its DRM check are an app store's services, not rebuilt here: the
	 * answer is false (unpaid). Only a test's own call sets it.
	 */
	static boolean bAppPass = false;

	//	エリアの種類
	static final int AREA_SINGLE = 0;
	static final int AREA_REGION = 1;
	static final int AREA_TYPH = 2;

	static String sTypeName[] = {
		"雨雲レーダー",
		"アメダス(降水量)",
		"アメダス(気温)",
		"アメダス(風向・風速)",
		"アメダス(日照時間)",
		"アメダス(積雪深)",
		"気象衛星(赤外)",
		"気象衛星(可視)",
		"気象衛星(水蒸気)",
		"天気図(実況)",
		"天気図(24時間予想)",
		"雷ナウキャスト",
		"竜巻発生確度",
		"降水短時間予報",
		"解析雨量",
		"推計気象分布(天気)",
		"黄砂",
		"紫外線",
		"波浪",
		"警報・注意報",
		"台風",
		"土砂災害警戒",
		"洪水警報の危険度",
	};

	static int iAreaType[] = {
		AREA_REGION, AREA_REGION, AREA_REGION, AREA_REGION, AREA_REGION, AREA_REGION,
		AREA_SINGLE, AREA_SINGLE, AREA_SINGLE, AREA_SINGLE, AREA_SINGLE,
		AREA_REGION, AREA_REGION, AREA_REGION, AREA_REGION,
		AREA_SINGLE, AREA_SINGLE, AREA_SINGLE, AREA_SINGLE, AREA_SINGLE,
		AREA_TYPH, AREA_SINGLE, AREA_SINGLE,
	};

	//	{間隔(分), 遅れ(分), 過去画像の数}
	static int iTimeTable[][] = {
		{5, 5, 12},
		{10, 10, 6},
		{10, 10, 6},
		{10, 10, 6},
		{10, 10, 6},
		{60, 20, 6},
		{10, 20, 12},
		{10, 20, 12},
		{10, 20, 12},
		{180, 90, 4},
		{720, 180, 2},
		{10, 5, 6},
		{10, 5, 6},
		{30, 20, 4},
		{30, 20, 4},
		{60, 30, 6},
		{180, 120, 4},
		{60, 60, 6},
		{360, 180, 4},
		{10, 5, 6},
		{180, 60, 4},
		{10, 10, 6},
		{10, 10, 6},
	};

	/**
	 * Rows merged in order, as folder/name without extension. %A is the area code, %T the image
	 * time, %Z/%X/%Y the tile. The last row is the data row; layer 0 shows it alone.
	 */
	static String sRowName[][] = {
		{"base/area_%A-000000000000-", "radar/radar_%A-%T-"},
		{"base/area_%A-000000000000-", "amedas_rain/amedas_rain_%A-%T-"},
		{"base/area_%A-000000000000-", "amedas_temp/amedas_temp_%A-%T-"},
		{"base/area_%A-000000000000-", "amedas_wind/amedas_wind_%A-%T-"},
		{"base/area_%A-000000000000-", "amedas_sun/amedas_sun_%A-%T-"},
		{"base/area_%A-000000000000-", "amedas_snow/amedas_snow_%A-%T-"},
		{"sat_ir/sat_ir-%T-"},
		{"sat_vis/sat_vis-%T-"},
		{"sat_wv/sat_wv-%T-"},
		{"chart/chart-%T-"},
		{"chart_fc24/chart_fc24-%T-"},
		{"base/area_%A-000000000000-", "thunder/thunder_%A-%T-"},
		{"base/area_%A-000000000000-", "tornado/tornado_%A-%T-"},
		{"base/area_%A-000000000000-", "rain_fc/rain_fc_%A-%T-"},
		{"base/area_%A-000000000000-", "rain_an/rain_an_%A-%T-"},
		{"wdist/wdist-%T-"},
		{"kosa/kosa-%T-"},
		{"uv/uv-%T-"},
		{"wave/wave-%T-"},
		{"map/map_%Z_%X_%Y-000000000000-", "keihou/keihou_%Z_%X_%Y-%T-"},
		{"typhoon/typhoon_%A-%T-"},
		{"dosha/dosha-%T-"},
		{"kouzui/kouzui-%T-"},
	};

	//	JPGを用意している画像
	static boolean bJpg[] = {
		false, false, false, false, false, false,
		true, true, true,
		false, false, false, false, false, false, false, false, false, false, false, false, false, false,
	};

	//	データ行の重ね合わせのアルファ値
	static int iLayerAlpha[] = {
		200, 255, 255, 255, 255, 255,
		255, 255, 255, 255, 255,
		200, 200, 200, 200,
		255, 255, 255, 255,
		180, 255, 255, 255,
	};

	//	地方: {名前, 北端, 南端, 西端, 東端}
	static String sRegionName[] = {
		"全国", "北海道", "東北", "関東甲信", "北陸", "東海", "近畿", "中国", "四国", "九州北部", "九州南部", "沖縄",
	};
	static double dRegionBounds[][] = {
		{46.0, 24.0, 122.0, 150.0},
		{46.0, 41.3, 139.3, 146.0},
		{41.6, 36.8, 138.5, 142.2},
		{37.2, 34.8, 137.3, 141.0},
		{38.6, 35.7, 135.8, 140.0},
		{36.5, 34.2, 135.8, 139.3},
		{36.0, 33.4, 134.0, 136.9},
		{35.7, 33.7, 130.8, 134.5},
		{34.5, 32.7, 132.0, 134.8},
		{34.3, 32.0, 128.6, 132.1},
		{32.9, 30.9, 129.5, 132.1},
		{27.9, 24.0, 122.9, 131.4},
	};
	//	隣の地方: 上, 右上, 右, 右下, 下, 左下, 左, 左上
	static int iRegionMove[][] = {
		{-1, -1, -1, -1, -1, -1, -1, -1},
		{-1, -1, -1, -1, 2, -1, -1, -1},
		{1, -1, -1, -1, 3, -1, 4, -1},
		{2, -1, -1, -1, -1, -1, 5, 4},
		{-1, -1, 2, 3, 5, -1, 6, -1},
		{4, -1, 3, -1, -1, -1, 6, -1},
		{4, -1, 5, -1, -1, 8, 7, -1},
		{-1, -1, 6, -1, 8, -1, 9, -1},
		{7, 6, -1, -1, -1, -1, 9, -1},
		{-1, -1, 7, 8, 10, -1, -1, -1},
		{9, -1, -1, -1, 11, -1, -1, -1},
		{10, -1, -1, -1, -1, -1, -1, -1},
	};

	//	タイル: 警報・注意報の地図の範囲(緯度経度)とズーム
	static double dTileBounds[] = {46.0, 20.0, 122.0, 154.0};
	static int iTileZoomMin = 3;
	static int iTileZoomMax = 7;
	static int iLinkZoom = 7;

	ArrayList<String> sTyphNo = new ArrayList<String>();
	ArrayList<String> sTyphName = new ArrayList<String>();
	int[][][] iLinkPos = new int[IMAGE_TYPE_NUM][][];
	String sLinkUrlFormat = "";

	float fTransX = 0;
	float fTransY = 0;
	float fScaleX = 0;
	float fScaleY = 0;

	public AmedasImage(boolean bLogModeIn) {
		bLogMode = bLogModeIn;
	}

	static boolean isAppPass() {
		return bAppPass;
	}

	static boolean isAppPassDRM() {
		return false;
	}

	public String getTypeName(int iType) {
		return sTypeName[iType];
	}

	public int getAreaNum(int iType) {
		switch (iAreaType[iType]) {
			case AREA_REGION:
				return sRegionName.length;
			case AREA_TYPH:
				return sTyphNo.size() + 1;
		}
		return 1;
	}

	public String getAreaName(int iType, int iArea) {
		if (iArea < 0 || getAreaNum(iType) <= iArea) {
			return "";
		}
		switch (iAreaType[iType]) {
			case AREA_REGION:
				return sRegionName[iArea];
			case AREA_TYPH:
				return (iArea == 0) ? "台風全般" : sTyphName.get(iArea - 1);
		}
		return "全国";
	}

	String getAreaCode(int iType, int iArea) {
		if (iAreaType[iType] == AREA_TYPH) {
			return (iArea == 0 || sTyphNo.size() < iArea) ? "all" : sTyphNo.get(iArea - 1);
		}
		return Integer.toString(iArea);
	}

	public int getPrevNum(int iType) {
		return iTimeTable[iType][2];
	}

	public String getServerRate() {
		return "5,20,20,55";
	}

	/**
	 * Picks a server by its weight: dRandom in [0,1) falls into one weight's share. A weight of 0
	 * is never picked; without weights the first server is used.
	 */
	public int pickServer(double[] dRate, double dRandom) {
		int iServer = 0;
		if (dRate == null) {
			return iServer;
		}
		double dSum = 0;
		for (int i = 0; i < dRate.length; i++) {
			if (dRate[i] <= 0) {
				continue;
			}
			iServer = i;
			dSum += dRate[i];
			if (dRandom < dSum) {
				break;
			}
		}
		return iServer;
	}

	String getServerUrl(Context ctx, int iServer) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		String sBase = p.getString("server_url", "");
		if (sBase.equals("")) {
			sBase = ctx.getString(R.string.image_server_url);
		}
		return String.format(Locale.US, sBase, iServer + 1);
	}

	/**
	 * The newest image for lTimeNow is the one at the last whole step before the slot's delay
	 * (half of it with bHalf), and each earlier image is one step back. Steps run on Japan time.
	 */
	public long getImageTime(int iType, long lTimeNow, boolean bHalf, int iPrev) {
		long lStep = iTimeTable[iType][0] * 60000L;
		long lDelay = iTimeTable[iType][1] * 60000L;
		if (bHalf) {
			lDelay /= 2;
		}
		long lOffset = 9 * 3600000L;
		long lTime = lTimeNow - lDelay + lOffset;
		lTime = lTime - (lTime % lStep) - lOffset;
		return lTime - iPrev * lStep;
	}

	public int getRowNum(int iType, int iArea, int iLayer) {
		return (iLayer == 0) ? 1 : sRowName[iType].length;
	}

	public String[] getImageUrls(Context ctx, int iType, int iArea, int iLayer, int iX, int iY, int iZoom,
								 long lImageTime, double[] dRate, boolean bUseJPG, String sVer) {
		String sBase = getServerUrl(ctx, pickServer(dRate, Math.random()));
		String sTime = formatTime("yyyyMMddHHmm", lImageTime);
		String sExt = (bUseJPG && bJpg[iType]) ? ".jpg" : ".png";
		int iRowNum = getRowNum(iType, iArea, iLayer);
		int iFirst = sRowName[iType].length - iRowNum;
		String[] sUrls = new String[iRowNum];
		for (int i = 0; i < iRowNum; i++) {
			String sName = sRowName[iType][iFirst + i]
					.replace("%A", getAreaCode(iType, iArea))
					.replace("%T", sTime)
					.replace("%Z", Integer.toString(iZoom))
					.replace("%X", Integer.toString(iX))
					.replace("%Y", Integer.toString(iY));
			sUrls[i] = sBase + sName + sExt + "?t=" + sTime + sVer;
			if (bLogMode) MyLog.v(TAG, "url " + sUrls[i]);
		}
		return sUrls;
	}

	public String getTyphDataUrl(Context ctx) {
		return getServerUrl(ctx, 0) + "taihu-analysis.json";
	}

	/**
	 * Reads {"typhoons":[{"no":"2615","name":"台風15号"},...]}. A file that can't be read keeps the
	 * typhoons read before. Answers whether any typhoon was read.
	 */
	public boolean loadTyphData(String sPath) {
		ArrayList<String> sNo = new ArrayList<String>();
		ArrayList<String> sName = new ArrayList<String>();
		try {
			JSONArray ja = new JSONObject(readText(new FileInputStream(sPath))).getJSONArray("typhoons");
			for (int i = 0; i < ja.length(); i++) {
				sNo.add(ja.getJSONObject(i).getString("no"));
				sName.add(ja.getJSONObject(i).getString("name"));
			}
		} catch (Exception e) {
			if (bLogMode) MyLog.v(TAG, "loadTyphData " + e);
			return false;
		}
		sTyphNo = sNo;
		sTyphName = sName;
		return 0 < sNo.size();
	}

	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int iSize;
			while ((iSize = in.read(buffer)) > 0) {
				out.write(buffer, 0, iSize);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static String formatTime(String sFormat, long lTime) {
		SimpleDateFormat sdf = new SimpleDateFormat(sFormat, Locale.JAPAN);
		sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return sdf.format(new Date(lTime));
	}

	public String getTimeText(int iType, int iArea, int iPrev, long lImageTime) {
		return formatTime((iTimeTable[iType][0] < 1440) ? "M/d HH:mm" : "M/d", lImageTime);
	}

	public boolean isClipImage(int iType) {
		return isTileMode(iType, 0);
	}

	/**
	 * True when the widget last showed another image than type/area/prev, or an older one than the
	 * newest that exists now.
	 */
	public boolean isNeedUpdate(Context ctx, int iWidgetId, int iType, int iArea, int iZoom, int iPrev) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		long lNewest = getImageTime(iType, System.currentTimeMillis(), p.getBoolean("timelag_half", false), iPrev);
		String sKey = iType + "_" + iArea + "_" + iPrev;
		return p.getLong("image_time" + iWidgetId, 0) < lNewest || !sKey.equals(p.getString("image_key" + iWidgetId, ""));
	}

	/**
	 * Records the shown image's time for the widget, and keeps at most MAX_CACHE_FILE files in the
	 * folder of sFile by deleting the oldest.
	 */
	public void setLastUpdateTimesAndAddFileCheck(Context ctx, int iWidgetId, long lImageTime, long lNow,
												  int iType, int iArea, int iPrev, String sFile) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putLong("image_time" + iWidgetId, lImageTime);
		editor.putLong("image_check_time" + iWidgetId, lNow);
		editor.putString("image_key" + iWidgetId, iType + "_" + iArea + "_" + iPrev);
		editor.apply();

		if (sFile == null) {
			return;
		}
		File fKeep = new File(sFile);
		File[] files = fKeep.getAbsoluteFile().getParentFile().listFiles();
		if (files == null || files.length <= MAX_CACHE_FILE) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		int iDelete = files.length - MAX_CACHE_FILE;
		for (int i = 0; 0 < iDelete && i < files.length; i++) {
			if (!files[i].equals(fKeep.getAbsoluteFile()) && files[i].delete()) {
				iDelete--;
			}
		}
	}

	public int getLayerAlpha(int iType, int iArea, int iLayerType, int iRow) {
		return (iRow == 0) ? 255 : iLayerAlpha[iType];
	}

	public PorterDuff.Mode getLayerMargeType(int iType, int iArea, int iLayerType, int iRow) {
		return (iRow == 0) ? PorterDuff.Mode.SRC : PorterDuff.Mode.SRC_OVER;
	}

	public void saveBitmapToDataPath(String sPath, Bitmap bmp, Context ctx) {
		try {
			FileOutputStream out = new FileOutputStream(sPath);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			MyLog.MyPrintStackTrace(TAG, e);
		}
	}

	public boolean isTileMode(int iType, int iArea) {
		return sRowName[iType][0].contains("%X");
	}

	//	タイル番号(Webメルカトル)
	static double getTilePosX(double dLon, int iZoom) {
		return (dLon + 180.0) / 360.0 * Math.pow(2, iZoom);
	}

	static double getTilePosY(double dLat, int iZoom) {
		double dRad = Math.toRadians(dLat);
		return (1.0 - Math.log(Math.tan(dRad) + 1.0 / Math.cos(dRad)) / Math.PI) / 2.0 * Math.pow(2, iZoom);
	}

	static int clamp(int iValue, int iMin, int iMax) {
		return Math.max(iMin, Math.min(iMax, iValue));
	}

	static int edge(int iValue, int iMin, int iMax) {
		return (iValue <= iMin ? 1 : 0) | (iMax <= iValue ? 2 : 0);
	}

	public int checkTileZoom(int iType, int iZoom) {
		return clamp(iZoom, iTileZoomMin, iTileZoomMax);
	}

	public int checkTileX(int iType, int iX, int iZoom) {
		int iZ = checkTileZoom(iType, iZoom);
		return clamp(iX, (int) getTilePosX(dTileBounds[2], iZ), (int) getTilePosX(dTileBounds[3], iZ));
	}

	public int checkTileY(int iType, int iY, int iZoom) {
		int iZ = checkTileZoom(iType, iZoom);
		return clamp(iY, (int) getTilePosY(dTileBounds[0], iZ), (int) getTilePosY(dTileBounds[1], iZ));
	}

	public int isTileEdgeX(int iType, int iX, int iZoom) {
		if (!isTileMode(iType, 0)) return 3;
		int iZ = checkTileZoom(iType, iZoom);
		return edge(iX, (int) getTilePosX(dTileBounds[2], iZ), (int) getTilePosX(dTileBounds[3], iZ));
	}

	public int isTileEdgeY(int iType, int iY, int iZoom) {
		if (!isTileMode(iType, 0)) return 3;
		int iZ = checkTileZoom(iType, iZoom);
		return edge(iY, (int) getTilePosY(dTileBounds[0], iZ), (int) getTilePosY(dTileBounds[1], iZ));
	}

	public int isTileEdgeZoom(int iType, int iZoom) {
		if (!isTileMode(iType, 0)) return 3;
		return edge(iZoom, iTileZoomMin, iTileZoomMax);
	}

	public int getMoveNum(int iType, int iArea, int iDir) {
		if (iAreaType[iType] != AREA_REGION || iDir < 0 || 7 < iDir || iArea < 0 || sRegionName.length <= iArea) {
			return -1;
		}
		return iRegionMove[iArea][iDir];
	}

	public boolean isUseWholeArea(int iType) {
		return iAreaType[iType] == AREA_REGION;
	}

	public boolean isUseLocation(int iType, int iValue) {
		return iAreaType[iType] == AREA_REGION || isTileMode(iType, 0);
	}

	//	地方の範囲を全国マップ上に描く
	public void drawArea(Canvas c, int iType, float fTransXIn, float fTransYIn, float fScaleXIn, float fScaleYIn, int iSelectArea, int iLineWidth) {
		if (!isUseWholeArea(iType)) {
			return;
		}
		Paint paint = new Paint();
		paint.setStrokeWidth(iLineWidth);
		for (int i = 1; i < sRegionName.length; i++) {
			PointF p1 = getRegionPos(0, dRegionBounds[i][0], dRegionBounds[i][2]);
			PointF p2 = getRegionPos(0, dRegionBounds[i][1], dRegionBounds[i][3]);
			drawBox(c, paint, p1.x * fScaleXIn + fTransXIn, p1.y * fScaleYIn + fTransYIn,
					p2.x * fScaleXIn + fTransXIn, p2.y * fScaleYIn + fTransYIn, i == iSelectArea);
		}
	}

	static void drawBox(Canvas c, Paint paint, float fX1, float fY1, float fX2, float fY2, boolean bSelect) {
		if (bSelect) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(96, 255, 0, 0));
			c.drawRect(fX1, fY1, fX2, fY2, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.argb(192, 255, 0, 0));
		c.drawRect(fX1, fY1, fX2, fY2, paint);
	}

	PointF getRegionPos(int iArea, double dLat, double dLon) {
		double[] d = dRegionBounds[iArea];
		return new PointF((float) ((dLon - d[2]) / (d[3] - d[2]) * IMAGE_SIZE), (float) ((d[0] - dLat) / (d[0] - d[1]) * IMAGE_SIZE));
	}

	public void setTransScale(float fTransXIn, float fTransYIn, float fScaleXIn, float fScaleYIn) {
		fTransX = fTransXIn;
		fTransY = fTransYIn;
		fScaleX = fScaleXIn;
		fScaleY = fScaleYIn;
	}

	/**
	 * The image point of a latitude/longitude on the shown image, moved by setTransScale (a scale
	 * of 0 leaves it as it is). (0,0) when it is off the image or the image has no map.
	 */
	public PointF convertLocToPos(double dLat, double dLon, int iType, int iArea, int iX, int iY, int iZoom) {
		PointF pf;
		int iSize;
		if (isTileMode(iType, iArea)) {
			pf = new PointF((float) ((getTilePosX(dLon, iZoom) - iX) * TILE_SIZE), (float) ((getTilePosY(dLat, iZoom) - iY) * TILE_SIZE));
			iSize = TILE_IMAGE_SIZE;
		} else if (iAreaType[iType] == AREA_REGION && 0 <= iArea && iArea < sRegionName.length) {
			pf = getRegionPos(iArea, dLat, dLon);
			iSize = IMAGE_SIZE;
		} else {
			return new PointF(0, 0);
		}
		if (pf.x < 0 || iSize <= pf.x || pf.y < 0 || iSize <= pf.y) {
			return new PointF(0, 0);
		}
		if (fScaleX != 0 && fScaleY != 0) {
			pf.set(pf.x * fScaleX + fTransX, pf.y * fScaleY + fTransY);
		}
		return pf;
	}

	/**
	 * Link boxes come from the asset AmedasImageData.sLinkPosFile[type]: one [x1,y1,x2,y2] a row
	 * of sLinkData[type], in world pixels at the link zoom.
	 */
	int[][] getLinkPos(Context ctx, int iType) {
		if (iLinkPos[iType] == null) {
			iLinkPos[iType] = new int[0][];
			sLinkUrlFormat = ctx.getString(R.string.link_url_keihou);
			if (!AmedasImageData.sLinkPosFile[iType].equals("")) {
				try {
					JSONArray ja = new JSONArray(readText(ctx.getAssets().open(AmedasImageData.sLinkPosFile[iType])));
					int[][] iPos = new int[ja.length()][4];
					for (int i = 0; i < ja.length(); i++) {
						for (int j = 0; j < 4; j++) {
							iPos[i][j] = ja.getJSONArray(i).getInt(j);
						}
					}
					iLinkPos[iType] = iPos;
				} catch (Exception e) {
					MyLog.MyPrintStackTrace(TAG, e);
				}
			}
		}
		return iLinkPos[iType];
	}

	public void drawLinkArea(AmedasAppActivity app, Canvas c, int iType, int iArea, int iX, int iY, int iZoom,
							 float fTransXIn, float fTransYIn, float fScaleXIn, float fScaleYIn, int iSelectLink, int iLineWidth) {
		if (iZoom != iLinkZoom) {
			return;
		}
		int[][] iPos = getLinkPos(app, iType);
		Paint paint = new Paint();
		paint.setStrokeWidth(iLineWidth);
		for (int i = 0; i < iPos.length; i++) {
			drawBox(c, paint, (iPos[i][0] - iX * TILE_SIZE) * fScaleXIn + fTransXIn, (iPos[i][1] - iY * TILE_SIZE) * fScaleYIn + fTransYIn,
					(iPos[i][2] - iX * TILE_SIZE) * fScaleXIn + fTransXIn, (iPos[i][3] - iY * TILE_SIZE) * fScaleYIn + fTransYIn, i == iSelectLink);
		}
	}

	public int getTapPosLink(AmedasAppActivity app, float[] fTapPos, int iType, int iArea, int iX, int iY, int iZoom) {
		if (iZoom != iLinkZoom) {
			return -1;
		}
		int[][] iPos = getLinkPos(app, iType);
		float fX = fTapPos[0] + iX * TILE_SIZE;
		float fY = fTapPos[1] + iY * TILE_SIZE;
		for (int i = 0; i < iPos.length; i++) {
			if (iPos[i][0] <= fX && fX <= iPos[i][2] && iPos[i][1] <= fY && fY <= iPos[i][3]) {
				return i;
			}
		}
		return -1;
	}

	public String getLinkUrl(int iType, int iLink) {
		return String.format(sLinkUrlFormat, AmedasImageData.sLinkData[iType][iLink][0]);
	}
}
