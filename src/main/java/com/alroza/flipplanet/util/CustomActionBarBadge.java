/*
 * Turns a menu item's icon into a copy that shows a number badge. The constructor puts the item's
 * current icon in an ImageView inside a FrameLayout that is never shown on screen, and attaches a
 * BadgeView carrying the count to that image. It then lays the frame out at 64 by 64 pixels, draws
 * the frame's drawing cache into a bitmap, and sets that bitmap as the item's icon.
 */
package com.alroza.flipplanet.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.readystatesoftware.viewbadger.BadgeView;

public class CustomActionBarBadge {
	ImageView mImage;
	MenuItem mItem;
	Context mContext;
	Activity activity;
	public BadgeView mBadge;

	public CustomActionBarBadge(MenuItem item, int count, Activity activity) {
		this.activity = activity;
		mItem = item;
		mContext = activity.getApplicationContext();

		FrameLayout actionView = new FrameLayout(mContext);
		actionView.setDrawingCacheEnabled(true);
		actionView.setBackgroundColor(Color.CYAN);

		mImage = new ImageView(mContext);
		mImage.setImageDrawable(item.getIcon());
		// The canvas size sets the exact measure specs below, so the frame and the image are both
		// forced to 64 by 64 pixels.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// The frame is never attached to a window, so it must be measured and laid out by hand or
		// its drawing cache would have no size to draw.
		actionView.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(),
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
				canvas.getHeight(), View.MeasureSpec.EXACTLY));

		actionView.layout(0, 0, actionView.getMeasuredWidth(),
				actionView.getMeasuredHeight());

		mImage.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(),
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
				canvas.getHeight(), View.MeasureSpec.EXACTLY));

		mImage.layout(0, 0, mImage.getMeasuredWidth(), mImage.getMeasuredHeight());

		actionView.addView(mImage);

		// The badge is built against mImage after the image has been added to the frame, so the
		// image already has a parent when the badge takes its place.
		mBadge = new BadgeView(mContext, mImage);
		setBadgeCount(count);
		mBadge.show();

		// Attaching the badge moves the image into a new container, so the frame is laid out again.
		actionView.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(),
				View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
				canvas.getHeight(), View.MeasureSpec.EXACTLY));
		actionView.layout(0, 0, actionView.getMeasuredWidth(),
				actionView.getMeasuredHeight());
		
		// render the icon with its badge into the bitmap used as the menu icon
		Paint paint = new Paint();
		// The cache is read only after the second layout, so the snapshot includes the badge.
		canvas.drawBitmap(actionView.getDrawingCache(), 0, 0, paint);
		
		// The icon is a one-time snapshot, so later changes to mBadge do not update the icon
		// unless a new instance is built.
		mItem.setIcon(new BitmapDrawable(activity.getResources(), bitmap));
	}
	
	private void setBadgeCount(int count) {
		// The count becomes plain decimal text, so 7 shows as "7" and -2 as "-2".
		mBadge.setText(count + "");
	}
	
	private void setImageDrawable(int id) {
		Resources res = activity.getResources();
		BitmapDrawable ic_logout = new BitmapDrawable(res, BitmapFactory.decodeResource(res, id));

		mImage.setImageDrawable(ic_logout);
	}

	private static void recycleBitmap(Bitmap bmp) {
		if (bmp != null)
			bmp.recycle();
	}
}
