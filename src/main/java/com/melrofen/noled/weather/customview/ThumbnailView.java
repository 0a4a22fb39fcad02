/*
 * Draws a compact weather thumbnail: an icon read from the app's content provider with the stored
 * city and temperature text beside it, or a fallback blur image when the icon cannot be loaded.
 * The city and temperature come from the default shared preferences under "city" and "temp" when
 * the view is inflated from XML, and the setters can replace them. Each size is given in
 * density-independent units and turned into pixels by scalePixel.
 */
package com.melrofen.noled.weather.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.melrofen.noled.weather.R;

import java.io.InputStream;

/**
 * Only the attribute-set constructor seeds city and temp from preferences; the one-argument
 * constructor leaves them unset until setCity and setTemp are called.
 */
public class ThumbnailView extends View{
	private String city;
	private String temp;

	public ThumbnailView(Context context) {
		super(context);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		city = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("city", "N/A");
		temp = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("temp", "N/A");
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		int x1 = 0;
		int y1 = 0;
		
		Bitmap tempBitmap;
		
		try {
			// Any exception from opening, decoding or drawing the provider image, including a null
			// bitmap reaching getWidth, drops to the catch, which draws the bundled blur image at
			// a larger size.
			InputStream in = getContext().getContentResolver().openInputStream(Uri.parse("content://com.melrofen.noled.weather.provider"));
			tempBitmap = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable drawable = new BitmapDrawable(getResources(), tempBitmap);
			
			drawable.setBounds(0,0, scalePixel(46), scalePixel(40));
			drawable.draw(canvas);
			
			Paint paint = new Paint();
			paint.setColor(Color.LTGRAY);
			paint.setAntiAlias(true);
			paint.setTextSize(scalePixel(15));
			paint.setFakeBoldText(true);
			paint.setTypeface(Typeface.MONOSPACE);
			
			// The bitmap width is scaled like a dp value, so with width 46 at density 2 the text
			// starts at 92 + 10 = 102 px.
			canvas.drawText(city, x1 + scalePixel(tempBitmap.getWidth()) + scalePixel(5), y1 + scalePixel(15), paint);
			canvas.drawText(temp, x1 + scalePixel(tempBitmap.getWidth()) + scalePixel(5), y1 + scalePixel(35), paint);
		} catch (Exception e) {
			tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blur);
			BitmapDrawable drawable = new BitmapDrawable(getResources(), tempBitmap);
			
			drawable.setBounds(0,0, scalePixel(119), scalePixel(60));
			drawable.draw(canvas);
		}
	}
	
	@Override
	protected void onMeasure(int x, int y) {
		// The parent's measure specs are ignored, so the view is always 180 by 40 dp.
		setMeasuredDimension(scalePixel(180), scalePixel(40));
	}
	
	public void setCity(String s){
		city = s;
	}
	
	public void setTemp(String s){
		temp = s;
	}
	
	/**
	 * Rounds to the nearest pixel: at density 1.5, 46 gives 46 * 1.5 + 0.5 = 69.5, truncated to
	 * 69.
	 */
	private int scalePixel(float value) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		
	    wm.getDefaultDisplay().getMetrics(dm);
	    float scale = dm.density;
	    return (int) (value * scale + 0.5f);
	}
}
