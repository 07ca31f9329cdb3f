/*
 * Shows a room map with pointer markers in a full-width window that the user can pan and zoom. The
 * launching intent gives the map file path and a list of "x,y" strings with marker positions in
 * map pixels. drawMap combines the map and the markers into one padded bitmap, and the view is
 * then shifted so the first marker sits at the screen centre. The touch gestures, the zoom buttons
 * and the reset button all change the single imageMatrix passed to the ImageView, and savedMatrix
 * holds the snapshot that a gesture starts from.
 */
package pl.bramevex.myconf.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES11;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.util.ArrayList;

import pl.bramevex.efa2017.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.ImageLoader;

public class MapRegionActivity extends Activity
{
	private ImageView mapView;
	
	private ZoomControls zoomControls;
	private Button resetButton;
	private Bitmap mapBitmap;
	private Drawable pointerDrawable;
	private Bitmap pointerBitmap;
	/**
	 * Position of the pointer tip inside its bitmap, in pixels from the top-left corner; set to
	 * (6, 45) in onCreate.
	 */
	private Point pointerOffset;
	
	private Matrix imageMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * One of NONE, DRAG or ZOOM; the touch listener sets it when fingers go down or lift and reads
	 * it on each move.
	 */
	private int touchMode = NONE;
	
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger distance at the start of a pinch; the scale factor for each move is the current
	 * distance divided by this value.
	 */
	private float oldDistance = 1.0f;
	float scale = 1f;
	/**
	 * Screen centre, used as the pivot for the zoom buttons and as the target when centring on a
	 * marker.
	 */
	private PointF center = new PointF();
	private Point firstRegionPoint = null;
	private ArrayList<Point> regionPoints = null;
	
	
	/**
	 * Check if object is not null, otherwise inform the user and close the activity
	 *
	 * @param object
	 */
	private void requireSupported(Object object)
	{
		// finish only asks for the activity to close, so the caller keeps running after this
		// returns.
		if (null == object)
		{
			Toast.makeText(getApplicationContext(), 
					getString(R.string.your_device_doesn_t_support_this_fuction),
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.map_region);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = LayoutParams.MATCH_PARENT;
			getWindow().setAttributes(params);

			Bundle extras = getIntent().getExtras();
			if (null != extras && !extras.isEmpty())
			{
				// parse regions string
				if (extras.containsKey("regions"))
				{
					ArrayList<String> regions = extras.getStringArrayList("regions");
					if (null != regions)
					{
						regionPoints = new ArrayList<Point>();
						if (regions.size() > 0)
						{
							String[] regionSplitted;
							for (int i = 0; i < regions.size(); i++)
							{
								// Each entry must read "x,y" with integer parts; a malformed entry
								// throws, and the catch at the end of onCreate logs it and skips
								// the rest of the setup.
								regionSplitted = regions.get(i).split(",");
								int x = Integer.parseInt(regionSplitted[0]);
								int y = Integer.parseInt(regionSplitted[1]);
								regionPoints.add(new Point(x, y));
							}
							// Only the first point is used for centring, but all points are drawn.
							firstRegionPoint = regionPoints.get(0);
						}
					}
				}
				if (extras.containsKey("map_path"))
				{
					mapBitmap = ImageLoader.loadBitmap(extras.getString("map_path"), getApplicationContext());
					requireSupported(mapBitmap);
				}
			}
			Display display = getWindowManager().getDefaultDisplay();
	    	// Halving the display size in pixels gives the centre, e.g. a 1080 by 1920 display
	    	// gives (540, 960).
	    	int width = display.getWidth();
	    	int height = display.getHeight();
	    	center.set(width / 2, height / 2);
			
			mapView = (ImageView) findViewById(R.id.imageView);
			mapView.setOnTouchListener(touchListener);

			pointerDrawable = getResources().getDrawable(R.drawable.pointer_big);
			pointerOffset = new Point(6, 45);
			
			drawMap(mapView, mapBitmap, pointerDrawable, regionPoints, pointerOffset);

			if (null != firstRegionPoint)
			{
				// Runs after drawMap so the translation applies to the image that is already set.
				centerOnPoint(mapView, firstRegionPoint);
			}
			
			zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
			zoomControls.setZoomSpeed(300);
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// Each tap scales around the screen centre; one zoom in followed by one zoom
					// out multiplies by 1.2 × 0.8 = 0.96, so the two steps do not cancel exactly.
					imageMatrix.postScale(1.2f, 1.2f, center.x, center.y);
					mapView.setImageMatrix(imageMatrix);				
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					imageMatrix.postScale(0.8f, 0.8f, center.x, center.y);
					mapView.setImageMatrix(imageMatrix);				
				}
			});
			
			resetButton = (Button) findViewById(R.id.buttonReset);
			resetButton.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// setScale replaces the whole matrix and drops any earlier pan and zoom; the
					// first marker is then centred again with the same translation as
					// centerOnPoint.
					imageMatrix.setScale(1, 1);
					
					if (firstRegionPoint != null)
					{
						imageMatrix.postTranslate((-firstRegionPoint.x) - pointerOffset.x * 2 + center.x, 
								(-firstRegionPoint.y) - pointerOffset.y * 2 + center.y);
					}
						
					mapView.setImageMatrix(imageMatrix);
				}
			});
		}
		catch (Exception error)
		{
			AppLog.debug("MapRegionActivity", error.toString());
		}
		
	}
	
	private OnTouchListener touchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			ImageView imageView = (ImageView) v;
			
			// ACTION_MASK removes the pointer index bits, so a second finger's down and up events
			// match ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) 
			{
		    case MotionEvent.ACTION_DOWN:
		        // The matrix and finger position at touch-down are kept so each move is applied to
		        // this snapshot instead of being added to the previous move.
		        savedMatrix.set(imageMatrix);
		        startPoint.set(event.getX(), event.getY());
		        AppLog.info("MapRegionActivity", "mode=DRAG");
		        touchMode = DRAG;
		        break;
		        
		    case MotionEvent.ACTION_POINTER_DOWN:
		        oldDistance = spacing(event);
		        AppLog.info("MapRegionActivity", "oldDist=" + oldDistance);
		        // A pinch starts only when the fingers are more than 10 pixels apart, which keeps
		        // the divisor of the later scale ratio away from zero.
		        if (oldDistance > 10f) 
		        {
		            savedMatrix.set(imageMatrix);
		            setMidpoint(midPoint, event);
		            touchMode = ZOOM;
		            AppLog.info("MapRegionActivity", "mode=ZOOM");
		        }
		        break;
		        
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_POINTER_UP:
		        // Lifting any finger ends the gesture; a finger left on the screen does nothing
		        // until a new touch starts.
		        touchMode = NONE;
		        AppLog.info("MapRegionActivity", "mode=NONE");
		        break;
		        
		    case MotionEvent.ACTION_MOVE:
		        if (touchMode == DRAG) 
		        {
		            // Restores the snapshot and translates by the whole displacement since
		            // touch-down, e.g. moving from (100, 100) to (130, 90) shifts by (30, -10).
		            imageMatrix.set(savedMatrix);
		            imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() 
		            		- startPoint.y);
		        } 
		        else if (touchMode == ZOOM) 
		        {
		            float newDist = spacing(event);
		            AppLog.info("MapRegionActivity", "newDist=" + newDist);
		            if (newDist > 10f) 
		            {
		                imageMatrix.set(savedMatrix);
		                // Ratio of the current to the starting finger distance, e.g. 150 over 100
		                // gives 1.5, applied around the midpoint taken when the pinch began.
		                float scale = (newDist / oldDistance);
		                AppLog.info("Zoom: ", String.valueOf(scale));
		                imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
		            }
		        }
		        break;
			}
			
			imageView.setImageMatrix(imageMatrix);

			
			// Returning true consumes the event, which keeps the rest of the gesture's move and up
			// events coming to this listener.
			return true;
		}
	};
	
	private void drawMap(ImageView view, Bitmap bitmap, 
			Drawable pedestalDrawable, ArrayList<Point> points, Point offset)
	{
		int ped_width = pedestalDrawable.getIntrinsicWidth();
		int ped_height = pedestalDrawable.getIntrinsicHeight();
		// The output is padded by two pointer widths and two pointer heights so pointers near the
		// map edge stay inside it, e.g. a 1000 by 800 map with a 40 by 60 pointer gives 1080 by
		// 920.
		int bmW = bitmap.getWidth() + ped_width * 2;
		int bmH = bitmap.getHeight() + ped_height * 2;
		// Allow two loop repeats
		int loop = 2;
		while (loop > 0) 
		{
			try 
			{
				if (loop > 0) 
				{
					// RGB_565 stores two bytes per pixel and has no alpha channel.
					Bitmap fixedBitmap = Bitmap.createBitmap(bmW, bmH, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas();
					canvas.setBitmap(fixedBitmap);
					
					Paint paint = new Paint();
					// bitmap of room map is centered
					canvas.drawBitmap(bitmap, ped_width, ped_height, paint);

					// draw all pedestals
					pointerBitmap = ((BitmapDrawable) pedestalDrawable).getBitmap();
					if (null != points)
					{
						// Subtracting the tip offset puts the pointer tip on the point within the
						// padded map, e.g. point (100, 200) with padding (40, 60) and offset (6,
						// 45) draws at (134, 215).
						for (Point point : points)
						{
							//ped_width and ped_height means pedestal offset from view left and top edge
							//point means pedestal offset from background left and top image edge
							//offset is the position of the pointer tip inside the pedestal bitmap
							canvas.drawBitmap(pointerBitmap, point.x + ped_width - offset.x, 
									point.y + ped_height - offset.y, paint);
						}
					}
					
					int[] w = new int[1];
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) 
					{
						GLES11.glGetIntegerv(GLES11.GL_MAX_TEXTURE_SIZE, w, 0);
					} 
					else
					{
						GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, w, 0);
					}
					/* 
					    w[0] now contains the maximum texture size. 
					    More handy, though is to ask if the output 
					    dimensions are bigger than maximum texture size 
					    that the OpenGL implementation (typically GPU) 
					    supports. 
					*/
						int height = canvas.getHeight();
						int width = canvas.getWidth();
						// If either side is larger than the reported maximum texture size, the
						// view is switched to a software layer on Honeycomb and later before the
						// bitmap is set; otherwise the bitmap is set directly.
						if (height > w[0] || width > w[0]) 
					{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							} 
							view.setImageBitmap(fixedBitmap);
					} 
						else if (height <= w[0] && width <= w[0]) 
					{
							view.setImageBitmap(fixedBitmap);
					}
				}
				break;
			}
			catch (OutOfMemoryError e) 
			{
				// An OutOfMemoryError allows one more attempt with the same sizes; after the
				// second failure the view is tagged "BUG" and the loop ends. Any other exception
				// ends the loop at once without setting an image.
				loop--;
				if (loop == 0) 
				{
					// mark the view so the failure can be noticed
					view.setTag("BUG");
				}
				AppLog.debug("MapRegionActivity", "OutOfMemoryException catched");
			} 
			catch (Exception e) 
			{
				break;
			}
		}
	}
	
	private void centerOnPoint(ImageView view, Point point)
	{
		// Puts the point, less twice the pointer offset, at the screen centre, e.g. point (100,
		// 200), offset (6, 45) and centre (540, 960) translate by (428, 670).
		imageMatrix.postTranslate((-point.x) - pointerOffset.x * 2 + center.x, 
				(-point.y) - pointerOffset.y * 2 + center.y);
		view.setImageMatrix(imageMatrix);
	}

	// Determine the space between the first two fingers
	private float spacing(MotionEvent event) {
	   // Uses pointer indexes 0 and 1, so the event must carry at least two pointers; fingers at
	   // (0, 0) and (30, 40) give 50.
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float) Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private void setMidpoint(PointF point, MotionEvent event) 
	{
	   float x = event.getX(0) + event.getX(1);
	   float y = event.getY(0) + event.getY(1);
	   point.set(x / 2, y / 2);
	}
}
