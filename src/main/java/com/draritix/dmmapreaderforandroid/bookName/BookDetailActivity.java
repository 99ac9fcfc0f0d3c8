/*
 * Shows the details of the book whose id comes in the intent extras, and lets the user either buy
 * it through the purchase SDK or go straight to the download. initData picks a paycode from the
 * locally stored book type, then fetches the details over HTTP. Its callback fills the shared book
 * and zipDownUrl fields and posts message 1, so the views are updated on the main thread. Billing
 * init and order results arrive through IAPListener as INIT_FINISH and BILL_FINISH on the same
 * handler. A purchase requested before init finishes is held in the buy flag and placed when
 * INIT_FINISH arrives; a successful purchase or the download button then opens BookshelfActivity
 * with id and down_url extras.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.pojo.BookCity;
import com.draritix.dmmapreaderforandroid.pojo.BookShelf;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.HttpUtils;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.annotation.view.ViewInject;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends FinalActivity {

	@ViewInject(id = R.id.intro_bookName)
	private TextView name;

	@ViewInject(id = R.id.intro_author)
	private TextView author;

	@ViewInject(id = R.id.intro_intro)
	private TextView introduce;

	@ViewInject(id = R.id.cover)
	private ImageView cover;

	@ViewInject(click = "onClick", id = R.id.back_btn)
	private Button back_btn;

	@ViewInject(click = "onClick", id = R.id.buy_btn)
	private Button buy_btn;

	@ViewInject(click = "onClick", id = R.id.down_btn)
	private Button down_btn;

	private BookShelf book = new BookShelf();

	private FinalDb db;

	private String zipDownUrl = null;

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:

				break;
			case 1:
				// Types other than 2, 3 or 4 leave mPaycode null, so the book is treated as free
				// and the buy button is swapped for the download button.
				if (mPaycode == null) {
					buy_btn.setVisibility(View.GONE);
					down_btn.setVisibility(View.VISIBLE);
				}
				name.setText(book.getBookName());
				author.setText(book.getAuthor());
				introduce.setText(book.getIntro());

				FinalBitmap.create(BookDetailActivity.this).display(cover,
						book.getImgUrl());
				findViewById(R.id.progress).setVisibility(View.GONE);
				break;
			case INIT_FINISH:
				// Once initCode is set, onClick can place orders directly instead of waiting for
				// this message.
				initCode = (String) msg.obj;
				if (buy) {
					try {
						purchase.order(BookDetailActivity.this, mPaycode,
								mListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case BILL_FINISH:
				// Reset on every billing result, whether success or failure, so the pending-order
				// state starts over.
				buy = false;
				// onBillingFinish sets "success" only for codes 102 and 104; every other code
				// arrives here as "failed".
				if ("success".equals((String) msg.obj)) {

					Intent intent = new Intent(BookDetailActivity.this,
							BookshelfActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("id", book.getBookId());
					// zipDownUrl stays null until the detail request has succeeded.
					bundle.putString("down_url", zipDownUrl);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
			case QUERY_FINISH:
				break;
			case UNSUB_FINISH:
				break;
			}
		};
	};

	// 应用唯一标识
	private static final String APPID = "YOUR_APP_ID";
	// 应用秘钥
	private static final String APPKEY = "YOUR_APP_KEY";

	/**
	 * These message codes start at 10000, above the 0 and 1 used for the detail request, so one
	 * handler can tell the two sources apart.
	 */
	public static final int INIT_FINISH = 10000;

	public static final int BILL_FINISH = 10001;

	public static final int QUERY_FINISH = 10002;

	public static final int UNSUB_FINISH = 10003;

	/**
	 * Static, but reassigned from Purchase.getInstance() on every onCreate.
	 */
	public static Purchase purchase;

	private IAPListener mListener;

	/**
	 * Set by the buy button so that an order requested before billing init finishes is placed from
	 * INIT_FINISH instead.
	 */
	private boolean buy;

	private ProgressDialog mProgressDialog;

	private String initCode;

	private String mPaycode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_detail);
		db = FinalDb.create(this, "draritix_city.db");
		// mPaycode is chosen synchronously from the local database here, before billing setup,
		// while the book details arrive later through the handler.
		initData();

		purchase = Purchase.getInstance();

		// 监听订购结果
		mListener = new IAPListener();

		// 设置计费信息
		try {
			purchase.setAppInfo(APPID, APPKEY);
		} catch (Exception e) {
			// 获取或输入应用的APPID和APPKEY时出错
			e.printStackTrace();
		}
		// 初始化计费代码
		try {
			// 准备初始化计费接口
			purchase.init(this, mListener);
		} catch (Exception e) {
			// 初始化计费接口时出错
			e.printStackTrace();
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buy_btn:
			buy = true;
			// Before init finishes, only buy is set, and the order is placed when INIT_FINISH
			// arrives.
			if (initCode != null) {
				try {
					purchase.order(this, mPaycode, mListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.back_btn:
			finish();
			break;
		case R.id.down_btn:

			// The download path skips billing entirely and passes the same id and down_url extras
			// as a successful purchase does.
			Intent intent = new Intent(BookDetailActivity.this,
					BookshelfActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", book.getBookId());
			bundle.putString("down_url", zipDownUrl);
			intent.putExtras(bundle);
			startActivity(intent);

			break;
		}
	}

	private static final String LEASE_PAYCODE1 = "YOUR_PAYCODE_1";
	private static final String LEASE_PAYCODE2 = "YOUR_PAYCODE_2";
	private static final String LEASE_PAYCODE3 = "YOUR_PAYCODE_3";

	private void initData() {
		if (HttpUtils.isNetAvailable(this)) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				// Bundle.getInt yields 0 when the "id" extra is absent.
				int id = b.getInt("id");

				// The type comes from the locally stored BookCity row; for example, type 3 selects
				// LEASE_PAYCODE2 below.
				int type = db.findById(id, BookCity.class).getType();

				switch (type) {
				case 2:
					mPaycode = LEASE_PAYCODE1;
					break;
				case 3:
					mPaycode = LEASE_PAYCODE2;
					break;
				case 4:
					mPaycode = LEASE_PAYCODE3;
					break;
				default:
					mPaycode = null;
					break;
				}

				book.setBookId(String.valueOf(id));

				// For example, id 42 requests Const.URL_BOOK_DETAIL followed by "id=42".
				final String url = Const.URL_BOOK_DETAIL + "id="
						+ id;

				FinalHttp fh = new FinalHttp();

				fh.get(url, new AjaxCallBack<String>() {
					@Override
					public void onLoading(long count, long current) {
					}

					@Override
					public void onSuccess(String res) {
						if (res != null) {// 请求成功，但并不表示结果成功
							if (res.trim().length() > 0) {

								try {
									JSONObject json = new JSONObject(res);
									// A result_code of 0 means success. Any other code, a blank
									// body or malformed JSON posts message 0, which the handler
									// ignores.
									int result = json.getInt("result_code");
									if (result == 0) {// 成功
										JSONObject obj = json
												.getJSONObject("result_msg");
										book.setBookName(obj.getString("name"));

										book.setAuthor(obj.getString("author"));

										book.setImgUrl(obj.getString("img_url"));
										book.setIntro(obj.getString("intro"));
										zipDownUrl = obj
												.getString("download_url");
										// Posted only after every field, including download_url,
										// has been read, because the handler reads these fields on
										// the main thread.
										handler.sendEmptyMessage(1);
									} else {
										handler.sendEmptyMessage(0);
									}
								} catch (JSONException e) {
									handler.sendEmptyMessage(0);
									e.printStackTrace();
								}

							} else {
								handler.sendEmptyMessage(0);
							}

						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
					}
				});

			}
		}
	}

	/**
	 * Of the billing callbacks, only onBillingFinish and onInitFinish forward anything to the
	 * handler; the rest do nothing.
	 */
	private class IAPListener implements OnPurchaseListener {

		@Override
		public void onAfterApply() {

		}

		@Override
		public void onAfterDownload() {

		}

		@Override
		public void onBeforeApply() {

		}

		@Override
		public void onBeforeDownload() {

		}

		@Override
		public void onBillingFinish(int code, HashMap arg1) {
			// Starts as the success text and is extended with whichever of LeftDay, OrderId,
			// Paycode and TradeID are present and non-blank. It is only printed; the handler sees
			// just "success" or "failed".
			String result = "订购结果：订购成功";
			Message message = handler.obtainMessage(BILL_FINISH);
			if (code == 102
					|| code == 104) {

				// 订购成功代码102或者104
				if (arg1 != null) {
					String leftday = (String) arg1.get("LeftDay");
					if (leftday != null && leftday.trim().length() != 0) {
						result += ",剩余时间 ： " + leftday;
					}

					String orderID = (String) arg1.get("OrderId");
					if (orderID != null && orderID.trim().length() != 0) {
						result += ",OrderID ： " + orderID;
					}

					String paycode = (String) arg1.get("Paycode");
					if (paycode != null && paycode.trim().length() != 0) {
						result += ",Paycode:" + paycode;
					}

					String tradeID = (String) arg1.get("TradeID");
					if (tradeID != null && tradeID.trim().length() != 0) {
						result += ",tradeID:" + tradeID;
					}
				}
				message.obj = "success";
			} else {
				result = "订购结果：" + Purchase.getReason(code);
				message.obj = "failed";
			}
			System.out.println(result);
			message.sendToTarget();

		}

		@Override
		public void onInitFinish(int code) {
			Message message = handler.obtainMessage(INIT_FINISH);
			// The reason text for any init code is forwarded, and the handler treats any init
			// result as ready.
			String result = Purchase.getReason(code);

			message.obj = result;
			message.sendToTarget();
		}

		@Override
		public void onQueryFinish(int code, HashMap arg1) {
		}

	}

	@SuppressWarnings("unused")
	private void showProgressDialog() {
		// The dialog is created once and reused on later calls.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候.....");
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		// Does nothing when the dialog was never created or is already hidden.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
