/*
 * Stand-in for the payment client (billing service) that the recharge screen calls. It is not a
 * real payment service: nothing is charged and it always answers that the payment was not made
 * (cancelled). Only code among the tests may set it to paid.
 */
package pay;

import android.app.Activity;

public class PayClient {
	/** Trade status of a finished payment. */
	public static final String PAID = "1";
	/** Trade status of a payment the user did not finish. */
	public static final String CANCELLED = "0";

	static String answer = CANCELLED;

	/**
	 * Asks the user to pay money for the trade.
	 *
	 * @return the trade status, PAID or CANCELLED
	 */
	public static String pay(Activity activity, String tradeno, String money) {
		return answer;
	}
}
