/*
 * Draws a fixed-size altitude panel as a custom view: a black body with a title, the altitude
 * value and a unit label, a white close-button box holding a scaled icon above it, and a white
 * border around the body. initialize sizes every rectangle and paint once, setAltitude converts
 * and formats a reading and requests a redraw, and onDraw paints from that stored state in a fixed
 * order.
 */
package com.torlenex.android.altimeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceManager;


public class AltitudeOverlayDemo extends View { //derived from "View" class

    private String altitudeText = "", titleText = "Altitude", unitText = "feet";
    private int panelHeight, panelWidth, textMargin, padding;
    private Paint backgroundPaint;
    private TextPaint valuePaint, labelPaint;
    private Rect backgroundRect, borderRect, closeButtonBounds;
    private Context context;
    private SharedPreferences preferences;
    private Bitmap closeIcon;


    /**
     * Two-argument form used when the view is inflated from a layout; all setup happens in
     * initialize.
     */
    public AltitudeOverlayDemo(Context context, AttributeSet attrs) {

        super(context, attrs);
        initialize(context);


    }

    private void initialize(Context context) {


        this.setClickable(true);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());






        altitudeText = "----";

        panelWidth = AltimeterUtils.dpToPx(75f, context);
        panelHeight = AltimeterUtils.dpToPx(105f, context);


        padding = AltimeterUtils.dpToPx(2f, context);
        textMargin = AltimeterUtils.dpToPx(7.5f, context);

       closeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.x_red_close, null);


        double multiplier = 3.5d;
        // The icon becomes a square 3.5 text margins wide: a 15 px margin gives (int)52.5 = 52 px
        // per side.
        closeIcon = Bitmap.createScaledBitmap(closeIcon,
                (int) (textMargin * multiplier),
                (int) (textMargin * multiplier), true);


        // x_red_close
        closeButtonBounds = new Rect(
                (panelWidth - (closeIcon.getWidth() + (padding * 2))),
                0, panelWidth, (closeIcon.getHeight() + padding));


        // The body starts just below the close box: with a 52 px icon and 4 px padding, the close
        // box spans x from panelWidth-60 to panelWidth and y from 0 to 56, so the body starts at y
        // 56.
        backgroundRect = new Rect(0, padding + closeIcon.getHeight(), panelWidth, panelHeight);
        // Inset by half the padding, which is half the stroke width, so the border stroke lands
        // inside the panel on the left, right and bottom.
        borderRect = new Rect(padding / 2, padding + closeIcon.getHeight(), panelWidth - (padding / 2), panelHeight - (padding / 2));

        backgroundPaint = new Paint();
        backgroundPaint.setAlpha(0xff);
        backgroundPaint.setColor(Color.BLACK);

        valuePaint = new TextPaint();
        valuePaint.setAlpha(0xff);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextSize(AltimeterUtils.dpToPx(22.5f, context));
        valuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        valuePaint.setStyle(Paint.Style.FILL);

        labelPaint = new TextPaint();
        labelPaint.setAlpha(0xff);
        labelPaint.setTypeface(Typeface.DEFAULT);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(AltimeterUtils.dpToPx(11.5f, context));
        labelPaint.setStyle(Paint.Style.FILL);

    }


    /**
     * unit_pref is read on every call, so a changed unit shows with the next reading; any value
     * other than meters means feet, converted first. The value is rounded and cast to int, and
     * texts of five or more characters, such as 12345 or -1200, get the smaller 18 dp size so they
     * fit.
     */
    public void setAltitude(double altitude) {

        titleText =   context.getString(R.string.altitude);
        String unit = preferences.getString("unit_pref", "meters");

        if (unit.equals("meters")) {

            altitude = Math.round (altitude);
            altitudeText = String.valueOf((int) altitude);
            unitText =   context.getString(R.string.meters);
        }
        else {

            altitude = Math.round (AltimeterUtils.metersToFeet(altitude));
            altitudeText = String.valueOf((int) altitude);
            unitText =   context.getString(R.string.feet);
        }

        if (altitudeText.length() <5) {

            valuePaint.setTextSize(AltimeterUtils.dpToPx(22.5f, context));
        }
        else {

            valuePaint.setTextSize(AltimeterUtils.dpToPx(18f, context));
        }



        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {


        canvas.drawRect(backgroundRect, backgroundPaint);


        // Each text is centred with integer division: a 40 px wide title in a 150 px panel starts
        // at x 55.
        int txtWidth = (int) labelPaint.measureText(titleText);
        canvas.drawText(titleText, 0, titleText.length(), ((panelWidth - txtWidth) / 2), labelPaint.getTextSize() + textMargin + closeIcon.getHeight(), labelPaint);

        txtWidth = (int) valuePaint.measureText(altitudeText);
        canvas.drawText(altitudeText, 0, altitudeText.length(), ((panelWidth - txtWidth) / 2), labelPaint.getTextSize() + textMargin + closeIcon.getHeight() + valuePaint.getTextSize() + textMargin, valuePaint);


        txtWidth = (int) labelPaint.measureText(unitText);
        // The unit baseline sits 1.2 margins, truncated, above the panel bottom: a 15 px margin
        // puts it 18 px up.
        canvas.drawText(unitText, 0, unitText.length(), ((panelWidth - txtWidth) / 2), panelHeight - (textMargin + (int)(textMargin * .2)), labelPaint);

        // The shared paint is turned white for the close box and the border and reset to black
        // fill at the end, because the next onDraw fills the body with this same paint first.
        backgroundPaint.setColor(Color.WHITE);
        canvas.drawRect(closeButtonBounds, backgroundPaint);
        canvas.drawBitmap(closeIcon, panelWidth - closeIcon.getWidth() - padding, padding, null);


        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(padding);
        canvas.drawRect(borderRect, backgroundPaint);
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);


    }



}
