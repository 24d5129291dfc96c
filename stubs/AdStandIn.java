package net.telbeza.stubs;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner that the main screen's startAd() shows. No ad network is
 * reached: a plain solid placeholder banner naming the ad type the image server sent
 * (X-Ad-type, kept by ScalableView.getAdType()).
 */
public class AdStandIn extends TextView {

	public AdStandIn(Context context, String sAdType) {
		super(context);
		setBackgroundColor(Color.rgb(208, 208, 208));
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		setText("広告 " + sAdType);
	}
}
