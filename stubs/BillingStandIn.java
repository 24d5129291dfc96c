package net.telbeza.stubs;

/**
 * Stand-in for the app store's in-app billing (the donation purchase the main screen starts).
 * No store is reached: every purchase answers unpaid (false). Only a test's own call to
 * setAnswer may change what it answers.
 */
public class BillingStandIn {

	static boolean bPaid = false;

	public static boolean purchase(android.app.Activity activity, String sItem) {
		return bPaid;
	}

	public static void setAnswer(boolean b) {
		bPaid = b;
	}
}
