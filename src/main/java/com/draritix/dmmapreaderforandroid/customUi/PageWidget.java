/*
 * Callers set the two page bitmaps, the screen size and the public touch and corner fields, then
 * invalidate. The animation methods move mTouch through a Scroller, and computeScroll copies each
 * step back into it. Each frame splits the page rectangle along the fold into the part kept by the
 * current page and the turned part that shows the next page. It then draws the back of the flap by
 * mirroring the current page across the fold.
 */
package com.draritix.dmmapreaderforandroid.customUi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

/**
 * 翻页效果: 页角 (mCornerX, mCornerY) 折向触点 mTouch, 折线为两点连线的中垂线. 折起的部分露出下一页,
 * 页背面按折线镜像画在当前页上.
 */
public class PageWidget extends View {
	/**
	 * Written by the caller during drags and by computeScroll during animation.
	 */
	public PointF mTouch = new PointF();
	public int mCornerX = 0;
	public int mCornerY = 0;
	/** 右上或左下的页角 */
	public boolean mIsRTandLB;

	private int mWidth;
	private int mHeight;
	/**
	 * Fold length at which the back reaches its strongest white wash; 0 or less gives a fixed
	 * alpha of 160.
	 */
	private float mMaxLength;
	private Bitmap mCurPageBitmap;
	private Bitmap mNextPageBitmap;
	private final Scroller mScroller;
	private final Paint mBackPaint = new Paint();

	public PageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setBitmaps(Bitmap cur, Bitmap next) {
		mCurPageBitmap = cur;
		mNextPageBitmap = next;
	}

	public void setScreen(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public void setMaxLength(float maxLength) {
		mMaxLength = maxLength;
	}

	public Scroller getmScroller() {
		return mScroller;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCurPageBitmap == null) {
			return;
		}
		float dx = mTouch.x - mCornerX;
		float dy = mTouch.y - mCornerY;
		float len = (float) Math.hypot(dx, dy);
		// Closer than one pixel to the corner, the fold direction is undefined, so only the
		// current page is drawn; the same happens with no next page.
		if (len < 1 || mNextPageBitmap == null) {
			canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
			return;
		}
		// 折线过中点 m, 方向 (ux, uy) 垂直于页角到触点的连线
		float mx = (mTouch.x + mCornerX) / 2;
		float my = (mTouch.y + mCornerY) / 2;
		// Unit vector from the corner toward the touch.
		float nx = dx / len;
		float ny = dy / len;
		// Turned is the half on the corner's side of the fold, and kept is the half on the touch's
		// side.
		Path turned = halfPage(mx, my, -nx, -ny);
		Path kept = halfPage(mx, my, nx, ny);

		canvas.save();
		canvas.clipPath(kept);
		canvas.drawBitmap(mCurPageBitmap, 0, 0, null);
		canvas.restore();

		canvas.save();
		canvas.clipPath(turned);
		canvas.drawBitmap(mNextPageBitmap, 0, 0, null);
		canvas.restore();

		// 页背面: 折起部分按折线镜像, 越接近整页翻过颜色越淡
		float ux = -ny;
		float uy = nx;
		// Reflection across the line through m with direction u: the matrix is [[a, b], [b, -a]],
		// with a translation of m minus the matrix applied to m, so m stays fixed. For a vertical
		// fold, u = (0, 1) gives a = -1, b = 0, which maps x to 2 * mx - x.
		float a = ux * ux - uy * uy;
		float b = 2 * ux * uy;
		Matrix mirror = new Matrix();
		mirror.setValues(new float[] { a, b, mx - a * mx - b * my, b, -a, my - b * mx + a * my, 0, 0, 1 });
		Path back = new Path();
		turned.transform(mirror, back);
		canvas.save();
		canvas.clipPath(back);
		// The back shows only where the mirrored flap overlaps the kept half.
		canvas.clipPath(kept);
		canvas.drawBitmap(mCurPageBitmap, mirror, null);
		mBackPaint.setColor(0xFFFFFFFF);
		// Alpha grows linearly with the fold length up to 200 at mMaxLength, so a fold of half
		// mMaxLength gives 100; drawPaint washes the clipped back region white.
		mBackPaint.setAlpha(mMaxLength > 0 ? (int) (200 * Math.min(1, len / mMaxLength)) : 160);
		canvas.drawPaint(mBackPaint);
		canvas.restore();
	}

	/**
	 * 页面矩形中满足 (p - m)·n >= 0 的部分
	 */
	private Path halfPage(float mx, float my, float nx, float ny) {
		// Corners in order around the rectangle, so the resulting polygon keeps a consistent
		// winding.
		float[][] corners = { { 0, 0 }, { mWidth, 0 }, { mWidth, mHeight }, { 0, mHeight } };
		Path path = new Path();
		boolean first = true;
		for (int i = 0; i < 4; i++) {
			float[] p = corners[i];
			float[] q = corners[(i + 1) % 4];
			// Signed distances of the edge's ends along n.
			float sp = (p[0] - mx) * nx + (p[1] - my) * ny;
			float sq = (q[0] - mx) * nx + (q[1] - my) * ny;
			if (sp >= 0) {
				first = lineTo(path, first, p[0], p[1]);
			}
			// When the sign changes along an edge, t is where the signed distance reaches zero: sp
			// = 30 and sq = -10 give t = 0.75.
			if (sp >= 0 != sq >= 0) {
				float t = sp / (sp - sq);
				first = lineTo(path, first, p[0] + t * (q[0] - p[0]), p[1] + t * (q[1] - p[1]));
			}
		}
		path.close();
		return path;
	}

	/**
	 * Returns false so that every point after the first becomes a lineTo.
	 */
	private static boolean lineTo(Path path, boolean first, float x, float y) {
		if (first) {
			path.moveTo(x, y);
		} else {
			path.lineTo(x, y);
		}
		return false;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// While the scroller runs, the touch follows it and another frame is requested.
		if (mScroller.computeScrollOffset()) {
			mTouch.x = mScroller.getCurrX();
			mTouch.y = mScroller.getCurrY();
			postInvalidate();
		}
	}

	/**
	 * 向前翻页: 触点移出左边, 整页翻过
	 */
	public void startAnimation(int delayMillis) {
		// Moves the touch to x = -mWidth, and to the bottom edge for a bottom corner or to y = 1
		// otherwise; the argument is used as the Scroller's duration.
		int dx = -(int) (mWidth + mTouch.x);
		int dy = mCornerY > 0 ? (int) (mHeight - mTouch.y) : (int) (1 - mTouch.y);
		mScroller.startScroll((int) mTouch.x, (int) mTouch.y, dx, dy, delayMillis);
	}

	/**
	 * 向后翻页: 触点回到页角, 前一页盖满页面
	 */
	public void startAnimationToRight(int delayMillis) {
		// Ends at the corner, where the fold length is under one pixel and onDraw shows the
		// current bitmap alone.
		int dx = (int) (mCornerX - mTouch.x);
		int dy = (int) (mCornerY - mTouch.y);
		mScroller.startScroll((int) mTouch.x, (int) mTouch.y, dx, dy, delayMillis);
	}

	public void abortAnimation() {
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
	}
}
