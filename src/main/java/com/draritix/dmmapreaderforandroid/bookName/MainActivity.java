/*
 * Runs a full-screen text reader that shows one page at a time and turns pages with a curl
 * animation. BookPageFactory lays out the book and draws pages onto two screen-sized bitmaps, and
 * PageWidget animates between them. A touch listener turns taps and drags into page turns or a
 * toggle of the top and bottom menus. The reading position is restored in onStart from a bookmark,
 * a table-of-contents entry or the last saved place, and it is saved again in onPause, onStop and
 * on exit. A battery receiver and a 30-second repeating task keep the page's battery display
 * current.
 */
package com.draritix.dmmapreaderforandroid.bookName;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adsmogo.adapters.AdsMogoCustomEventPlatformEnum;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.controller.listener.AdsMogoListener;
import com.draritix.dmmapreadercity.R;
import com.draritix.dmmapreaderforandroid.customUi.BookPageFactory;
import com.draritix.dmmapreaderforandroid.customUi.PageWidget;
import com.draritix.dmmapreaderforandroid.customUi.ThemeDialog;
import com.draritix.dmmapreaderforandroid.utils.Config;
import com.draritix.dmmapreaderforandroid.utils.Const;
import com.draritix.dmmapreaderforandroid.utils.CopyFiles;
import com.draritix.dmmapreaderforandroid.utils.DBHelper;
import com.draritix.dmmapreaderforandroid.utils.MyLogger;
import com.draritix.dmmapreaderforandroid.utils.SysApplication;
import com.draritix.dmmapreaderforandroid.utils.UtilHelper;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import net.tsz.afinal.FinalActivity;

public class MainActivity extends FinalActivity {

	public static int adHeight = 60;
	
	Handler myHandler;

	private PageWidget mPageWidget;

	/**
	 * The two page bitmaps share the screen size. The touch code passes them to the widget in
	 * either order, depending on the direction of the turn.
	 */
	Bitmap mCurPageBitmap, mNextPageBitmap;

	Canvas mCurPageCanvas, mNextPageCanvas;

	private BookPageFactory pagefactory;
	
	private String mFileName;//接受小说名
	
	private Bundle bundle;
	
	private int bitmapWidth, bitmapHeight;

	private RelativeLayout mBottomBar, mTopBar;
	private RadioButton radio0, radio1, radio2, radio3, radio4,radio5;
	private Button bookmark, addBookShelf,backToCover;

	// 阅读进度
	private TextView rateView;
	private SeekBar rateBar;

	private Handler timeHandler = null;
	private Runnable runnable = null;

	/**
	 * Recorded on ACTION_DOWN and read on ACTION_UP to tell a centre tap, a side tap and a drag
	 * apart.
	 */
	private float beginX = 0, beginY = 0;

	private boolean clickFlag = false;				//菜单是否显示
	private boolean getCorner = false;				//是否已开始拖动翻页
	private boolean dragToRight = false;			//是否从左往右
	
	private CopyFiles copyFiles;
	
	Bitmap bitmap;
	Bitmap bitmapBar;
	Bitmap charge;
	Bitmap battery;
	
	Handler firstHandler;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initBitmap();
		// initBitmap has just made bitmaps at the new screen size. The page widget is handed them and
		// the factory is marked rotated before the current page is redrawn into them.
		mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		pagefactory.setRotate(true);
		pagefactory.onDraw(mCurPageCanvas);
		
	}
	
	private void initAd()
	{
		RelativeLayout ad_container = (RelativeLayout) findViewById(R.id.ad_container);
		
		// The ad view is built with the app id from resources and takes the full width of
		// ad_container, with its height wrapping the content.
		AdsMogoLayout adsMogoLayoutCode = new AdsMogoLayout(this, getString(R.string.appid), false);
		ad_container.addView(adsMogoLayoutCode, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		adsMogoLayoutCode.setAdsMogoListener(new AdsMogoListener() {
			
			@Override
			public void onRequestAd(String arg0) {
				Log.d("AdsMOGO SDK", "-=onRequestAd=-");
			}
			
			@Override
			public void onReceiveAd(ViewGroup arg0, String arg1) {
				Log.d("AdsMOGO SDK", "-=onReceiveAd=-");
			}
			
			@Override
			public void onRealClickAd() {
				Log.d("AdsMOGO SDK", "-=onRealClickAd=-");
			}
			
			@Override
			public void onFailedReceiveAd() {
				Log.d("AdsMOGO SDK", "-=onFailedReceiveAd=-");
			}
			
			@Override
			public void onCloseMogoDialog() {
				Log.d("AdsMOGO SDK", "-=onCloseMogoDialog=-");
			}
			
			@Override
			public boolean onCloseAd() {
				return false;
			}
			
			@Override
			public void onClickAd(String arg0) {
				Log.d("AdsMOGO SDK", "-=onClickAd=-");
			}

			@Override
			public Class getCustomEvemtPlatformAdapterClass(AdsMogoCustomEventPlatformEnum arg0) {
				return null;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SysApplication.getInstance().addActivity(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		
		initAd();
		
		//获取电池电量的广播
		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
		
		DBHelper.initDB(this);
		mBottomBar = (RelativeLayout) findViewById(R.id.bottom_bar_rel);
		radio0 = (RadioButton) mBottomBar.findViewById(R.id.radio_button0);
		radio1 = (RadioButton) mBottomBar.findViewById(R.id.radio_button1);
		radio2 = (RadioButton) mBottomBar.findViewById(R.id.radio_button2);
		radio3 = (RadioButton) mBottomBar.findViewById(R.id.radio_button3);
		radio4 = (RadioButton) mBottomBar.findViewById(R.id.radio_button4);
		radio5 = (RadioButton) mBottomBar.findViewById(R.id.radio_button5);
		mTopBar = (RelativeLayout) findViewById(R.id.top_bar_rel);
		bookmark = (Button) mTopBar.findViewById(R.id.bookmark);
		addBookShelf = (Button) mTopBar.findViewById(R.id.addBookShelf);
		backToCover = (Button) mTopBar.findViewById(R.id.backToCover);

		MyOnclickListen myOnclickListen = new MyOnclickListen();

		radio0.setOnClickListener(myOnclickListen);
		radio1.setOnClickListener(myOnclickListen);
		radio2.setOnClickListener(myOnclickListen);
		radio3.setOnClickListener(myOnclickListen);
		radio4.setOnClickListener(myOnclickListen);
		radio5.setOnClickListener(myOnclickListen);
		bookmark.setOnClickListener(myOnclickListen);
		addBookShelf.setOnClickListener(myOnclickListen);
		backToCover.setOnClickListener(myOnclickListen);

		rateView = (TextView) findViewById(R.id.rateView);
		rateBar = (SeekBar) findViewById(R.id.rateBar);
		rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Progress is zero-based, so progress 9 means page 10. copyFiles.turn maps
						// the font size and page number to a text offset. Begin and end are both
						// set to that offset and the lines are cleared, so the page is laid out
						// again from there.
						int begin = copyFiles.turn(pagefactory.getFontSize(),
								seekBar.getProgress() + 1);
						pagefactory.setBufBegin(begin);
						pagefactory.setBufEnd(begin);
						pagefactory.setCurpage(seekBar.getProgress() + 1);
						pagefactory.clearM_lines();
						mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
						pagefactory.onDraw(mCurPageCanvas);
						mPageWidget.postInvalidate();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Shows the page under the thumb, e.g. progress 0 with 120 pages reads
						// "1/120".
						rateView.setText((progress + 1) + "/"
								+ pagefactory.getTotal());
					}
				});

		// These extras carry the isMark and isSummary flags that readRecord checks in onStart.
		// onActivityResult may replace them.
		bundle = this.getIntent().getExtras();
		mFileName = Config.getFilename(MainActivity.this);
		mPageWidget = (PageWidget) findViewById(R.id.book);
		// Must run before the touch listener fires and before openbook below, because it creates
		// pagefactory, the bitmaps and copyFiles.
		initBitmap();

		// 实时更新电池信息
		timeHandler = new Handler();
		runnable = new Runnable() {

			@Override
			public void run() {
				// Redraws only when no page-turn animation is running, so the animated bitmaps are
				// not overwritten mid-turn. The task reposts itself until onDestroy removes it.
				if (mPageWidget.getmScroller().isFinished()) {
					pagefactory.onDraw(mCurPageCanvas);
					mPageWidget.postInvalidate();
				}
				timeHandler.postDelayed(this, 30000);// 30s更新一次电池
			}
		};
		timeHandler.post(runnable);

		mPageWidget.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent e) {
				boolean ret = false;
				if (v == mPageWidget) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						// 拷贝电池电量
						pagefactory.onDraw(mCurPageCanvas);
						// While the menus are open, any touch on the page closes them and is not
						// handled further.
						if (clickFlag) {
							showBottomAndTopMenu();
							return false;
						} else {
							getCorner = false;
							beginX = e.getX();
							beginY = e.getY();
							// Placing the touch point on the corner means no curl is drawn until a
							// direction is chosen.
							mPageWidget.mTouch.x = mPageWidget.mCornerX;
							mPageWidget.mTouch.y = mPageWidget.mCornerY;
						}

					} else if (e.getAction() == MotionEvent.ACTION_UP) {
						// A drag has already called prePage or nextPage in ACTION_MOVE.
						if (getCorner) {
							if (dragToRight) {
								// Releasing a rightward drag in the left quarter (x < 120 on a
								// 480-wide screen) calls nextPage, which steps back over the
								// prePage done while moving. Any other release finishes the turn
								// with the animation.
								if (e.getX() < bitmapWidth / 4) {
									// 拖动，向右剪贴
									mPageWidget.mTouch.x = -bitmapWidth;
									mPageWidget.mTouch.y = 0.1f;
									pagefactory.nextPage();
								} else {
									// 反向动画，自动换页
									mPageWidget.startAnimationToRight(1000);
								}
							} else {
								// Mirror case: releasing a leftward drag in the right quarter (x >
								// 360 at width 480) calls prePage to step back over the move's
								// nextPage.
								if (e.getX() > bitmapWidth * 3 / 4) {
									// 拖动，向左剪贴
									mPageWidget.mTouch.x = mPageWidget.mCornerX - 0.1f;
									mPageWidget.mTouch.y = mPageWidget.mCornerY - 0.1f;
									pagefactory.prePage();
								} else {
									// 反向动画，自动换页
									mPageWidget.startAnimation(1000);
								}

							}
							mPageWidget.postInvalidate();
						} else {
							// A tap in the middle half on both axes toggles the menus, e.g. x in
							// (120, 360) and y in (200, 600) on a 480x800 screen. The corner and
							// touch point go to the top-left so no curl shows.
							if (beginX > bitmapWidth / 4
									&& beginX < bitmapWidth * 3 / 4
									&& beginY > bitmapHeight / 4
									&& beginY < bitmapHeight * 3 / 4) {
								// 单击，呼出菜单
								mPageWidget.mCornerX = 0;
								mPageWidget.mCornerY = 0;
								mPageWidget.mTouch.x = 0.1f;
								mPageWidget.mTouch.y = 0.1f;

								mPageWidget.abortAnimation();
								showBottomAndTopMenu();
							} else {
								// A tap outside the centre turns the page: the left half goes back
								// and the right half goes forward.
								if (beginX <= bitmapWidth / 2) {
									// 选择上一页
									dragToRight = true;
									pagefactory.prePage();
									// At the first page, the bitmaps are put back in normal order
									// and the curl collapses to the corner before the toast.
									if (pagefactory.isfirstPage()) {
										mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
										mPageWidget.mTouch.x = mPageWidget.mCornerX;
										mPageWidget.mTouch.y = mPageWidget.mCornerY;
										UtilHelper.toastTips(MainActivity.this,getText(R.string.firstPaged).toString());
										return false;
									}
									// Both directions curl from the right edge. For a backward
									// turn the bitmaps are swapped, so the page drawn into
									// mNextPageCanvas below lands on the other side of the curl.
									mPageWidget.mCornerX = bitmapWidth;
									mPageWidget.setBitmaps(mNextPageBitmap,
											mCurPageBitmap);
								} else {
									// 选择下一页
									dragToRight = false;
									pagefactory.nextPage();
									if (pagefactory.islastPage()) {
										mPageWidget.mTouch.x = mPageWidget.mCornerX;
										mPageWidget.mTouch.y = mPageWidget.mCornerY;
										UtilHelper.toastTips(MainActivity.this,getText(R.string.lastPaged).toString());
										return false;
									}
									mPageWidget.mCornerX = bitmapWidth;
									mPageWidget.setBitmaps(mCurPageBitmap,
											mNextPageBitmap);
								}

								// The curl starts from the corner nearer the touch. A tap in the
								// top half uses y = 0 and a tap in the bottom half uses the full
								// height. Backward turns are forced to the top corner.
								if (beginY <= bitmapHeight / 2) {
									mPageWidget.mCornerY = 0;
								} else {
									mPageWidget.mCornerY = bitmapHeight;
								}
								if (dragToRight) {
									mPageWidget.mCornerY = 0;
								}
								// True for top-right or bottom-left corners. Since mCornerX is set
								// to bitmapWidth in both branches above, this holds exactly when
								// mCornerY is 0.
								if (mPageWidget.mCornerX == 0
										&& mPageWidget.mCornerY == bitmapHeight
										|| mPageWidget.mCornerX == bitmapWidth
										&& mPageWidget.mCornerY == 0) {
									mPageWidget.mIsRTandLB = true;
								} else {
									mPageWidget.mIsRTandLB = false;
								}

								// For backward turns, x maps as x*3/2 - width/2. With width 480, x
								// = 0 gives -240 and x = 480 gives 480, so the curl starts off the
								// left edge and reaches the right edge with the finger.
								if (dragToRight) {
									mPageWidget.mTouch.x = e.getX() * 3 / 2f
											- bitmapWidth / 2;
									mPageWidget.mTouch.y = 0.1f;
								} else {
									mPageWidget.mTouch.x = e.getX();
									mPageWidget.mTouch.y = e.getY();
								}
								// The target page must be in the next bitmap before the animation
								// starts.
								pagefactory.onDraw(mNextPageCanvas);// 绘制下一页

								mPageWidget.abortAnimation();
								if (dragToRight) {
									mPageWidget.startAnimationToRight(1000);
								} else {
									mPageWidget.startAnimation(1000);
								}
								mPageWidget.postInvalidate();
							}
						}
					} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
						if (getCorner == false) {
							// The finger must move more than 30 px horizontally before a drag
							// direction is chosen. Shorter moves leave getCorner false, so
							// ACTION_UP treats the gesture as a tap.
							if (Math.abs(e.getX() - beginX) > 30) {
								// 在移动状态下，判断拖动的方向
								if (e.getX() > beginX) {
									dragToRight = true;// 拖动方向：从左往右

									pagefactory.prePage();
									if (pagefactory.isfirstPage()) {
										mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
										mPageWidget.mTouch.x = mPageWidget.mCornerX;
										mPageWidget.mTouch.y = mPageWidget.mCornerY;
										UtilHelper.toastTips(MainActivity.this, getText(R.string.firstPaged).toString());
										return false;
									}
									mPageWidget.mCornerX = bitmapWidth;
									mPageWidget.setBitmaps(mNextPageBitmap, mCurPageBitmap);
								} else {
									dragToRight = false;
									pagefactory.nextPage();
									// 如果是最后一页
									if (pagefactory.islastPage()) {
										// 当再次移动时，就不会有拖动效果
										mPageWidget.mTouch.x = mPageWidget.mCornerX;
										mPageWidget.mTouch.y = mPageWidget.mCornerY;
										UtilHelper.toastTips(MainActivity.this,getText(R.string.lastPaged).toString());
										return false;
									}
									mPageWidget.mCornerX = bitmapWidth;
									mPageWidget.setBitmaps(mCurPageBitmap,mNextPageBitmap);
								}

								if (beginY <= bitmapHeight / 2) {
									mPageWidget.mCornerY = 0;
								} else {
									mPageWidget.mCornerY = bitmapHeight;
								}
								if (dragToRight) {
									mPageWidget.mCornerY = 0;
								}
								if (mPageWidget.mCornerX == 0
										&& mPageWidget.mCornerY == bitmapHeight
										|| mPageWidget.mCornerX == bitmapWidth
										&& mPageWidget.mCornerY == 0) {
									mPageWidget.mIsRTandLB = true;
								} else {
									mPageWidget.mIsRTandLB = false;
								}

								// 重绘下一页的内容
								pagefactory.onDraw(mNextPageCanvas);
								if (dragToRight) {
									//第1次出发动画时，截取的位图停留在左边
									mPageWidget.mTouch.x = e.getX() * 3 / 2f
											- bitmapWidth / 2;
									mPageWidget.mTouch.y = 0.1f;
								} else {
									mPageWidget.mTouch.x = e.getX();
									mPageWidget.mTouch.y = e.getY();
								}

								mPageWidget.abortAnimation();
								getCorner = true;
							}
						} else {
							// 在移动状态下，擦除
							if (dragToRight) {
								mPageWidget.mTouch.x = e.getX() * 3 / 2f
										- bitmapWidth / 2;
								mPageWidget.mTouch.y = 0.1f;
							} else {
								mPageWidget.mTouch.x = e.getX();
								mPageWidget.mTouch.y = e.getY();
							}

							mPageWidget.postInvalidate();
						}
					}
					// Every event on the page widget is consumed, except for the early returns
					// above.
					ret = true;
				}
				return ret;
			}
		});

		try {
			// Opens the current book from Const. On IOException the trace is only printed and the
			// factory stays without a book.
			pagefactory.setBook_file(new File(Const.getCurrBook().getFullTxtUrl()));
			pagefactory.openbook();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The position is restored before drawing, so the first frame shows the restored page.
		readRecord();
		pagefactory.onDraw(mCurPageCanvas);
	}

	// 初始化各个位图
	private void initBitmap() {
		// Sizes come from the current display metrics, so after a rotation width and height swap.
		// copyFiles and both page bitmaps are rebuilt on every call, while pagefactory is created
		// once and only resized later.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		bitmapWidth = dm.widthPixels;
		bitmapHeight = dm.heightPixels;
		copyFiles = new CopyFiles(this, bitmapWidth, bitmapHeight);

		mCurPageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
				Bitmap.Config.ARGB_8888);

		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);

		if (pagefactory != null) {
			pagefactory.setSize(bitmapWidth, bitmapHeight);
		} else {
			pagefactory = new BookPageFactory(bitmapWidth, bitmapHeight);
		}
		// Index 0 of the stored theme array is the font size and index 1 is the text colour.
		// readLast also reads 3, 4 and 5 as total pages, current page and text offset.
		int[] ret = Config.getBookTxtTheme(MainActivity.this);
		pagefactory.setFontSize(ret[0]);
		pagefactory.setTextColor(ret[1]);
		// 设置背景
		bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.bg);
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight,
				false);
		pagefactory.setBgBitmap(bitmap);
		// 设置滚动条
		bitmapBar = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.bar);
		// The bar is stretched to 10 px less than the screen width and keeps its own height.
		bitmapBar = Bitmap.createScaledBitmap(bitmapBar, bitmapWidth - 10,
				bitmapBar.getHeight(), false);
		pagefactory.setBar(bitmapBar);
		// 设置充电图标
		charge = UtilHelper.resIdToBitmap(MainActivity.this,
				R.drawable.charge);
		battery = UtilHelper.resIdToBitmap(MainActivity.this,
				R.drawable.battery);
		pagefactory.setCharge(charge);
		pagefactory.setBattery(battery);

		mPageWidget.setScreen(dm.widthPixels, dm.heightPixels);
		// The screen diagonal, e.g. about 933 px for 480x800, is passed to the widget as its
		// maximum length.
		float mMaxLength = (float) Math.hypot(dm.widthPixels, dm.heightPixels);
		mPageWidget.setMaxLength(mMaxLength);

	}

	// 销毁位图
	private void destroyBitmap() {
		// Called only from onDestroy. Each bitmap is recycled unless already recycled, then
		// dropped.
		if (!mCurPageBitmap.isRecycled())
			mCurPageBitmap.recycle();
		mCurPageBitmap = null;

		if (!mNextPageBitmap.isRecycled())
			mNextPageBitmap.recycle();
		mNextPageBitmap = null;

		if (!bitmap.isRecycled())
			bitmap.recycle();
		bitmap = null;

		if (!bitmapBar.isRecycled())
			bitmapBar.recycle();
		bitmapBar = null;

		if (!battery.isRecycled())
			battery.recycle();
		battery = null;
		if (!charge.isRecycled())
			charge.recycle();
		charge = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The position is saved on both pause and stop, storing the current page and text offset.
		writeRecord();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onCreateDialog builds the font dialog once and reuses it. Its values are refreshed here before
		// every showing.
		if (id == Const.APP_FONT) {
			ThemeDialog myDialog = (ThemeDialog) dialog;
			myDialog.initValue(pagefactory.getFontSize(),
					pagefactory.getTextColor());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == Const.APP_EXIT) {
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setMessage("是否退出阅读器?").setTitle("用户退出")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// The position is saved before the process is ended, because
									// onPause and onStop may not run after System.exit.
									writeRecord();
									System.exit(0);
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();

		} else if (id == Const.APP_FONT) {
			// 自定义dialog,需要实例化
			ThemeDialog themeDialog = new ThemeDialog(MainActivity.this,
					R.style.MyDialog);
			dialog = themeDialog;
			themeDialog.setmOkListener(new ThemeDialog.OkOnClickListener() {

				@Override
				public void onClick(Dialog dialog, View v) {
					// 第一步,判断那个参数改变了
					ThemeDialog myDialog = ((ThemeDialog) dialog);
					// totalPage recomputes the page count and current page for the new font size
					// from the current text offset. Both are saved with the size so that readLast
					// can restore them.
					if (myDialog.isFontChange()) {
						int fontSize = myDialog.getFontSize();
						MyLogger.getLogger("MainActivity").d("font change"+fontSize);
						pagefactory.setFontSize(fontSize);
						int[] pages = copyFiles.totalPage(fontSize,
								pagefactory.getBufBegin());
						pagefactory.setTotal(pages[0]);
						pagefactory.setCurpage(pages[1]);
						pagefactory.resetPage();

						// 把字体大小保存到共享参数里面
						Config.setBySize(fontSize, pages[0], MainActivity.this);
					}
					if (myDialog.isColorChange()) {
						MyLogger.getLogger("MainActivity").d("Color change");
						int color = myDialog.getColor();
						pagefactory.setTextColor(color);
						Config.setByColor(color, MainActivity.this);
					}
					dialog.dismiss();

					// The page is redrawn only when something changed, after the dialog has been
					// dismissed.
					if (myDialog.isChange()) {
						MyLogger.getLogger("MainActivity").d("change");
						pagefactory.onDraw(mCurPageCanvas);
						mPageWidget.postInvalidate();
					}
				}
			});

			themeDialog.setmCancelListener(new ThemeDialog.CancelOnClickListener() {

				@Override
				public void onClick(Dialog dialog, View v) {
					dialog.dismiss();
				}
			});

		}
		return dialog;
	}

	// 读取记录
	private void readRecord() {
		//从书签显示书
		if (!readMark()) {
			// 目录显示书
			if (!readSummary()) {
				// 最后阅读页显示书
				readLast();
			}
		}
	}

	// 读取标签
	private boolean readMark() {

		// 当从书签选择界面过来时，则直接设置成上一次的位置，因为这种方式进来一次只设置一次
		if (bundle.getBoolean("isMark")) {
			// The page is laid out from the bookmark's stored offset, with the page numbers
			// recomputed for the current font size.
			pagefactory.setBufBegin(bundle.getInt("m_end"));
			pagefactory.setBufEnd(bundle.getInt("m_end"));
			// 计算页码
			int[] pages = copyFiles.totalPage(pagefactory.getFontSize(),
					bundle.getInt("m_end"));
			pagefactory.setTotal(pages[0]);
			pagefactory.setCurpage(pages[1]);
			pagefactory.clearM_lines();
			mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			// The flag is cleared so that a later onStart falls back to the other sources, unless
			// a new result bundle sets it again.
			bundle.putBoolean("isMark", false);
			return true;
		}
		return false;
	}

	// 读取最后一次退出的位置
	private boolean readLast() {
		int[] record = Config.getBookTxtTheme(getApplicationContext());
		// Restores offset, font, colour, current page and total from the stored array.
		pagefactory.setBufBegin(record[5]);
		pagefactory.setBufEnd(record[5]);
		pagefactory.setFontSize(record[0]);
		pagefactory.setTextColor(record[1]);
		pagefactory.setCurpage(record[4]);
		pagefactory.setTotal(record[3]);
		pagefactory.clearM_lines();
		mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		return false;
	}

	// 读取目录
	private boolean readSummary() {
		// 当从目录界面过来时，则直接设置成目录对应的位置，因为这种方式进来一次只设置一次
		if (bundle.getBoolean("isSummary")) {
			int[] record = Config.getBookTxtTheme(getApplicationContext());
			int position = bundle.getInt("position");
			pagefactory.setBufBegin(position);
			pagefactory.setBufEnd(position);
			pagefactory.setFontSize(record[0]);
			pagefactory.setTextColor(record[1]);
			// The page is estimated from the position, e.g. total 200, position 5000 and record[2]
			// 100000 give ceil(10.0) = 10. Position 0 gives 0, which is raised to page 1.
			int cur = (int) Math.ceil(record[3] * position * 1.0 / record[2]);
			pagefactory.setCurpage(cur == 0 ? 1 : cur);
			pagefactory.setTotal(record[3]);
			pagefactory.clearM_lines();
			mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			bundle.putBoolean("isSummary", false);
			return true;
		}
		return false;
	}

	// 写入当前阅读记录
	private void writeRecord() {
		// Only the page number and the text offset are saved. The font and colour are saved when
		// the dialog changes them.
		int currentpage = pagefactory.getCurpage();
		int begin = pagefactory.getBufBegin();
		Config.setCurrent(currentpage,begin,getApplicationContext());
	}

	// 重写dispatchKeyEvent
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Only the first ACTION_DOWN of the back key is consumed, to show the exit dialog. Key-up
		// and repeats go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			showDialog(Const.APP_EXIT);
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showBottomAndTopMenu();
			return true;
		}
		// Other keys, such as volume, keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	// 底部和顶部菜单
	private void showBottomAndTopMenu() {
		// clickFlag records whether the menus are shown. Each call flips it and runs the matching
		// slide-in or slide-out animation.
		if (!clickFlag) {
			clickFlag = true;
			rateView.setText(pagefactory.getCurpage() + "/"
					+ pagefactory.getTotal());
			// The seek bar is zero-based: with page 3 of 120, the max is 119 and the progress is
			// 2.
			rateBar.setMax(pagefactory.getTotal() - 1);
			rateBar.setProgress(pagefactory.getCurpage() - 1);
			mTopBar.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
			mTopBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_in));
			mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_in));
		} else {
			clickFlag = false;
			mTopBar.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
			mTopBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.top_out));
			mBottomBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out));
		}
	}

	private class MyOnclickListen implements View.OnClickListener {

		public MyOnclickListen() {
		}

		@Override
		public void onClick(View v) {
			int markpoint = 0;
			switch (v.getId()) {
			//-------------------------------------------------------------添加书签
			case R.id.bookmark:
				// 添加书签工作
				Object[] bookmark = new Object[7];
				// A bookmark is identified by the text offset at the top of the page. A second
				// bookmark at the same offset is refused.
				markpoint = pagefactory.getBufBegin();
				if (DBHelper.checkBookMark(markpoint)) {
					UtilHelper.toastTips(MainActivity.this, "亲,已经添加过了!");
					break;
				}
				int charset = pagefactory.getFontSize();
				Date date = new Date();
				int page = pagefactory.getCurpage();
				String markname = DBHelper.getMenuByMark(markpoint);
				bookmark[0] = markname;
				// 去除右下角的空格和换行符
				Vector<String> m_lines = pagefactory.getM_lines();
				bookmark[1] = "";
				// The snippet is the first line that is not empty after removing all whitespace,
				// cut to at most 10 characters. If no line qualifies, it stays empty.
				for (int i = 0; i < m_lines.size(); i++) {
					String cont = m_lines.get(i).replaceAll("\\s*|\t|\r|\n", "").trim();
					if (cont.length() > 10) {
						bookmark[1] = cont.substring(0, 10);
						break;
					} else if (cont.length() <= 10 && cont.length() > 0) {
						bookmark[1] = cont;
						break;
					}
				}
				// The order of the array entries is the layout that DBHelper.addBookMark receives.
				bookmark[2] = markpoint;
				bookmark[3] = charset;
				bookmark[4] = page;
				bookmark[5] = date;
				bookmark[6] = Const.getCurrBookId();
				DBHelper.addBookMark(bookmark);
				showBottomAndTopMenu();
				UtilHelper.toastTips(MainActivity.this, "添加书签成功");
				break;
			//-------------------------------------------------------------主题设置
			case R.id.radio_button0:
				// The menus are closed first, then the font and colour dialog opens.
				// onPrepareDialog fills in its current values.
				showBottomAndTopMenu();
				showDialog(Const.APP_FONT);
				mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				break;
			//-------------------------------------------------------------上一章
			case R.id.radio_button1:
				int position = pagefactory.getBufBegin();
				// An offset of 0 is taken to mean the reader is already in the first chapter.
				if (position == 0) {
					UtilHelper.toastTips(MainActivity.this, "已经是第一章了");
					break;
				} else {
					int start_lastsection = DBHelper.getLastPosition(position);
					pagefactory.setBufEnd(start_lastsection);
					pagefactory.setBufBegin(start_lastsection);
					// The page is estimated from the chapter start, e.g. 300 pages, start 50000
					// and buffer length 1000000 give ceil(15.0) = 15. nextPage then lays out the
					// page from that offset.
					pagefactory.setCurpage((int) Math.ceil(pagefactory
							.getTotal() * start_lastsection * 1.0
							/ pagefactory.getM_mbBufLen()));
					pagefactory.nextPage();
					pagefactory.onDraw(mCurPageCanvas);
					mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					rateBar.setProgress(pagefactory.getCurpage() - 1);
					mPageWidget.postInvalidate();
					break;

				}
			//-------------------------------------------------------------下一章
			case R.id.radio_button2:
				int position_n = pagefactory.getBufBegin();
				int start_nextsection = DBHelper.getNextPosition(position_n);
				// getNextPosition returning the same offset means there is no following chapter.
				if (start_nextsection == position_n) {
					UtilHelper.toastTips(MainActivity.this, "已经是最后一章了");
					break;
				} else {
					pagefactory.setBufEnd(start_nextsection);
					pagefactory.setBufBegin(start_nextsection);
					pagefactory.setCurpage((int) Math.ceil(pagefactory
							.getTotal() * start_nextsection * 1.0
							/ pagefactory.getM_mbBufLen()));
					pagefactory.nextPage();
					pagefactory.onDraw(mCurPageCanvas);
					mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
					rateBar.setProgress(pagefactory.getCurpage() - 1);
					mPageWidget.postInvalidate();
					break;
				}
			//-------------------------------------------------------------查看书签
			case R.id.radio_button3:
				showBottomAndTopMenu();
				Intent markListIntent = new Intent(
						MainActivity.this, MarkListActivity.class);
				// Request code 1. A result code of 1 from the list replaces the bundle, so the
				// next onStart can jump to the chosen bookmark.
				MainActivity.this.startActivityForResult(markListIntent, 1);
				break;
			//-------------------------------------------------------------返回书架
			case R.id.radio_button5:
				showBottomAndTopMenu();
				Intent bookshelfIntent = new Intent(MainActivity.this, BookshelfActivity.class);
				// Clears activities above the bookshelf in the back stack. This reader then
				// finishes.
				bookshelfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(bookshelfIntent);
				finish();
				break;
			//-------------------------------------------------------------返回封面
			case R.id.backToCover:	
				showBottomAndTopMenu();
				Intent intent_Cover = new Intent(MainActivity.this, CoverPlayActivity.class);
				SysApplication.getInstance().exit();
				startActivity(intent_Cover);
				finish();
				break;
			//-------------------------------------------------------------添加书籍
			case R.id.addBookShelf:	
				showBottomAndTopMenu();
				Intent intent_List = new Intent(MainActivity.this, ListActivity.class);
				startActivityForResult(intent_List, 1);
				break;
			default:
				break;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is handled. Its extras become the bundle that readRecord checks in
		// the next onStart.
		if (resultCode == 1) {
			bundle = data.getExtras();
		}
	}

	@Override
	protected void onDestroy() {
		// The repeating redraw and the battery receiver are stopped before the bitmaps they draw
		// into are recycled.
		timeHandler.removeCallbacks(runnable);
		unregisterReceiver(mBatInfoReceiver);
		destroyBitmap();
		super.onDestroy();
	}

	// 电池广播接收者
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The level is converted to a percentage of the scale, e.g. level 45 with scale 50
				// gives 90. If the extras are missing, the defaults give 0 out of 100.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				pagefactory.setmBatInfo((level * 100) / scale);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		writeRecord();
	}

}
