/*
 * Custom view that, on every draw, fills a red square from (50,50) to (200,200) and then writes a
 * fixed string in blue starting at x=10 with its baseline at y=110, so the text runs across the
 * square.
 */
package com.zalbezo.gp.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalbezo.gp.utils.LogUtil;

public class MyView extends View {
	private Paint mPaint;
	private Context mContext;
	private static final String mString = "Welcome to Mr Doe's blog";
	
	public MyView(Context context) {
		super(context);
	}
	
	public MyView(Context context,AttributeSet attr) {
		super(context,attr);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		LogUtil.d("onDrawonDrawonDraw");
		// A new Paint is made on each draw and then reused for the text; only the colour changes,
		// so the text keeps the FILL style and the default text size.
		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.FILL);
		Rect rect = new Rect(50,50,200,200);
		canvas.drawRect(rect, mPaint);
		mPaint.setColor(Color.BLUE);
		canvas.drawText(mString, 10, 110, mPaint);
	}
	

}
