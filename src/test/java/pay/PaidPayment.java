package pay;

/** Test code only: makes the payment stand-in answer paid (or unpaid again). */
public class PaidPayment {
	public static void set(boolean paid) {
		PayClient.answer = paid ? PayClient.PAID : PayClient.CANCELLED;
	}
}
