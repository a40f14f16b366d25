/*
 * Captures a signature as a polyline and exports it as a bitmap. Points arrive either from touch
 * events, when the hosting SignPadActivity has mSignFlag "T", or from setRealTimeXY, which scales
 * external coordinates by mMultiple. Each point is a Vertex whose draw flag says whether a line
 * joins it to the previous point. onDraw replays those segments, or shows a prompt when the list
 * is empty. get1BitBitmap renders the view, scales it to 128x64 and packs it into a 1-bit image
 * buffer. An optional repeating Timer calls AutoComplete on the activity after mSecTime of
 * inactivity. The view assumes its Context is a SignPadActivity, because it casts mContext in
 * several places.
 */
package com.garvelia.kscat_a.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.garvelia.kscat_a.R;
import com.garvelia.kscat_a.SignPadActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom view whose stroke data lives in m_arVertex and whose idle timer is restarted by each new
 * stroke end or external point.
 */
public class SignView extends View {
    public static String TAG = "SignView";
    /**
     * Used both as the cap in onMeasure for AT_MOST specs and as the fixed size of the exported
     * 1-bit bitmap.
     */
    final int MIN_WIDTH = 128;
    final int MIN_HEIGHT = 64;

    /**
     * Scratch flag reused by setRealTimeXY for the draw value of the point it is adding.
     */
    boolean mAd;
    /**
     * Ordered stroke points; a vertex with draw false starts a new stroke, and one with draw true
     * is joined to the entry before it.
     */
    ArrayList<Vertex> m_arVertex;
    Paint m_PaintPen,m_PaintBackground, m_PaintText;
    int mCurrentPoint;
    Rect mClip;
    Context mContext;
    /**
     * Null when no auto-complete countdown is pending; cancelTask always resets it to null.
     */
    Timer mRecvTimer;
    ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    /**
     * Auto-complete delay in milliseconds, set by setAutoTime; 0 disables the timer in both touch
     * and external input paths.
     */
    int mSecTime = 0;
    Typeface mTypeface;
    int mViewWidth = 0;
    int mViewHeight = 0;
    /**
     * Scale factor applied to setRealTimeXY input, set once after the first layout pass.
     */
    float mMultiple = 1;
    /**
     * One recorded point; draw marks whether a segment from the previous vertex ends here.
     */
    private class Vertex
    {
        Vertex(float x, float y, boolean draw)
        {
            this.x = x;
            this.y = y;
            this.draw = draw;
        }
        float x;
        float y;
        boolean draw;
    }

    public SignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // The font is loaded from the app assets at construction and applied to the prompt text in
        // onDraw.
        mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/KoPubDotumMedium.ttf");

        init();
    }

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/KoPubDotumMedium.ttf");

        init();
    }

    public SignView(Context context) {
        super(context);
        mContext = context;

        mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/KoPubDotumMedium.ttf");

        init();
    }

    private void init(){
        m_arVertex = new ArrayList<>();
        m_PaintPen = new Paint();
        m_PaintPen.setColor(Color.BLACK);
        m_PaintPen.setAntiAlias(true);
        m_PaintPen.setStrokeWidth(6);
        m_PaintPen.setStrokeJoin(Paint.Join.ROUND);
        m_PaintPen.setStrokeCap(Paint.Cap.ROUND);

        m_PaintBackground = new Paint();
        m_PaintBackground.setColor(Color.TRANSPARENT);
        m_PaintBackground.setStrokeWidth(4);
        m_PaintBackground.setAntiAlias(true);

        m_PaintText = new Paint();

        mCurrentPoint = 0;
        mClip = null;

        // Looks the view up by its own id; on a plain View this returns the view itself only when
        // its id is R.id.signView, so this view must carry that id.
        final View view = findViewById(R.id.signView);
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        mViewWidth = view.getWidth();
                        mViewHeight = view.getHeight();
                        // Integer division, so a 200 px tall view gives 200 / 64 = 3 rather than
                        // 3.125.
                        mMultiple = mViewHeight / MIN_HEIGHT;
                        // Removed after the first callback, so later layout changes do not update
                        // the size or the scale.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // The prompt text is smaller in landscape (30) than in portrait (50).
        int nOrientation = getResources().getConfiguration().orientation;
        if(nOrientation == Configuration.ORIENTATION_LANDSCAPE){
            m_PaintText.setTextSize(30);
        }else {
            m_PaintText.setTextSize(50);
        }
    }

    /**
     * Stops any pending auto-complete; it is called before each new stroke or point so the
     * countdown restarts from the latest input.
     */
    public void cancelTask(){
        if(mRecvTimer != null){
            mRecvTimer.cancel();
        }
        mRecvTimer = null;
    }

    public void timeTask(long time){
        // The task cancels its own timer before calling AutoComplete, so it fires once even though
        // it is scheduled at a fixed period. It runs on the Timer thread.
        TimerTask mRecvTimerTask = new TimerTask() {
            @Override
            public void run() {
                Utils.LogWrapper.writeLog(mContext, TAG , "timeTask In");
                cancelTask();
                ((SignPadActivity)mContext).AutoComplete();
            }
        };

        mRecvTimer = new Timer();
        // First run comes after time ms; the repeat period is never reached because run cancels
        // the timer.
        mRecvTimer.schedule(mRecvTimerTask, time, time);
    }

    /**
     * Replaces the Resources configuration with a fresh one that carries only the new locale; any
     * exception is printed and then ignored.
     */
    public void setLanguage(String language) {
        try {
            Locale mLocale;
            mLocale = new Locale(language);

            Configuration config = new Configuration();
            config.locale = mLocale;

            mContext.getResources().updateConfiguration(config, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is cached from the first draw only; later segment culling always tests against
        // those first bounds.
        if (mClip == null) {
            mClip = canvas.getClipBounds();
        }

        // Fills with the current background paint. The lines below then reset it to transparent
        // STROKE, so from the second draw on this fill is also a transparent outline and
        // getBackgroundColor returns transparent.
        canvas.drawRect(0, 0, getWidth(), getHeight(), m_PaintBackground);
        m_PaintBackground.setColor(Color.TRANSPARENT);
        m_PaintBackground.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), m_PaintBackground);

        // With no points, draws the prompt. Touch-down turns the text paint white, but by then the
        // list is no longer empty, so the prompt is not drawn anyway.
        if(m_arVertex.size() <= 0){
            m_PaintText.setAntiAlias(true);
            m_PaintText.setColor(Color.BLACK);
            m_PaintText.setTypeface(mTypeface);

            // mSignFlag "T" (touch signing enabled) selects the sign-here message; any other value
            // selects the pad message.
            String strMsg = !((SignPadActivity)mContext).mSignFlag.equals("T") ? mContext.getString(R.string.signview_pad_msg) : mContext.getString(R.string.singview_here_msg);

            // Centres the text horizontally; for example, with width 600 and text 201.4 px wide,
            // ceil gives 202, so x = 300 - 101 = 199, and the baseline sits at mid-height.
            canvas.drawText(strMsg, getWidth()/2 - (int)Math.ceil(m_PaintText.measureText(strMsg))/2, getHeight()/2, m_PaintText);
        }

        for(int i = 0; i < m_arVertex.size() ; i++)
        {
            // A segment is drawn only when its end vertex has draw true and its padded box meets
            // the cached clip; the first vertex is always stored with draw false, so i - 1 is
            // valid here.
            if(m_arVertex.get(i).draw && Rect.intersects(mClip, getLineRect(i)))
            {
                canvas.drawLine(m_arVertex.get(i - 1).x, m_arVertex.get(i - 1).y, m_arVertex.get(i).x,
                        m_arVertex.get(i).y, m_PaintPen);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width;

        switch (widthMode) {
            // wrap_content-style specs are capped at the minimum size, so an AT_MOST width of 500
            // yields 128, while EXACTLY and UNSPECIFIED take the given size.
            case MeasureSpec.AT_MOST:
                width = Math.min(widthSize, MIN_WIDTH);
                break;

            case MeasureSpec.EXACTLY:
            case MeasureSpec.UNSPECIFIED:
                width = widthSize;
                break;

            default:
                width = MIN_WIDTH;
                break;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        switch(heightMode) {
            case MeasureSpec.AT_MOST:
                height = Math.min(heightSize, MIN_HEIGHT);
                break;

            case MeasureSpec.EXACTLY:
            case MeasureSpec.UNSPECIFIED:
                height = heightSize;
                break;

            default:
                height = MIN_HEIGHT;
                break;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Empties the stroke list and redraws, which brings the prompt back; any pending timer is left
     * running.
     */
    public void clear(){
        m_arVertex.clear();
        mCurrentPoint = 0;
        invalidate();
    }

    public boolean isDrawSign(){
        if(m_arVertex.size() > 0 )
            return true;
        else
            return false;
    }

    public Bitmap getSign(){
        // Needs a laid-out view, since createBitmap throws for zero width or height. The view is
        // rendered through draw, so onDraw runs and resets the background paint.
        Bitmap signBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(signBmp));
        return signBmp;
    }


    public boolean onTouchEvent(MotionEvent event){
        // Touch input is consumed only while mSignFlag is "T"; otherwise the method returns false
        // and the event passes on.
        if(((SignPadActivity)mContext).mSignFlag.equals("T")){
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(m_PaintText.getColor() != Color.WHITE){
                    m_PaintText.setColor(Color.WHITE);
                }
                cancelTask();
                // A pen-down point starts a new stroke and does not redraw; the first move that
                // follows adds the connected point and calls invalidate.
                m_arVertex.add(new Vertex(event.getX(), event.getY(), false));
                return true;
            }else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                m_arVertex.add(new Vertex(event.getX(), event.getY(), true));
                invalidate();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {

                // Lifting the pen restarts the auto-complete countdown when a delay is set.
                if(mSecTime > 0){
                    timeTask(mSecTime);
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

            }
        }
        return false;
    }

    public int getPenColor(){
        return m_PaintPen.getColor();
    }

    public int getBackgroundColor(){
        return m_PaintBackground.getColor();
    }

    /**
     * Bounding box of the segment ending at pos, padded by 2 px and by one more on the far edges;
     * for points (10,20) and (15,18) it gives (8,16)-(18,23). pos must be at least 1.
     */
    private Rect getLineRect(int pos){
        Rect rect = new Rect();
        int margin = 2;
        Vertex vtx1 = m_arVertex.get(pos - 1);
        Vertex vtx2 = m_arVertex.get(pos);
        rect.set((int) Math.min(vtx2.x, vtx1.x) - margin, (int) Math.min(vtx2.y, vtx1.y) - margin,
                (int) Math.max(vtx2.x, vtx1.x) + margin + 1, (int) Math.max(vtx2.y, vtx1.y) + margin + 1);
        return rect;
    }

    public void setPenColor(int color){
        m_PaintPen.setColor(color);
        invalidate();
    }

    /**
     * Sets the fill colour for the next draw only; onDraw overwrites it with transparent during
     * that draw.
     */
    public void setBackgroundColor(int color){
        m_PaintBackground.setColor(color);
        invalidate();
    }

    public void setRealTimeXY(float x, float y){

        // Any pending countdown is dropped first and restarted below, so AutoComplete fires only
        // after mSecTime passes with no new point.
        cancelTask();

        try{
            if(!m_arVertex.isEmpty()){
                // Connect to the previous point only when the new point is close to it
                if (Math.abs((m_arVertex.get(m_arVertex.size() - 1).x) - (x * mMultiple)) > mMultiple || Math.abs((m_arVertex.get(m_arVertex.size() - 1).y) - (y * mMultiple)) > mMultiple)
                    mAd = false;
                else
                    mAd = true;
                // For example, with mMultiple 3 and a previous vertex at (30,30), input (11,10)
                // maps to (33,30): dx 3 is not above 3, so it connects. Input (12,10) maps to
                // (36,30): dx 6 is above 3, so it starts a new stroke.
                m_arVertex.add(new Vertex(x * mMultiple, y * mMultiple, mAd));
            }else{
                // The first point can never be connected, which keeps i - 1 valid in onDraw.
                m_arVertex.add(new Vertex(x * mMultiple, y * mMultiple, false));
            }

                invalidate();
            // Errors from drawing or timer setup are caught below and only logged.
            if(mSecTime > 0){
                timeTask(mSecTime);
            }

        }catch(Exception e){
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Renders the current view, scales it to 128x64 and returns a 62-byte header followed by 1024
     * bytes of 1-bit pixel data.
     */
    public byte[] get1BitBitmap(){
        Bitmap signBmp = getSign();
        Bitmap bt = Bitmap.createScaledBitmap(signBmp, MIN_WIDTH, MIN_HEIGHT, true);
        // 1024 / 4 = 256 ints = 8192 bits, exactly one bit per pixel of 128x64, or 4 ints per
        // 128-pixel row.
        int[] r = new int[1024 / 4];
        int rc = 0;
        int rv = 0;
        // Rows are written bottom-up, so the last row of the bitmap fills r[0] to r[3].
        for(int h = bt.getHeight() - 1 ; h >= 0 ; h--){
            for(int w = 0 ; w < bt.getWidth() ; w++){
                // After 32 pixels the bit position wraps to 0 and the next int is filled, most
                // significant bit first.
                if (rc == 32) { rc = 0; rv ++; }
                // A bit is 1 only where the scaled pixel exactly equals getBackgroundColor
                // (transparent after the render above); ink and blended edge pixels stay 0.
                if(bt.getPixel(w, h) == getBackgroundColor()){
                    switch(rc){
                        case 0: r[rv] |= 0x80000000; break; case 1: r[rv] |= 0x40000000; break;
                        case 2: r[rv] |= 0x20000000; break; case 3: r[rv] |= 0x10000000; break;
                        case 4: r[rv] |= 0x08000000; break; case 5: r[rv] |= 0x04000000; break;
                        case 6: r[rv] |= 0x02000000; break; case 7: r[rv] |= 0x01000000; break;
                        case 8: r[rv] |= 0x00800000; break; case 9: r[rv] |= 0x00400000; break;
                        case 10: r[rv] |= 0x00200000; break; case 11: r[rv] |= 0x00100000; break;
                        case 12: r[rv] |= 0x00080000; break; case 13: r[rv] |= 0x00040000; break;
                        case 14: r[rv] |= 0x00020000; break; case 15: r[rv] |= 0x00010000; break;
                        case 16: r[rv] |= 0x00008000; break; case 17: r[rv] |= 0x00004000; break;
                        case 18: r[rv] |= 0x00002000; break; case 19: r[rv] |= 0x00001000; break;
                        case 20: r[rv] |= 0x00000800; break; case 21: r[rv] |= 0x00000400; break;
                        case 22: r[rv] |= 0x00000200; break; case 23: r[rv] |= 0x00000100; break;
                        case 24: r[rv] |= 0x00000080; break; case 25: r[rv] |= 0x00000040; break;
                        case 26: r[rv] |= 0x00000020; break; case 27: r[rv] |= 0x00000010; break;
                        case 28: r[rv] |= 0x00000008; break; case 29: r[rv] |= 0x00000004; break;
                        case 30: r[rv] |= 0x00000002; break; case 31: r[rv] |= 0x00000001; break;
                        default: break;
                    }
                }
                rc++;
            }
        }
        // The pixel ints start right after the header, each stored as 4 big-endian bytes.
        int headersize = 62;
        byte[] buf = new byte[headersize + 1024];

        int idx = headersize;
        for(int i = 0 ; i < r.length ; i++){
            System.arraycopy(intToByte(r[i]), 0, buf, idx , 4);
            idx += 4;
        }

        // Fixed header bytes; only offsets 18 and 22 are derived from code, taking the width and
        // height as single bytes, which fits because both are below 256.
        buf[0]=0x42;
        buf[1]=0x4d;
        buf[2]=0x3e;
        buf[3]=0x04;
        buf[4]=0x00;
        buf[5]=0x00;
        buf[6]=0x00;
        buf[7]=0x00;
        buf[8]=0x00;
        buf[9]=0x00;
        buf[10]=0x3e;
        buf[11]=0x00;
        buf[12]=0x00;
        buf[13]=0x00;
        buf[14]=0x28;
        buf[15]=0x00;
        buf[16]=0x00;
        buf[17]=0x00;
        buf[18]=(byte)MIN_WIDTH;
        buf[19]=0x00;
        buf[20]=0x00;
        buf[21]=0x00;
        buf[22]=(byte) MIN_HEIGHT;
        buf[23]=0x00;
        buf[24]=0x00;
        buf[25]=0x00;
        buf[26]=0x01;
        buf[27]=0x00;
        buf[28]=0x01;
        buf[29]=0x00;
        buf[30]=0x00;
        buf[31]=0x00;
        buf[32]=0x00;
        buf[33]=0x00;
        buf[34]=0x00;
        buf[35]=0x04;
        buf[36]=0x00;
        buf[37]=0x00;
        buf[38]=0x00;
        buf[39]=0x00;
        buf[40]=0x00;
        buf[41]=0x00;
        buf[42]=0x00;
        buf[43]=0x00;
        buf[44]=0x00;
        buf[45]=0x00;
        buf[46]=0x00;
        buf[47]=0x00;
        buf[48]=0x00;
        buf[49]=0x00;
        buf[50]=0x00;
        buf[51]=0x00;
        buf[52]=0x00;
        buf[53]=0x00;
        buf[54]=0x00;
        buf[55]=0x00;
        buf[56]=0x00;
        buf[57]=0x00;
        buf[58]=(byte)0xff;
        buf[59]=(byte)0xff;
        buf[60]=(byte)0xff;
        buf[61]=0x00;
        return buf;
    }
    /**
     * Splits an int into 4 bytes, most significant first; for example 0x80000001 gives 0x80, 0x00,
     * 0x00, 0x01.
     */
    private byte[] intToByte(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) ((res & 0xFF000000) >>> 24);
        targets[1] = (byte) ((res & 0x00FF0000) >>> 16);
        targets[2] = (byte) ((res & 0x0000FF00) >>> 8);
        targets[3] = (byte) (res & 0x000000FF);
        return targets;
    }

    /**
     * Converts seconds to milliseconds; 0 or less leaves auto-complete off because both callers
     * check mSecTime > 0.
     */
    public void setAutoTime(int time){
        mSecTime = time * 1000;
    }
}
