/* Plain stand-in for the mm.purchasesdk billing SDK (billing, not rebuilt): every order answers unpaid. */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * init reports through onInitFinish; order answers NOT_PAID on the main thread, never 102 or 104,
 * unless a test's own call to setPaidForTest has set it paid.
 */
public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int NOT_PAID = 401;

	private static final Purchase instance = new Purchase();
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean paid;

	public static Purchase getInstance() {
		return instance;
	}

	/** Only tests call this. */
	public void setPaidForTest(boolean paid) {
		this.paid = paid;
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, final OnPurchaseListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	public String order(Context context, String paycode, final OnPurchaseListener listener) {
		final int code = paid ? ORDER_OK : NOT_PAID;
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(code, null);
			}
		});
		return null;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case ORDER_OK:
			return "订购成功";
		default:
			return "未付费";
		}
	}
}
