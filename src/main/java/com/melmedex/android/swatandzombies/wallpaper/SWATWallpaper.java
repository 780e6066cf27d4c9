/*
 * Runs a live wallpaper that draws a background, a jittering title banner and, in turn, SWAT and
 * zombie sprites that bob in place. Each engine decodes its own bitmaps in its constructor.
 * drawFrame locks the surface canvas, draws one frame, advances the animation counters and then
 * reposts itself on the shared Handler every 40 ms while the engine is visible. Visibility,
 * surface-size and offset callbacks each draw a frame at once, and hiding, surface loss and
 * destruction remove the pending post so the loop stops. Drag positions from touch events are
 * drawn as a marker, and the service opens and closes a Flurry analytics session around its own
 * lifetime.
 */
package com.melmedex.android.swatandzombies.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.flurry.android.FlurryAgent;

import java.util.Random;

public class SWATWallpaper extends WallpaperService {
	/**
	 * Shared by every engine; since each engine owns a distinct mDrawFrame runnable,
	 * removeCallbacks on this Handler cancels only that engine's pending frame.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate() {
	    super.onCreate();
		
		// Paired with onEndSession in onDestroy, so a session spans the service's life rather than
		// any single engine's.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
		FlurryAgent.onEndSession(this);		
	}
	
	@Override
	public Engine onCreateEngine() {
		// Each call builds a fresh engine, so a preview and the active wallpaper run separate
		// frame loops over separate bitmap sets.
		return new SpriteEngine();
	}


	class SpriteEngine extends Engine {

		/**
		 * These bitmaps belong to the engine: its constructor decodes them and its first frame may
		 * shrink them, so a second engine, such as a preview, leaves this one's sprites alone.
		 */
		Bitmap bmpMainBG = null;
		Bitmap bmpTitle = null;
		Bitmap bmpSWAT_01 = null;
		Bitmap bmpSWAT_02 = null;
		Bitmap bmpSWAT_03 = null;
		Bitmap bmpSWAT_04 = null;
		Bitmap bmpZombie_01 = null;
		Bitmap bmpZombie_02 = null;	
		Bitmap bmpZombie_03 = null;
		Bitmap bmpZombie_04 = null;	
		Bitmap bmpCopyright = null;
		Paint	m_Paint = null;

		/**
		 * Bitmap.createScaledBitmap with filtering on gives a smoothed copy; any exception is
		 * swallowed and null is returned instead.
		 */
		public Bitmap getResizedBitmap(Bitmap bmp, int newWidth, int newHeight) {
            Bitmap resizedBitmap = null;
            
            try {
            	 resizedBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
            }
            catch (Exception e) {}
            
            return resizedBitmap;
		}
		
		public Bitmap getResizedBitmapF(Bitmap bmp, float newWidth, float newHeight) {
            Bitmap resizedBitmap = null;
            
            try {
            	 // The int casts truncate toward zero, e.g. a width of 101 scaled by 0.8 gives
            	 // 80.8 and becomes 80.
            	 resizedBitmap = Bitmap.createScaledBitmap(bmp, (int)newWidth, (int)newHeight, true);
            }
            catch (Exception e) {}
            
            return resizedBitmap;
		}
		
		
		/**
		 * Used only for the touch marker in drawTouchPoint; all other bitmaps are drawn with
		 * m_Paint.
		 */
		private final Paint mPaint = new Paint();
        private float mOffset;

        /**
         * A value of -1 means no drag is in progress, and drawTouchPoint draws only when both
         * coordinates are at least 0.
         */
        private float mTouchX = -1;
        private float mTouchY = -1;
        private long mStartTime;
        private float mCenterX;
        private float mCenterY;

        /**
         * One runnable per engine is what lets removeCallbacks on the shared Handler target this
         * engine's posts alone.
         */
        private final Runnable mDrawFrame = new Runnable() {
                public void run() {
                    drawFrame();
                }
            };
        /**
         * drawFrame reschedules itself only while this is true, so clearing it ends the loop after
         * the current frame.
         */
        private boolean mVisible;

        SpriteEngine() {
        	
            mPaint.setColor(0xffffffff);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(2);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStyle(Paint.Style.STROKE);
            
            mStartTime = SystemClock.elapsedRealtime();            
            
            bmpMainBG = BitmapFactory.decodeResource(getResources(), R.drawable.main);
            bmpTitle = BitmapFactory.decodeResource(getResources(), R.drawable.title);
            bmpSWAT_01 = BitmapFactory.decodeResource(getResources(), R.drawable.swat_01);
            bmpSWAT_02 = BitmapFactory.decodeResource(getResources(), R.drawable.swat_02);
            bmpSWAT_03 = BitmapFactory.decodeResource(getResources(), R.drawable.swat_03);
            bmpSWAT_04 = BitmapFactory.decodeResource(getResources(), R.drawable.swat_04);
            bmpZombie_01 = BitmapFactory.decodeResource(getResources(), R.drawable.zombie_01);
            bmpZombie_02 = BitmapFactory.decodeResource(getResources(), R.drawable.zombie_02);
            bmpZombie_03 = BitmapFactory.decodeResource(getResources(), R.drawable.zombie_03);
            bmpZombie_04 = BitmapFactory.decodeResource(getResources(), R.drawable.zombie_04);
            bmpCopyright = BitmapFactory.decodeResource(getResources(), R.drawable.copyright);
            
            // Filtering and dithering smooth the sprites, which are stretched through
            // Rect-to-RectF draws on most frames.
            m_Paint = new Paint();
            m_Paint.setAntiAlias(true);
            m_Paint.setFilterBitmap(true);
            m_Paint.setDither(true);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            
            // Without this the engine gets no touch events, so the marker would never appear.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops any queued frame so the runnable cannot draw through a destroyed engine.
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
            	// Draws at once, and because mVisible is now true this frame also starts the 40 ms
            	// repost loop.
            	drawFrame();
            } else {
                // A frame already running will not repost, since mVisible was cleared above.
                mHandler.removeCallbacks(mDrawFrame);
            }            
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // store the center of the surface
            mCenterX = width/2.0f;
            mCenterY = height/2.0f;
            
            // Redraws at the new size; the one-time sprite shrink in drawFrame is not
            // reconsidered, because m_IsBitmapResized stays true.
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            mOffset = xOffset;
            // Scrolling adds frames outside the timer loop, and the removeCallbacks at the end of
            // drawFrame keeps just one post queued.
            drawFrame();
        }

        /*
         * Store the position of the touch event so we can use it for drawing later
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
        	
            // Only MOVE records a position, so DOWN, UP and CANCEL all clear it, and the marker
            // shows only after the finger has moved.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mTouchX = event.getX();
                mTouchY = event.getY();
            } else {
                mTouchX = -1;
                mTouchY = -1;
            }
            super.onTouchEvent(event);
        }

        Random rand = new Random();
        
        /**
         * Counts frames since the last sprite switch; the switch resets it to 0.
         */
        int m_Frame = 0;
        /**
         * Built lazily on the first drawn frame with random offsets of 0 to 19 px.
         */
        PointF m_TitlePos = null;
        PointF m_SWAT01_Pos = new PointF(0, 0);
        PointF m_SWAT02_Pos = new PointF(0, 0);
        PointF m_Zombie01_Pos = new PointF(0, 0);
        PointF m_Zombie02_Pos = new PointF(0, 0);
        float m_ScrollX = 3.5f;
        float m_ScrollX_Amount = 0.0f;
        /**
         * Cycles 0 to 7: 0 shows SWAT_02 and SWAT_01, 2, 4 and 6 show SWAT_02, SWAT_03 and
         * SWAT_04, and 1, 3, 5 and 7 show zombies 01 to 04.
         */
        int m_DisplayIndex = 0;
        boolean m_IsBitmapResized = false;
        /**
         * Set to 0.8 when the sprites are shrunk, so the fixed 100 and 200 px horizontal spacings
         * shrink along with them.
         */
        float m_ScreenRatio = 1.0f;
        
        /*
         * Draw one frame of the animation. This method gets called repeatedly
         * by posting a delayed Runnable.
         */
        void drawFrame() {

            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                // lockCanvas can return null while the surface isn't ready; nothing is drawn then,
                // but the reschedule below still runs.
                c = holder.lockCanvas();
                if (c != null) {
                	
                	if(m_TitlePos == null)
                		m_TitlePos = new PointF(rand.nextInt(20), rand.nextInt(20));

                	// Runs once per engine, and only the title width is tested. Example: a 720 px
                	// canvas and a 900x300 title give bmpW 576 and bmpH 576*300/900 = 192, while
                	// each sprite shrinks to 80%.
                	if(!m_IsBitmapResized) {
	            		int W = c.getWidth();
	            		if(W < bmpTitle.getWidth()) {
		            		int bmpW = (int)(W * 0.8f);
		            		// Multiplying before dividing keeps the integer result's aspect ratio
		            		// exact enough.
		            		int bmpH = bmpW * bmpTitle.getHeight() / bmpTitle.getWidth();
		            		
		            		bmpTitle = getResizedBitmap(bmpTitle, bmpW, bmpH);
		            		bmpSWAT_01 = getResizedBitmapF(bmpSWAT_01, bmpSWAT_01.getWidth() * 0.8f, bmpSWAT_01.getHeight() * 0.8f);
		            		bmpSWAT_02 = getResizedBitmapF(bmpSWAT_02, bmpSWAT_02.getWidth() * 0.8f, bmpSWAT_02.getHeight() * 0.8f);
		            		bmpSWAT_03 = getResizedBitmapF(bmpSWAT_03, bmpSWAT_03.getWidth() * 0.8f, bmpSWAT_03.getHeight() * 0.8f);
		            		bmpSWAT_04 = getResizedBitmapF(bmpSWAT_04, bmpSWAT_04.getWidth() * 0.8f, bmpSWAT_04.getHeight() * 0.8f);
		            		bmpZombie_01 = getResizedBitmapF(bmpZombie_01, bmpZombie_01.getWidth() * 0.8f, bmpZombie_01.getHeight() * 0.8f);
		            		bmpZombie_02 = getResizedBitmapF(bmpZombie_02, bmpZombie_02.getWidth() * 0.8f, bmpZombie_02.getHeight() * 0.8f);	            		
		            		bmpZombie_03 = getResizedBitmapF(bmpZombie_03, bmpZombie_03.getWidth() * 0.8f, bmpZombie_03.getHeight() * 0.8f);
		            		bmpZombie_04 = getResizedBitmapF(bmpZombie_04, bmpZombie_04.getWidth() * 0.8f, bmpZombie_04.getHeight() * 0.8f);	            		
		            		
		            		m_ScreenRatio = 0.8f;
	            		}
	            		
	            		m_IsBitmapResized = true;
                	}

                	{
                		// The background is stretched over the whole canvas, so it needs no resize
                		// and its aspect ratio is not preserved.
                		c.drawBitmap(bmpMainBG, new Rect(0, 0, bmpMainBG.getWidth(), bmpMainBG.getHeight()),
                					new Rect(0, 0, c.getWidth(), c.getHeight()), m_Paint);
                		
                		int CX = c.getWidth() / 2;
                		int CY = c.getHeight() / 2;
                		
						// Centred horizontally and 100 px from the top, pushed left and down by
						// the current jitter.
						c.drawBitmap(bmpTitle, 
							CX - bmpTitle.getWidth()/2 - m_TitlePos.x,
							100 + m_TitlePos.y,
							m_Paint);
						
						// Jitter decays by 10% per frame; a start of 15 drops below 1 after 26
						// frames (15*0.9^26 ≈ 0.97), then re-randomizes, which gives the shake. A
						// roll of 0 is re-rolled on the next frame.
						m_TitlePos.x *= 0.9;
						m_TitlePos.y *= 0.9;

						if(m_TitlePos.x < 1)
							m_TitlePos.x = rand.nextInt(20);

						if(m_TitlePos.y < 1)
							m_TitlePos.y = rand.nextInt(20);

						// Bob offsets: SWAT_01 starts at 0 to 9 px and decays by 5% per frame, and
						// the slot shared by SWAT_02 to 04 starts at 0 to 11 px and decays by 7%.
						if(m_SWAT01_Pos.y < 1)
							m_SWAT01_Pos.y = rand.nextInt(10);

						if(m_SWAT02_Pos.y < 1)
							m_SWAT02_Pos.y = rand.nextInt(12);
						
						m_SWAT01_Pos.y *= 0.95;
						m_SWAT02_Pos.y *= 0.93;
						
						// swat_02 and swat_01
						if(m_DisplayIndex == 0) {
							float x = CX - bmpSWAT_02.getWidth()/2 + 10;
							// The top edge rises by the bob offset while the destination bottom
							// stays at y + height + offset = canvas height - 50, so the sprite
							// stretches upward rather than moving.
							float y = c.getHeight() - bmpSWAT_02.getHeight() - 50 - m_SWAT02_Pos.y;
							
							c.drawBitmap(bmpSWAT_02, 
									new Rect(0, 0, bmpSWAT_02.getWidth(), bmpSWAT_02.getHeight()),
									new RectF(x, y, x + bmpSWAT_02.getWidth(), y + bmpSWAT_02.getHeight() + m_SWAT02_Pos.y),									
									m_Paint);
							
							// SWAT_01 stands 200 px (scaled) left of centre, beside SWAT_02 at 10
							// px right of centre.
							float x1 = CX - bmpSWAT_01.getWidth()/2 - 200.0f * m_ScreenRatio;
							float y1 = c.getHeight() - bmpSWAT_01.getHeight() - 50 - m_SWAT01_Pos.y;
							
							c.drawBitmap(bmpSWAT_01, 
									new Rect(0, 0, bmpSWAT_01.getWidth(), bmpSWAT_01.getHeight()),
									new RectF(x1, y1, x1 + bmpSWAT_01.getWidth(), y1 + bmpSWAT_01.getHeight() + m_SWAT01_Pos.y),
									m_Paint);
						}


						if(m_DisplayIndex == 2) {
							float x = CX - bmpSWAT_02.getWidth()/2 - 100.0f * m_ScreenRatio;
							float y = c.getHeight() - bmpSWAT_02.getHeight() - 50 - m_SWAT02_Pos.y;
							
							c.drawBitmap(bmpSWAT_02,
									new Rect(0, 0, bmpSWAT_02.getWidth(), bmpSWAT_02.getHeight()),
									new RectF(x, y, x + bmpSWAT_02.getWidth(), y + bmpSWAT_02.getHeight() + m_SWAT02_Pos.y),
									m_Paint);
						}
						
						// SWAT_03 and SWAT_04 reuse the SWAT_02 bob offset.
						if(m_DisplayIndex == 4) {
							float x = CX - bmpSWAT_03.getWidth()/2 - 100.0f * m_ScreenRatio;
							float y = c.getHeight() - bmpSWAT_03.getHeight() - 50 - m_SWAT02_Pos.y;
							
							c.drawBitmap(bmpSWAT_03,
									new Rect(0, 0, bmpSWAT_03.getWidth(), bmpSWAT_03.getHeight()),
									new RectF(x, y, x + bmpSWAT_03.getWidth(), y + bmpSWAT_03.getHeight() + m_SWAT02_Pos.y),									
									m_Paint);
						}	

						if(m_DisplayIndex == 6) {
							float x = CX - bmpSWAT_04.getWidth()/2 - 100.0f * m_ScreenRatio;
							float y = c.getHeight() - bmpSWAT_04.getHeight() - 50 - m_SWAT02_Pos.y;
							
							c.drawBitmap(bmpSWAT_04,
									new Rect(0, 0, bmpSWAT_04.getWidth(), bmpSWAT_04.getHeight()),
									new RectF(x, y, x + bmpSWAT_04.getWidth(), y + bmpSWAT_04.getHeight() + m_SWAT02_Pos.y),									
									m_Paint);
						}
						
						// zombie
						if(m_Zombie01_Pos.y < 1)
							m_Zombie01_Pos.y = rand.nextInt(10);

						if(m_Zombie02_Pos.y < 1)
							m_Zombie02_Pos.y = rand.nextInt(12);
						
						m_Zombie01_Pos.y *= 0.95;
						m_Zombie02_Pos.y *= 0.93;

						
						if(m_DisplayIndex == 1) {
							// Zombies stand 200 px (scaled) right of centre, opposite the SWAT
							// sprites.
							float x = CX - bmpZombie_01.getWidth()/2 + 200.0f * m_ScreenRatio;
							float y = c.getHeight() - bmpZombie_01.getHeight() - 50 - m_Zombie01_Pos.y;
							
							c.drawBitmap(bmpZombie_01, 
									new Rect(0, 0, bmpZombie_01.getWidth(), bmpZombie_01.getHeight()),
									new RectF(x, y, x + bmpZombie_01.getWidth(), y + bmpZombie_01.getHeight() + m_Zombie01_Pos.y),									
									m_Paint);
						}
						
						if(m_DisplayIndex == 3) {
							float x = CX - bmpZombie_02.getWidth()/2 + 200.0f * m_ScreenRatio;
							float y = c.getHeight() - bmpZombie_02.getHeight() - 50 - m_Zombie02_Pos.y;
							
							c.drawBitmap(bmpZombie_02, 
									new Rect(0, 0, bmpZombie_02.getWidth(), bmpZombie_02.getHeight()),
									new RectF(x, y, x + bmpZombie_02.getWidth(), y + bmpZombie_02.getHeight() + m_Zombie02_Pos.y),									
									m_Paint);
						}
						
						if(m_DisplayIndex == 5) {
							float x = CX - bmpZombie_03.getWidth()/2 + 200.0f * m_ScreenRatio;
							float y = c.getHeight() - bmpZombie_03.getHeight() - 50 - m_Zombie02_Pos.y;
							
							c.drawBitmap(bmpZombie_03, 
									new Rect(0, 0, bmpZombie_03.getWidth(), bmpZombie_03.getHeight()),
									new RectF(x, y, x + bmpZombie_03.getWidth(), y + bmpZombie_03.getHeight() + m_Zombie02_Pos.y),									
									m_Paint);
						}

						if(m_DisplayIndex == 7) {
							float x = CX - bmpZombie_04.getWidth()/2 + 200.0f * m_ScreenRatio;
							float y = c.getHeight() - bmpZombie_04.getHeight() - 50 - m_Zombie02_Pos.y;
							
							c.drawBitmap(bmpZombie_04, 
									new Rect(0, 0, bmpZombie_04.getWidth(), bmpZombie_04.getHeight()),
									new RectF(x, y, x + bmpZombie_04.getWidth(), y + bmpZombie_04.getHeight() + m_Zombie02_Pos.y),									
									m_Paint);
						}
                		
                		// Bottom-centred and drawn after the sprites, so it sits above them.
                		c.drawBitmap(bmpCopyright, CX - bmpCopyright.getWidth()/2, c.getHeight() - bmpCopyright.getHeight(), m_Paint);
                		
                		// Drawn last so the marker lies over every other layer.
                		drawTouchPoint(c);
                		
                		m_Frame++;
                		// Wraps the counter at 10,000,000 so it cannot grow without bound.
                		if(m_Frame > 10000000)
                			m_Frame = 0;
                		
                		if(m_Frame % 200 == 100) {
                			m_ScrollX *= -1.0f;
                		}
                		
                		m_ScrollX_Amount += m_ScrollX;
                		
                		// After 99 frames (about 4 s at 25 fps) the next sprite stage is shown, so
                		// all 8 stages take about 32 s.
                		if(m_Frame % 100 == 99) {
                			m_DisplayIndex++;
                			m_DisplayIndex = m_DisplayIndex % 8; 
                			m_Frame = 0;
                		}
                		
                	}
                      
                }
            } finally {
                // Unlocking in finally posts the canvas even if drawing throws, so the surface is
                // not left locked.
                if (c != null) holder.unlockCanvasAndPost(c);
            }
            
            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawFrame);
            // The removeCallbacks just above keeps at most one frame queued even when callbacks
            // call drawFrame directly; 1000/25 gives a 40 ms delay, about 25 fps.
            if (mVisible) {
                mHandler.postDelayed(mDrawFrame, 1000 / 25);
            }
        }


        /*
         * Draw a visual indicator of where the most recent touch event has been registered.
         */
        void drawTouchPoint(Canvas c) {
            // The marker is decoded from resources on every frame while a drag is active.
            if (mTouchX >=0 && mTouchY >= 0) {
            	
            	Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.target_mark);
                // Anchored with its bottom centre on the touch point, so the mark sits above the
                // finger.
                c.drawBitmap(bmp, mTouchX - bmp.getWidth()/2, mTouchY - bmp.getHeight(),  mPaint);
            }
        }
    }
    
}
