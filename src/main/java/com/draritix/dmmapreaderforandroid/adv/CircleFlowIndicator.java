/*
 * Draws a row of outlined dots, one per ViewFlow page, plus a filled dot whose x position follows
 * the flow's horizontal scroll. ViewFlow hands itself over through setViewFlow, then calls
 * onScrolled on each scroll change and onSwitched after each snap. Dots sit three radii apart:
 * each is 2r wide with a gap of r.
 */
package com.draritix.dmmapreaderforandroid.adv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.draritix.dmmapreadercity.R;

/**
 * 每页一个圆点, 当前页实心
 */
public class CircleFlowIndicator extends View implements FlowIndicator {
	private float radius;
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewFlow viewFlow;
	private int currentScroll;
	private int currentPosition;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		mPaintFill.setColor(a.getColor(R.styleable.CircleFlowIndicator_fillColor, 0xFFFFFFFF));
		mPaintStroke.setColor(a.getColor(R.styleable.CircleFlowIndicator_strokeColor, 0xFFFFFFFF));
		// The radius defaults to 4; getDimension returns pixels.
		radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4.0f);
		a.recycle();
		mPaintStroke.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no flow attached, no outlined dots are drawn, though the filled dot still is.
		int count = viewFlow == null ? 0 : viewFlow.getViewsCount();
		float step = 3 * radius;
		float left = getPaddingLeft() + radius;
		float cy = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, cy, radius, mPaintStroke);
		}
		// 实心点随页面滚动移动
		float offset = viewFlow == null || viewFlow.getWidth() == 0 ? currentPosition
				: (float) currentScroll / viewFlow.getWidth();
		// The scroll divided by the flow width gives a fractional page index. For example, 540 px
		// scrolled on a 360 px flow gives 1.5, halfway between the second and third dots. Before
		// the flow has a width, this falls back to the last switched position.
		canvas.drawCircle(left + offset * step, cy, radius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before a flow is attached, it measures for three dots.
		int count = viewFlow == null ? 3 : viewFlow.getViewsCount();
		// Each dot is 2r wide with a gap of r between dots, so the row is (3 * count - 1) radii
		// wide, and the +1 covers truncation. For example, 5 dots with r = 4 need 56 px plus
		// padding.
		int width = (int) (getPaddingLeft() + getPaddingRight() + (3 * count - 1) * radius) + 1;
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		// The dot count may have changed, so a new measure is requested.
		requestLayout();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		// Only the horizontal offset is kept; onDraw divides it by the flow width.
		currentScroll = h;
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		currentPosition = position;
		invalidate();
	}
}
