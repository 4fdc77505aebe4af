/*
 * Draws a circular home screen: six icons on a hexagon around the centre, two tool buttons near
 * the bottom, a grey ring with a blue arc, and a small ball labelled with the disk-usage
 * percentage. The constructor renders each icon's inflated layout into a bitmap once, and the
 * first onDraw computes every position from the canvas width. setUsageRate starts an animation
 * that drives the shown percentage and arc each frame and, when it reaches its end value, lets
 * touches through to a GestureDetector. The view registers itself as each icon's click listener
 * and forwards clicks to the listener given to setIconOnClickListener.
 */
package com.galrevik.filemanager.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrevik.filemanager.R;

public class HomeView extends View implements IconObj.IconOnClickListener {
    PaintFlagsDrawFilter mDrawFilter;
    private final static String TAG = HomeView.class.getSimpleName();
    /**
     * Values 0 to 8 coincide with the ids the constructor gives the nine icons, in the drawable
     * and text order.
     */
    public static final int ACTIVITY_PIC = 0;
    public static final int ACTIVITY_MUSIC = 1;
    public static final int ACTIVITY_VIDEOS = 2;
    public static final int ACTIVITY_DOCS = 3;
    public static final int ACTIVITY_DOWNLOAD = 4;
    public static final int ACTIVITY_APPS = 5;
    public static final int ACTIVITY_DIRECTORY = 6;
    public static final int ACTIVITY_TOOLBOX = 7;
    public static final int ACTIVITY_DATA = 8;
	/**
	 * Pixels used as the ring's inset from the edge, the usage ball's radius and the ball's extra
	 * diagonal offset.
	 */
	private static final int CIRCLE_SPACE = 30;
	private IconObj.IconOnClickListener mOnClickListener;
    /**
     * Set once the first onDraw has built the rectangles; they are not rebuilt afterwards.
     */
    private boolean  init=false;
    private int[] mDrawableReId=new int[]{
    		R.drawable.icon_picture,
    		R.drawable.icon_music,
    		R.drawable.icon_video,
    		R.drawable.icon_doc,
    		R.drawable.icon_download,
    		R.drawable.icon_app
    };
    /**
     * Replaced from R.array.icon_type in the constructor, which reads entries 0 to 7, so that
     * array needs at least eight strings.
     */
    private String[] mTextArray=new String[]{
    		
    };
    private int[] mTextColor=new int[]{
    	0xff1D548C, 
    	0xff1D548C, 
    	0xff1D548C, 
    	0xff1D548C, 
    	0xff1D548C, 
    	0xff1D548C,
    	0xff1D548C,
    	0xff1D548C,
    };
    public Point[]  mCenterPoint=new Point[6];
    /**
     * Entries 0 to 5 are hexagon icons, 6 and 7 are tool buttons, and 8 is a never-drawn entry
     * without a bitmap whose rectangle covers the usage ball so taps there are found.
     */
    private IconView[] mIconArr=new IconView[6+3];
    private static boolean IS_SUBLINE=false;
    RectF mARCRectf=new RectF();
    RectF mDataRectf=new RectF();
    Point mDataPoint=new Point();
	private GestureDetector mGestureDetector;
	private Paint paint;
	private float mRotate = 0f;
	private float mDiskUageRotate=0f;
	/**
	 * Index of the icon under the last down event, or -1 when none.
	 */
	private int mDownPos = -1;
	/**
	 * False until a usage animation reaches its end value; while false, onTouchEvent refuses every
	 * event.
	 */
	private boolean mLoadInit=false;
    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextArray=context.getResources().getStringArray(R.array.icon_type);
        mGestureDetector = new GestureDetector(getContext(), new ViewGestureListener());
        // All nine icons exist before any bitmap is set, since getClickPos and onSingleTapUp call
        // isContain on every entry.
        for(int i=0;i<mIconArr.length;i++){
        	mIconArr[i]=new IconView(this);
            mIconArr[i].setId(i);
            mIconArr[i].setIconOnClickListener(this);
        }
      for(int i=0;i<6;i++){
    	  // The unattached layout is measured with UNSPECIFIED specs so it takes its content size,
    	  // then laid out at that size; only then can its drawing cache be built and handed to the
    	  // icon as its bitmap.
    	  View v = LayoutInflater.from(context).inflate(R.layout.custom_view, null);
          ImageView mImageView = (ImageView)v.findViewById(R.id.imageView);
          mImageView.setImageResource(mDrawableReId[i]);
          TextView mTextView=(TextView)v.findViewById(R.id.text);
          mTextView.setText(mTextArray[i]);
          mTextView.setTextColor(mTextColor[i]);
          v.setDrawingCacheEnabled(true);
          
          v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
          v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());  
          v.buildDrawingCache(true); 
          mIconArr[i].setBitmap(v.getDrawingCache());
      }
      // Tool buttons use a text-only layout with text and colour entries 6 and 7.
      for(int j=0;j<2;j++){
    	  View v = LayoutInflater.from(context).inflate(R.layout.tool_view, null);
          TextView mTextView=(TextView)v.findViewById(R.id.text);
          mTextView.setText(mTextArray[j+6]);
          mTextView.setTextColor(mTextColor[j+6]);
          v.setDrawingCacheEnabled(true);
          
          v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
          v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());  
          v.buildDrawingCache(true); 
          mIconArr[j+6].setBitmap(v.getDrawingCache());
      }
      // One Paint is shared by every draw call, so settings made in one step carry into later
      // steps and frames.
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setStrokeWidth(2);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeMiter(2);
      paint.setStyle(Paint.Style.STROKE);
      mDrawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    	
    }
    //init the usage rate
    public void setUsageRate(float diskUage){
    	mLoadInit=false;
    	// diskUage is a fraction: 0.4 animates the shown value from 0 to 40.
    	DiskUsageAnimation animation=new DiskUsageAnimation(this, 0, 100*diskUage);
    	// This interpolator dips below the start and overshoots the target before settling, so the
    	// label briefly shows values outside that range.
    	animation.setInterpolator(new AnticipateOvershootInterpolator(0.5f));
    	animation.setDuration(600);
    	startAnimation(animation);
    	invalidate();
    }
    public void setRotate(float sp,float dp){
    }

    public void setRotate(float dp) {
	}

	@Override
    protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(mDrawFilter);
		
		// Cleared each frame because subline leaves a dash effect on the shared paint.
		paint.setPathEffect(null);
		
		// Only the width is read: the layout treats the view as a square of that side centred at
		// (radius, radius).
		int side = canvas.getWidth();
		int height=side;
		int radius = (int) (side / 2.0f);
		if(!init){
			 buildRect(radius);
		     buildToolRects(side,canvas.getHeight());
		     buildDataRect(radius,height);
		     // Inset by CIRCLE_SPACE so the arc lies on the grey ring, whose radius is radius -
		     // CIRCLE_SPACE.
		     mARCRectf.set(CIRCLE_SPACE, CIRCLE_SPACE, side-CIRCLE_SPACE,height-CIRCLE_SPACE);
		     init=true;
		}

		paint.setColor(0xffC0D5EB);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		//draw the rotate ball
		canvas.save();
		canvas.rotate(mRotate, radius, radius);
		canvas.drawCircle(mDataPoint.x, mDataPoint.y, CIRCLE_SPACE, paint);
		//draw disk use rate
		drawData(canvas, paint);
		canvas.restore();
		//draw circle
		paint.setStyle(Paint.Style.STROKE);
		canvas.save();
		// Width 20 stays on the shared paint for the arc and everything drawn after it.
		paint.setStrokeWidth(20);
		paint.setColor(0xffE4E4E4);
		canvas.drawCircle(radius, radius, radius-CIRCLE_SPACE, paint);
		canvas.restore();
		canvas.save();
		//draw arcs
		canvas.rotate(mRotate, radius,radius);
		paint.setColor(0xffC0D5EB);
		// Angles run clockwise from three o'clock, so -220 lies at the lower left; the negative
		// sweep runs counter-clockwise, and 50% sweeps 180 degrees over the bottom and right side
		// to the upper right.
		canvas.drawArc(mARCRectf, -220,360*(-mDiskUageRotate/100f), false, paint);
		canvas.restore();
		subline(canvas, paint, side,height,radius);
		//draw the icon view
		for(int i=0;i<6;i++){
			if(mIconArr[i]!=null){
				if(IS_SUBLINE){
					canvas.drawRect(mIconArr[i].getRect(), paint);
				}
				mIconArr[i].draw(canvas,paint);
			}
		}
		for(int i=0;i<2;i++){
			if(mIconArr[i+6]!=null){
				mIconArr[i+6].draw(canvas,paint);
			}
		}
		
	}
	/**
	 * @param canvas
	 * @param paint
	 */
	private void drawData(Canvas canvas, Paint paint) {
		paint.setPathEffect(null);
		paint.setTextSize(26);
		paint.setStyle(Paint.Style.FILL);
		// The label is the percentage truncated to an int, so 39.8 shows as 39%, centred in the
		// ball's bounding square.
		paint.setColor(0xffffffff);
		//draw disk use rate
      drawText(((int)(mDiskUageRotate))+"%"
    	,new RectF(mDataPoint.x-CIRCLE_SPACE,mDataPoint.y-CIRCLE_SPACE,mDataPoint.x+CIRCLE_SPACE,mDataPoint.y+CIRCLE_SPACE), canvas, paint);
	}
	/**
	 * @param str
	 * @param mRectF
	 * @param canvas
	 * @param paint
	 */
	private void drawText(String str,RectF mRectF, Canvas canvas, Paint paint) {
        // The text's bounds centre it horizontally; canvas.drawText takes y as the baseline, and y
        // is the centred top plus a fixed 17. For the square (490, 490, 550, 550) and bounds 40 by
        // 19, x = 500 and y = (int)(490 + 20.5 + 17) = 527.
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        int imageWidth = bounds.width();
        int imageHeight = bounds.height();
        //caculate the start point
        int startX = (int) (mRectF.left + (mRectF.width() - imageWidth) / 2.0f);
        int startY = (int) (mRectF.top + (mRectF.height() - imageHeight) / 2.0f + 17.0f);
        canvas.drawText(str, startX, startY, paint);
    }
	/**
	 * @param canvas
	 * @param paint
	 * @param side
	 * @param height
	 * @param radius
	 */
	private void subline(Canvas canvas, Paint paint, int side,int height,int radius) {
		// Debug guides: red centre axes, grey spokes from the centre at 60 degrees off the
		// horizontal into each quadrant, then a blue dash style left on the paint so the icon
		// outlines in onDraw come out dashed.
		if(IS_SUBLINE){
			paint.setColor(0xffff0000);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawLine(side/2, 0, side/2, height, paint);
			canvas.drawLine(0, height/2, side, height/2, paint);
			paint.setColor(0xff888888);
			canvas.drawLine(height/2, height/2,
					radius+(float)Math.cos(Math.PI/3)*radius, (float)(height/2.0f-Math.sin(Math.PI/3)*radius), paint);
			canvas.drawLine(height/2, height/2,
					radius-(float)Math.cos(Math.PI/3)*radius, (float)(height/2.0f-Math.sin(Math.PI/3)*radius), paint);
			canvas.drawLine(height/2, height/2,
					radius-(float)Math.cos(Math.PI/3)*radius, (float)(height/2.0f+Math.sin(Math.PI/3)*radius), paint);
			canvas.drawLine(height/2, height/2,
					radius+(float)Math.cos(Math.PI/3)*radius, (float)(height/2.0f+Math.sin(Math.PI/3)*radius), paint);
			paint.setColor(0xff0000ff);
			PathEffect effects = new DashPathEffect(new float[]{5,5,5,5},1);
			paint.setPathEffect(effects);
		}
	}
	public boolean onTouchEvent(MotionEvent event) {
		Log.v(TAG, "event:"+event.getAction());
	      // Refusing the down event means no later event of that gesture arrives either, so the
	      // view stays inert until setUsageRate has been called and its animation has finished.
	      if(!mLoadInit) return false;
       switch(event.getAction()){
           case MotionEvent.ACTION_UP:
               // Lifting off the pressed icon, or off every icon, cancels that press; mDownPos is
               // reset before the detector sees this up event.
               if(mDownPos != -1 && mDownPos != getClickPos(event)){
                   mIconArr[mDownPos].onCancel();
               }
               
               mDownPos = -1;
               break;
       }
       return mGestureDetector.onTouchEvent(event);
   }
	/**
	 * @param radius
	 */
	private void buildRect(final int radius) {
		// Six icon centres sit 60 degrees apart on a circle of radius r/sqrt(3) around (r, r),
		// where r = radius. Each square is 2*height wide, so neighbouring squares just touch.
		// For r = 300: height = 86, bottomHeight = 173, centre 0 = (450, 214), centre 1 = (300,
		// 127).
		int height=(int) (Math.tan(Math.PI/6)*(radius/2));
		int bottomHeight=(int) ((radius/2)/Math.cos(Math.PI/6));
		// Indices run counter-clockwise from the upper right: 0 upper right, 1 top, 2 upper left,
		// 3 lower left, 4 bottom, 5 lower right; y grows downward, so radius-height is above the
		// centre.
		mCenterPoint[0]=new Point(radius+(radius/2),radius-height);
		mCenterPoint[1]=new Point(radius,radius-bottomHeight);
		mCenterPoint[2]=new Point(radius-(radius/2),radius-height);
		mCenterPoint[3]=new Point(radius-(radius/2),radius+height);
		mCenterPoint[4]=new Point(radius,radius+bottomHeight);
		mCenterPoint[5]=new Point(radius+(radius/2),radius+height);
		for(int i=0;i<6;i++){
			RectF mRectF=new RectF();
			mRectF.set(mCenterPoint[i].x-height,mCenterPoint[i].y-height, mCenterPoint[i].x+height,mCenterPoint[i].y+height);
			mIconArr[i].setRect(mRectF);
		}
	}
	/**
	 * @param side
	 * @param height
	 */
	private void buildToolRects(final int side,int height) {
		// Squares one fifth of the width wide in the second and fourth fifths, bottoms 50 pixels
		// above the canvas bottom; for 600 by 1000, entry 6 gets (120, 830, 240, 950) and entry 7
		// gets (360, 830, 480, 950).
		int space=side/5;
		RectF mRectF2=new RectF();
		mRectF2.set(space*1,height-space-50,space*2,height-50);
		mIconArr[6].setRect(mRectF2);
		RectF mRectF3=new RectF();
		mRectF3.set(space*3,height-space-50,space*4,height-50);
		mIconArr[7].setRect(mRectF3);
	}
	
	private void buildDataRect(int radius,int height) {
		// The point lies diagonally down and right of the centre, a further CIRCLE_SPACE out on
		// each axis from the ring's 45-degree point. For radius 300, w = (int)(0.7071*270) = 190
		// and the point is (520, 520), about 311 from the centre, so the ball's inner edge clears
		// the ring's outer edge at 280.
		int w=(int) (Math.sin(Math.PI/4)*(radius-CIRCLE_SPACE));
		mDataPoint.set(radius+w+CIRCLE_SPACE,radius+w+CIRCLE_SPACE);
		mIconArr[8].setRect(new RectF(mDataPoint.x-CIRCLE_SPACE,mDataPoint.y-CIRCLE_SPACE,mDataPoint.x+CIRCLE_SPACE,mDataPoint.y+CIRCLE_SPACE));
	}
	 /**
	  * The lowest matching index wins where rectangles overlap; -1 means no icon.
	  */
	 public int getClickPos(MotionEvent e) {
		   for(int i=0;i<mIconArr.length;i++){
               if(mIconArr[i].isContain(e.getX(), e.getY())){
                   return i;
               }
           }
		   return -1;
	}
    class ViewGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            // The pressed icon, cancelled when the touch scrolls or lifts off it.
            mDownPos = getClickPos(e);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Unlike getClickPos, every icon containing the point gets onClick, not only the
            // first.
            for(int i=0;i<mIconArr.length;i++){
                if(mIconArr[i].isContain(e.getX(), e.getY())){
                    mIconArr[i].onClick(e);
                }
            }
            Log.v(TAG, "onSingleTapUp");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if(mDownPos >= 0 && mDownPos<mIconArr.length){
               mIconArr[mDownPos].onCancel();
            }
            mDownPos = -1;
            
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }
        
    }
	public void setIconOnClickListener(IconObj.IconOnClickListener listener) {
		this.mOnClickListener=listener;
		
	}
	@Override
	public void onClick(MotionEvent e, IconObj v) {
		Log.v(TAG, "onClick id:"+v.getId());
		if(mOnClickListener!=null)
			mOnClickListener.onClick(e, v);
	}
	public class DiskUsageAnimation extends Animation{
        private View mView;
        private float mSp=0, mDp=0,mProcess= 0.0f;
        public DiskUsageAnimation(View view,float sp,float dp) {
            mSp= sp;
            mDp= dp;
            mProcess=mDp-mSp;
            mView=view;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
        	// The start is not added to the scaled difference; setUsageRate passes a start of 0,
        	// so target 40 at interpolated time 0.5 gives 20.
        	mSp= mProcess*interpolatedTime;
            mDiskUageRotate=mSp;
            mView.invalidate();
            // The overshoot interpolator passes 1 before settling, so touches can be enabled
            // before the animation's last frame.
            if (interpolatedTime >= 1.0f) {
    			mLoadInit=true;
    		} 
        }
    }
   
	/**
	 * Sums each character's width rounded up; null or empty text gives 0.
	 */
	public static int getTextWidth(Paint mPaint, String mString) {

		int iRet = 0;
		if (mString != null && mString.length() > 0) {
			int len = mString.length();
			float[] widths = new float[len];
			mPaint.getTextWidths(mString, widths);
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		return iRet;
	}
}
