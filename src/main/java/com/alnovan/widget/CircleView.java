/*
 * Draws a horizontal row of num equally sized dots centred in the view, painting the dot at
 * currentPos green and the others white. setNum and setCurrentPosition change these counters and
 * redraw, and onMeasure stores the size that onDraw centres the row in.
 */
package com.alnovan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alnovan.AppData;
import com.alnovan.R;

public class CircleView extends View {
	private Paint checkPaint;
	private Paint bgPaint;
	private int num;
	private int currentPos;
	private int mWidth, mHeight;
	private int padding;
	private int pointWidth;
	private int BmpWidth,BmpHeight;
	private Bitmap mainBmp,otherBmp;
	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		padding = (int) (10.0 * AppData.phone_density);
		pointWidth = (int) (5.0 * AppData.phone_density);
		checkPaint = new Paint();
		checkPaint.setAntiAlias(true);
		checkPaint.setColor(context.getResources().getColor(R.color.green_color));
		
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(Color.rgb(255, 255, 255));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The row is num dots plus num-1 gaps wide. For example, density 2 gives pointWidth 10 and
		// padding 20, so 3 dots in a 200-pixel view span 70 pixels and start at x 65. With num 0
		// the loop draws nothing.
		int startx = (mWidth - (pointWidth * num + padding * (num - 1))) / 2;
		int starty = (mHeight - pointWidth) / 2;
		for (int i = 0; i < num; i++) {
			if(i == currentPos){
				canvas.drawCircle(pointWidth / 2 + startx, pointWidth / 2 + starty,pointWidth / 2, checkPaint);
			}else{
				canvas.drawCircle(pointWidth / 2 + startx, pointWidth / 2 + starty,pointWidth / 2, bgPaint);
			}
			startx += pointWidth + padding;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
	}

	public void setNum(int num) {
		this.num = num;
		invalidate();
	}

	public void setCurrentPosition(int position) {
		// An out-of-range position is ignored, so the previously selected dot stays highlighted.
		if (position < 0 || position >= num){
			return;
		}else{
			this.currentPos = position;
			invalidate();
		}
	}
}
