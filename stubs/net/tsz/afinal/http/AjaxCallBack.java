/* Stand-in for the afinal library (not served by any registry here): FinalHttp's callback. */
package net.tsz.afinal.http;

/** Every method is called on the main thread. */
public abstract class AjaxCallBack<T> {
	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
