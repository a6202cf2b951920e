/*
 * Runs a live-wallpaper scene in which ladybug sprites wander over a scrollable background, get
 * squashed by taps and leave fading blots behind. initialize loads the settings into SceneConfig
 * and builds the sprite bitmaps, paints and lists. onSurfaceChanged then sets the screen size, the
 * limits and the background. render locks the surface and calls onDraw, which draws everything,
 * advances the blots' fade and the bugs' motion, and spawns bugs when too few remain. Rotated
 * sprites are created on first use for each angle and cached until uninitializeBMPs recycles them.
 * spawn picks random coordinates inside limits, so onSurfaceChanged must run before the first
 * render.
 */
package com.zenbefen.bugswallf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class Scene {
    	/**
    	 * Names the preferences file that holds both the settings and the saved kill count.
    	 */
    	public final String SHAREDPREFERENCES = "lbwp_settings";
	private Context _context;
	public SceneConfig sceneConfig;
	private Bitmap _backgroundImage;
	
	
	/**
	 * Every heading a bug gets is built from multiples of this step, so rotated sprites repeat and
	 * can be served from the cache.
	 */
	public final int ANGLESTEP=15;
	/**
	 * 360/15 gives 24 possible starting headings.
	 */
	public final int TOTALANGLES=360/ANGLESTEP;
        public final int FRAMES=3;
        public final int NUMBLO=2;
        /**
         * Number of fade steps; ptrans gives step i an alpha of 255-i*10, so the last step (24)
         * has alpha 15.
         */
        public final int NUMTRANS=25;
        public final int VIBRATELENGTH = 50;
        
	private Random mRnd=new Random();
		
	/**
	 * Count of rotated bitmaps created and their total bytes. Both are reset in uninitializeBMPs
	 * and shown only in the debug overlay.
	 */
	public long DEBUGtotalbmps=0;
	public long DEBUGtotalbmpsb=0;
	
	private AnimalBitmaps ladybugbmp;
	private Paint p1;
	private Paint p2;
	private Paint p3;
	private Paint p4;
	private Rect limits;
	private Rect screen;
	
	private BugsWallpaperService _service;
	private SurfaceHolder _surfaceHolder;
	
	
	/**
	 * Current settings. Each Set_ method reads one preference key into these fields. onDraw, the
	 * drawing classes and spawn read the fields directly.
	 */
	public class SceneConfig{
		public String backname="back2";
		public boolean scroll=true;
		public boolean useshadows=true;
		/**
		 * Sprite side in pixels; the blot side (tamladybugs_bl) is 1.5 times it. Both are
		 * recomputed by Set_size.
		 */
		public int tamladybugs=60;
		public int tamladybugs_bl=90;
		/**
		 * number1 is the population floor that makes onDraw call spawn; number2 is the population
		 * spawn aims for.
		 */
		public int number1=2;
		public int number2=10;
		/**
		 * Bugs get a speed between speed1 and speed2 inclusive, in pixels per 100 ms of frame
		 * time.
		 */
		public int speed1=3;
		public int speed2=10;
		public boolean killed=true;
		public boolean vibrate=true;
		public boolean stats=true;
		/**
		 * While DEMO is true, the background, size, count and speed ignore stored values.
		 * MYonSharedPreferenceChanged answers those keys with a toast instead.
		 */
		public boolean DEMO=true;
		long demo_last_time=0;
		long demo_last_msg=0;
		long demo_last_y=0;
		long demo_last_x=0;
		
		public long totalkilled=0;
		/**
		 * Font size in pixels. It sets the text size and is the base of the sprite size.
		 */
		private float scaledSize=0;
		
		public boolean showdebug=false;
		
		/**
		 * scaledSize is read first because Set_size scales the sprites from it.
		 */
		public void initDefault(Context context)
		{
			scaledSize=context.getResources().getDimensionPixelSize(R.dimen.font_size);
			
			// The settings screen's defaults are written before anyone listens, so its first opening
			// changes nothing.
			PreferenceManager.setDefaultValues(context, SHAREDPREFERENCES, Context.MODE_PRIVATE, R.xml.bugwallpapersettings, false);
			SharedPreferences settings = context.getSharedPreferences(SHAREDPREFERENCES, Context.MODE_PRIVATE);
			Set_back(settings);
			Set_horiz(settings);
			Set_shadows(settings);
			Set_size(settings);
			Set_num(settings);
			Set_speed(settings);
			Set_killed(settings);
			Set_vib(settings);
			Set_stats(settings);
			Load_totalkilled(settings);				
		}
			
		
		/**
		 * Any stored name other than back2, back5, back6 or back7 falls back to back2. The name is
		 * later resolved as a drawable resource by name.
		 */
		public void Set_back(SharedPreferences preferences){
			backname = preferences.getString("lbwp_back","back2");
			if (backname.equals("back2")==false && backname.equals("back5")==false && backname.equals("back6")==false && backname.equals("back7")==false) backname = "back2";
			if (DEMO==true) backname="back2";
		}
		
		public void Set_horiz(SharedPreferences preferences){
			scroll = preferences.getBoolean("lbwp_horiz", true);
		}

		public void Set_shadows(SharedPreferences preferences){
			useshadows = preferences.getBoolean("lbwp_shadows", true);
		}
		
		/**
		 * The preference is a numeric string parsed as a double, so a non-numeric value throws
		 * NumberFormatException.
		 */
		public void Set_size(SharedPreferences preferences){
			double l = Double.parseDouble(preferences.getString("lbwp_size", "9"));
			if (DEMO==true) l=9.0;
			
			// Scales 60 px by the font size relative to 20 and by l/10. Example: scaledSize 20 and
			// l 9 give 1.0*0.9*60 = 54, so tamladybugs is 54 and tamladybugs_bl is 54+27 = 81.
			final double x=(scaledSize / 20.0)* (l/10.0)  * 60.0;
			tamladybugs= (int) x;
								
			tamladybugs_bl = tamladybugs + tamladybugs / 2;
		}
		
		/**
		 * Maps the count preset to a (floor, target) pair: 5→(1,5), 10→(1,10), 20→(2,20),
		 * 35→(5,35), anything else →(2,10). Every result has number2 of at least 5, which spawn
		 * relies on for a positive random bound.
		 */
		public void Set_num(SharedPreferences preferences){
			int l = Integer.parseInt(preferences.getString("lbwp_num", "10"));
			if (DEMO==true) l=10;
			
			if (l == 5)
			{
				number1=1;
				number2=l;
			}
			else
			if (l == 10)
			{
				number1=1;
				number2=l;
			}
			else
			if (l == 20)
			{
				number1=2;
				number2=l;
			}
			else
			if (l == 35)
			{
				number1=5;
				number2=l;
			}
			else
			{
				number1=2;
				number2=10;
			}				
		}
		
		/**
		 * Maps the speed preset to a range: 5→1..3, 10→2..5, 20→3..10, 30→10..20, 50→20..40,
		 * 100→20..80, anything else →2..10.
		 */
		public void Set_speed(SharedPreferences preferences)
		{
			int l = Integer.parseInt(preferences.getString("lbwp_speed", "20"));
			if (DEMO==true) l=20;
			
			if (l == 5)
			{
				speed1=1;
				speed2=3;
			}
			else
			if (l == 10)
			{
				speed1=2;
				speed2=5;
			}
			else
			if (l == 20)
			{
				speed1=3;
				speed2=10;
			}
			else
			if (l == 30)
			{
				speed1=10;
				speed2=20;
			}
			else
			if (l == 50)
			{
				speed1=20;
				speed2=40;
			}
			else
			if (l == 100)
			{
				speed1=20;
				speed2=80;
			}
			else
			{
				speed1=2;
				speed2=10;
			}			
		}
		
		public void Set_killed(SharedPreferences preferences)
		{
			killed = preferences.getBoolean("lbwp_killed", true);		
		}
		
		public void Set_vib(SharedPreferences preferences)
		{
			vibrate = preferences.getBoolean("lbwp_vib", true);				
		}
		
		public void Set_stats(SharedPreferences preferences)
		{
			stats = preferences.getBoolean("lbwp_stats", true);						
		}
		
		/**
		 * The kill count lives in the same preferences file as the settings, under the key
		 * "totalkilled".
		 */
		public void Load_totalkilled(SharedPreferences settings)
		{
			totalkilled = settings.getLong("totalkilled", 0);
		}
		
		public void Save_totalkilled(SharedPreferences settings)
		{
			// commit writes synchronously, so the count is on disk when uninitialize returns.
			SharedPreferences.Editor editor=settings.edit();
			editor.putLong("totalkilled", totalkilled);
			editor.commit();
		}
	}

	
	/**
	 * Draws ori, rotated about the centre of a new sizex by sizey canvas, so the corners that turn
	 * outside that square are clipped. For deg 0 it returns ori itself rather than a new bitmap,
	 * so the cache then holds the original object.
	 */
	public Bitmap createBMPRotated(Bitmap ori, int sizex, int sizey, int deg)
	{
		if (deg!=0)
		{
			Bitmap b = Bitmap.createBitmap(sizex, sizey, Bitmap.Config.ARGB_8888);
			
			
			Canvas offscreenCanvas = new Canvas(b);
        	Matrix matrix = new Matrix();
        	matrix.setRotate(deg, sizex/2, sizey/2);
        	offscreenCanvas.setMatrix(matrix);
        	offscreenCanvas.drawBitmap(ori, 0, 0, new Paint(Paint.DITHER_FLAG));
        	
			DEBUGtotalbmps++;
			DEBUGtotalbmpsb+=b.getRowBytes() * b.getHeight();
        	return b;
		}
		else
			return ori;
	}		

	/**
	 * Holds the sprite originals, scaled to the configured sizes, with caches keyed by Integer
	 * degrees: one map per walk frame (bmps), one per blot variant (bmps_bl) and one for the
	 * shadow (bmps_sh).
	 */
	public class AnimalBitmaps
	{
		Bitmap[] bmpori;
		Bitmap[] bmpori_bl;
		Bitmap bmpori_sh;
		
		HashMap[] bmps;
		HashMap[] bmps_bl;
		HashMap bmps_sh;
		
		Paint[] ptrans;
		
		void initialize(Context context)
		{
			// Alpha table for fading blots: index 0 is opaque (255), index 1 is 245, and so on
			// down to index 24 at 15.
			ptrans= new Paint[NUMTRANS];
			for (int i=0;i<NUMTRANS;i++)
			{
				ptrans[i]=new Paint();
				ptrans[i].setAlpha(255-i*10);
			}
			
			initializeBMPs(context);
		}
		
		/**
		 * Reads the sizes from sceneConfig, so Set_size must have run. On a size change it is
		 * called again, after uninitializeBMPs.
		 */
		void initializeBMPs(Context context)
		{
			bmpori = new Bitmap[FRAMES];
			for (int i=0;i<FRAMES;i++)
			{
				// Assumes the FRAMES frame drawables have consecutive resource IDs starting at
				// ladybug1. The same holds for ladybugblo1 below.
				Bitmap bk=BitmapFactory.decodeResource(context.getResources(), R.drawable.ladybug1+ i);
				bmpori[i] = Bitmap.createScaledBitmap(bk, sceneConfig.tamladybugs, sceneConfig.tamladybugs, true);
			}
			
			bmps = new HashMap[FRAMES];
			for (int i=0;i<FRAMES;i++)
			{
				bmps[i]= new HashMap();
			}

			bmpori_bl = new Bitmap[NUMBLO];
			for (int i=0;i<NUMBLO;i++)
			{
				Bitmap bk=BitmapFactory.decodeResource(context.getResources(), R.drawable.ladybugblo1+ i);
				bmpori_bl[i] = Bitmap.createScaledBitmap(bk, sceneConfig.tamladybugs_bl, sceneConfig.tamladybugs_bl, true);
			}
			
			bmps_bl = new HashMap[NUMBLO];
			for (int i=0;i<NUMBLO;i++)
			{
				bmps_bl[i]= new HashMap();
			}
			
			Bitmap bk=BitmapFactory.decodeResource(context.getResources(), R.drawable.ladybugsha);
			bmpori_sh = Bitmap.createScaledBitmap(bk, sceneConfig.tamladybugs, sceneConfig.tamladybugs, true);
			bmps_sh = new HashMap();			
		}
		
		/**
		 * Recycles the originals and every cached rotation, then drops the arrays and maps. The
		 * draw methods need initializeBMPs to run again before further use.
		 */
		void uninitializeBMPs()
		{
			for (int i=0;i<FRAMES;i++)
			{
				bmpori[i].recycle();
				bmpori[i]=null;
			}
			bmpori=null;

			for (int i=0;i<FRAMES;i++)
			{
				Iterator<?> it = bmps[i].entrySet().iterator();
				while (it.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<Integer, Bitmap> e = (Map.Entry<Integer, Bitmap>) it.next();
					Bitmap bk = e.getValue();
					bk.recycle();
				}		
				bmps[i].clear();
			}
			bmps=null;



			for (int i=0;i<NUMBLO;i++)
			{
				bmpori_bl[i].recycle();
				bmpori_bl[i]=null;
			}
			bmpori_bl=null;

			for (int i=0;i<NUMBLO;i++)
			{
				Iterator<?> it = bmps_bl[i].entrySet().iterator();
				while (it.hasNext()) {
					@SuppressWarnings("unchecked")
					Map.Entry<Integer, Bitmap> e = (Map.Entry<Integer, Bitmap>) it.next();
					Bitmap bk = e.getValue();
					bk.recycle();
				}		
				bmps_bl[i].clear();
			}
			bmps_bl=null;
			


			bmpori_sh.recycle();
			bmpori_sh=null;
			
			Iterator<?> it = bmps_sh.entrySet().iterator();
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<Integer, Bitmap> e = (Map.Entry<Integer, Bitmap>) it.next();
				Bitmap bk = e.getValue();
				bk.recycle();
			}		
			bmps_sh.clear();
			bmps_sh=null;

			DEBUGtotalbmps=0;
			DEBUGtotalbmpsb=0;
		}
			
		/**
		 * On a cache miss the rotated frame is rendered once and stored. The scroll offset is
		 * added so the bugs move together with the background.
		 */
		void draw(int deg,Canvas canvas, PointF pos,int frame)
		{
			Integer idx = deg;
			Bitmap b = (Bitmap)bmps[frame].get(idx);
			if (b==null)
			{
				b= createBMPRotated(bmpori[frame], sceneConfig.tamladybugs, sceneConfig.tamladybugs, deg);
				bmps[frame].put(idx, b);
			}

			canvas.drawBitmap(b, pos.x + xOffsetPos, pos.y + yOffsetPos , null);
		}
		
		/**
		 * Snaps the heading to quarter turns so each blot variant needs at most four rotations.
		 * 46..135 become 90, 136..225 become 180, 226..315 become 270, and everything else,
		 * including 316..359 and negative headings, becomes 0. Example: 200 is drawn at 180.
		 */
		void draw_bl(int deg0,Canvas canvas, PointF pos,int what, int trans)
		{
			int deg=0;
			
			if (deg0>45&&deg0<=135)
				deg=90;
			else
				if (deg0>135&&deg0<=225)
					deg=180;
				else
					if (deg0>225&&deg0<=315)
						deg=270;
						
						
			Integer idx = deg;
			Bitmap b = (Bitmap)bmps_bl[what].get(idx);
			if (b==null)
			{
				b= createBMPRotated(bmpori_bl[what], sceneConfig.tamladybugs_bl, sceneConfig.tamladybugs_bl, deg);
				bmps_bl[what].put(idx, b);
			}
			
			canvas.drawBitmap(b, pos.x + xOffsetPos, pos.y + yOffsetPos , ptrans[trans]);
		}
		
		/**
		 * The shadow is shifted left and down by a twelfth of the sprite size, for example 54/12 =
		 * 4 px.
		 */
		void draw_sh(int deg,Canvas canvas, PointF pos)
		{
			Integer idx = deg;
			Bitmap b = (Bitmap)bmps_sh.get(idx);
			if (b==null)
			{
				b= createBMPRotated(bmpori_sh, sceneConfig.tamladybugs, sceneConfig.tamladybugs, deg);
				bmps_sh.put(idx, b);
			}
			
			canvas.drawBitmap(b, pos.x - (sceneConfig.tamladybugs/12) + xOffsetPos, pos.y + (sceneConfig.tamladybugs/12) + yOffsetPos , null);

		}

	}
	
	
	/**
	 * A blot left where a bug was squashed. trans indexes ptrans and grows over time to fade the
	 * blot; onDraw removes it at the last step.
	 */
	public class AnimalChoff
	{
		PointF pos;
		long lastCurrentTime = 0;
		int trans=0;
		int what;
		int deg;
		
		public AnimalChoff(PointF posini, int whatini, int directiondegini)
		{
			initialize(posini, whatini, directiondegini);
		}
	
		public void Draw(Canvas canvas, AnimalBitmaps anibmp)
		{
			anibmp.draw_bl(deg, canvas, pos, what, trans);

		}
		
		/**
		 * The first call only records the time. After that, each step needs at least 0.25 s since
		 * the previous one, so going from 0 to 24 takes about 24*0.25 = 6 s.
		 */
		public void Trans(long currentTime)
		{
			if (lastCurrentTime>0)
			{
				if (trans< NUMTRANS)
				{
					float t = ((currentTime-lastCurrentTime)/1000.0f);
					if (t>=0.25)
					{
						trans++;
						if (trans>= NUMTRANS) trans= NUMTRANS - 1;
						lastCurrentTime=currentTime;
					}
				}
			}
			else
				lastCurrentTime=currentTime;
		}
			    
		public void initialize(PointF posini, int whatini, int directiondegini)
		{
			pos=posini;
			what=whatini;
			deg=directiondegini;
		}

		
	}
	
	/**
	 * A walking bug. pos is the sprite's top-left corner in background coordinates, without the
	 * scroll offset. xdir and ydir form the unit vector for directiondeg.
	 */
	public class Animal
	{
		PointF pos;
		PointF posframe;
		
		float speed;
		long lastCurrentTime = 0;
		
		int frame=0;
		int framedir=1;
		
        int directiondeg;
        float xdir;
        float ydir;
        
       public Animal(PointF posini, float speedini, int directiondegini )
        {
    	   initialize(posini, speedini, directiondegini);
        }
       
       /**
        * Works in screen coordinates, where y grows downward, so 90 degrees gives xdir 0 and ydir
        * 1 and the bug walks down.
        */
       private void setDirection(int degnew)
       {
    	   directiondeg=degnew;
    	   
    	   double r=Math.toRadians(directiondeg);
    	   xdir=(float)Math.cos(r);
    	   ydir=(float)Math.sin(r);
       }
       
       /**
        * One wrap is enough because the turns passed in are at most 45 degrees.
        */
       private void rotate(int deg)
       {
    	   int degnew = directiondeg + deg;
    	   if (degnew>=360)
    		   degnew-=360;
    	   else
    		   if (degnew<0)
    			   degnew+=360;
    	   setDirection(degnew);
       }
       
       /**
        * Compares hitboxes shrunk by size/6 on every side (54 → 9, leaving a 36 px box). On the
        * first overlap the bug turns by a random -3..3 steps, that is -45..45 degrees. intersect
        * shrinks rme to the overlap, and the loop stops right there.
        */
       private void checkCollision()
       {
    	   boolean collides=false;
    	   
    	   float z=sceneConfig.tamladybugs/6;
    	   
   		   RectF rme=new RectF();
    	   rme.set(pos.x+z, pos.y+z, pos.x + sceneConfig.tamladybugs-z, pos.y +sceneConfig.tamladybugs-z);
    	   
    	   for (int i=0;i<animals.size();i++)
    	   {
    		   if (this==animals.get(i))
    			   continue;
    		   
    		   
    		   RectF r=new RectF();
    		   r.set(animals.get(i).pos.x + z, animals.get(i).pos.y+z , animals.get(i).pos.x + sceneConfig.tamladybugs-z, animals.get(i).pos.y +sceneConfig.tamladybugs-z);
    		   
    		   if (rme.intersect(r))
    		   {
    			   collides=true;
    			   break;
    		   }
    	   }

    	   if (collides)
    	   {
    		   int r=mRnd.nextInt(7)-3;
    		   rotate(r*ANGLESTEP);
    	   }
       }
       
       /**
        * Once a sprite is wholly past one edge, it is sent back inward: right (0), left (180),
        * down (90) or up (270), each plus a random -2..2 steps (±30 degrees). Only the first
        * matching edge is handled per call. The left-edge case can give -30 or -15, which rotate
        * wraps later.
        */
       private void checkLimits()
       {
    	   if (pos.x<limits.left-sceneConfig.tamladybugs)
    		   setDirection((mRnd.nextInt(5)-2)*ANGLESTEP +0);
    	   else
    		   if (pos.x>limits.right)
    			   setDirection((mRnd.nextInt(5)-2)*ANGLESTEP +180);
    		   else
    			   if (pos.y<limits.top-sceneConfig.tamladybugs)
    				   setDirection((mRnd.nextInt(5)-2)*ANGLESTEP +90);
    			   else
    				   if (pos.y>limits.bottom)
    					   setDirection((mRnd.nextInt(5)-2)*ANGLESTEP +270);
    			   
       }
       
       
       /**
        * s is the elapsed time in units of 100 ms, capped at 2 so a long pause can't teleport the
        * bug; the first call uses 1. Example: speed 5 and 50 ms give s 0.5, a 2.5 px step.
        */
       public void Move(long currentTime)
       {
    	   float s=1;
    	   if (lastCurrentTime>0)
    	   {
    		   s=((currentTime-lastCurrentTime)/100.0f);
    		   if (s>=2) s=2;
    	   }
    	   pos.x+=xdir * speed * s ;
    	   pos.y+=ydir * speed * s ;
    	   
    	   // About 10% of calls turn the bug. r 90..99 becomes 5..-4, and integer halving yields
    	   // 2,2,1,1,0,0,0,-1,-1,-2 steps, so the turn is -30..30 degrees.
    	   int r=mRnd.nextInt(100);
    	   if (r>=90)
    	   {
    		   r=95-r;
    		   rotate(r/2 * ANGLESTEP);
    	   }
    	   
    	   // Bugs with speed up to 10 change frame only after moving 4 px or more (x plus y
    	   // distance) since the last change; faster bugs change every call. Collisions and limits
    	   // are checked only when the frame changes.
    	   boolean framechange=true;
    	   if (speed<=10)
    	   {
    		   float dif=Math.abs((posframe.x-pos.x)) + Math.abs((posframe.y-pos.y));
    		   if (dif<4)
    			   framechange=false;
    	   }
    	   
    	   if (framechange)
    	   {
    		   posframe.x=pos.x;
    		   posframe.y=pos.y;
    		   
    		   // With FRAMES 3 this ping-pongs the frames: 0,1,2,1,0,1,2...
    		   frame+=framedir;
    		   if (frame<0)
    		   {
    			   frame=1;
    			   framedir=1;
    		   }
    		   else
    			   if (frame>=FRAMES)
    			   {
    				   frame=1;
    				   framedir=-1;
    			   }
    		   
        	   checkCollision();
        	   checkLimits();
    	   }   
    	   
    	   lastCurrentTime=currentTime;
       }

	
       public void Draw(Canvas canvas, AnimalBitmaps anibmp)
       {
    	   // The shadow is drawn first so the bug paints over it.
    	   if (sceneConfig.useshadows)
    		   anibmp.draw_sh(directiondeg, canvas, pos);

    	   anibmp.draw(directiondeg, canvas, pos, frame);

       }
       
       public void initialize(PointF posini, float speedini, int directiondegini )
       {
    	   // Keeps the given PointF object itself; spawn always passes a fresh one.
    	   pos=posini;
    	   speed=speedini;
           setDirection(directiondegini);
           posframe=new PointF();
       }
	}
	
	/**
	 * All setup happens in initialize.
	 */
	public Scene()
	{

	}
	
	/**
	 * Live bugs and fading blots. onDraw, onTouch, spawn and the preference handler all change
	 * these lists.
	 */
	private ArrayList<Animal> animals;
	private ArrayList<AnimalChoff> animalschoff;
	
	/**
	 * Drawing happens while holding the holder's lock. The finally block posts any locked canvas,
	 * even if onDraw throws, so the surface is not left locked.
	 */
	public void render()
	{
		Canvas canvas = null;		
		try {
			canvas = _surfaceHolder.lockCanvas(null);
		    synchronized (_surfaceHolder) 
		    {
		    	onDraw(canvas);
		    }
		} finally 
		{
		    // Make sure we don't leave the surface in an inconsistent state
            if (canvas != null) {
            	_surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
	}
	

	
	/**
	 * Layers, bottom to top: background, stats text, blots, bugs. Each text is drawn dark (p1) and
	 * then light (p2) shifted 2 px for contrast. Draw runs before Move, so a frame shows the
	 * positions from the previous step.
	 */
	protected void onDraw(Canvas canvas) 
	{
		renderBackGround(canvas);

     	long currentTime = System.currentTimeMillis();     	
     	
    	if (sceneConfig.stats)
    	{
    		String text = label1 + ": "+sceneConfig.totalkilled;
    		canvas.drawText(text, 10, 130, p1);
    		canvas.drawText(text, 12, 132, p2);
    		text = label2 + ": " + animals.size();
    		canvas.drawText(text, 10, 130+(sceneConfig.scaledSize*3)/2, p1);
    		canvas.drawText(text, 12, 132+(sceneConfig.scaledSize*3)/2, p2);
    	}
    		
    	for (Iterator<AnimalChoff> it = animalschoff.iterator(); it.hasNext();) {
    		AnimalChoff c = it.next();
    		c.Draw(canvas,ladybugbmp);
    		c.Trans(currentTime);
		}	  
    	    			    	
    	for (Iterator<Animal> it = animals.iterator(); it.hasNext();) {
    		Animal animal = it.next();
    		animal.Draw(canvas,ladybugbmp);
    		animal.Move(currentTime);
		}	   
    	
    	
    	// Walking backward keeps indices valid while removing fully faded blots.
    	for (int i=animalschoff.size()-1;i>=0;i--)
    	{
    		if (animalschoff.get(i).trans>=NUMTRANS - 1)
    			animalschoff.remove(i);
    	}
    	

    	// Spawning starts only when the population drops below the floor, and then it refills up
    	// to about number2.
    	if (animals.size()<sceneConfig.number1)
    		spawn();
    	
    	if (sceneConfig.showdebug)
    	{
    		String text= "N. ANIMALS : " + animals.size();
    		canvas.drawText(text, 10, 150, p1);
    		canvas.drawText(text, 12, 152, p2);
    		
  			text= "limits : " + limits.right + "," + limits.bottom + " ss="+sceneConfig.scaledSize;
    		canvas.drawText(text, 10, 120, p1);
    		canvas.drawText(text, 12, 122, p2);
    		
    		if (animals.size()>0)
    			{
    				text = "a[0] : " + (int)animals.get(0).pos.x + "  ,  " + (int)animals.get(0).pos.y;
    				canvas.drawText(text, 10, 170, p1);
    				canvas.drawText(text, 12, 172, p2);
    			}
    		
    		text= "N Bmps: "+DEBUGtotalbmps + " Kb: " + (DEBUGtotalbmpsb/1024);
    		canvas.drawText(text, 10, 190, p1);
    		canvas.drawText(text, 12, 192, p2);
    		
    		text= "back " + _backgroundImage.getWidth() + " x "+ _backgroundImage.getHeight() + "  densi=" + _backgroundImage.getDensity() +"," + _backgroundImage.getScaledWidth(canvas);
    		canvas.drawText(text, 10, 210, p1);
    		canvas.drawText(text, 12, 212, p2);
    		
    		text= "xOff "+xOffset +" -> "+xOffsetPos;
    		canvas.drawText(text, 10, 230, p1);
    		canvas.drawText(text, 12, 232, p2);

    		text= "Pressure "+ this.lastPressure;
    		canvas.drawText(text, 10, 300, p1);
    		canvas.drawText(text, 12, 302, p2);


    	}
	}

	/**
	 * Moves the population to a target of number2 minus a random 0..number2/4-1. For number2 10
	 * that is 9 or 10; for 5 it is always 5. Extra bugs are removed from the end of the list.
	 */
	private void spawn()
	{
		int count= animals.size();
		int target= sceneConfig.number2 - mRnd.nextInt(sceneConfig.number2/4);

		
		int n = target - count;
		if (n>0)
		{
			for(int i=0;i<n;i++)
			{
				// start just outside a random edge of the limits
				PointF startPoint=new PointF(0,0);
				int p=mRnd.nextInt(4);
				if (p==0)
					startPoint.set((float) -100.0, mRnd.nextInt(limits.bottom));
				else
					if (p==1)
						startPoint.set(limits.right+100, mRnd.nextInt(limits.bottom));
					else
						if (p==2)
							startPoint.set(mRnd.nextInt(limits.right), (float)-100.0);
						else
                            if (p==3)
                                    startPoint.set(mRnd.nextInt(limits.right), limits.bottom+100);
                            // Picks a uniform speed in speed1..speed2 inclusive, for example
                            // 3+nextInt(8) for 3..10, and a random heading among the 24 multiples
                            // of 15.
                            float speed = sceneConfig.speed1 + mRnd.nextInt(sceneConfig.speed2+1 - sceneConfig.speed1); 
                            animals.add(new Animal(startPoint, speed, mRnd.nextInt(TOTALANGLES)*ANGLESTEP));												    		
			}
		}
		else if(n<0)
		{
			n=count-target;
			for(int i=0;i<n;i++)
			{
				animals.remove(animals.size()-1);
			}
		}
	}


	/**
	 * Pressure of the last press, shown only in the debug overlay.
	 */
	private float lastPressure=0;
	
	public void onTouch(MotionEvent event)
	{
		if (sceneConfig.killed) 
		{
			// Only press events count. For non-primary presses the coordinates come from the
			// pointer that went down.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction()==MotionEvent.ACTION_POINTER_2_DOWN || event.getAction()==MotionEvent.ACTION_POINTER_3_DOWN) 
			{
				float x;
				float y;
				float pre;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					x=event.getX();
					y=event.getY();
					pre=event.getPressure();
				}
				else
				{
					x=event.getX(event.getActionIndex());
					y=event.getY(event.getActionIndex());
					pre=event.getPressure(event.getActionIndex());
				}
				
				lastPressure=pre;
				

				// Converts the touch point into background coordinates by removing the scroll
				// offset.
				PointF p= new PointF(x-xOffsetPos, y-yOffsetPos);
				RectF r=new RectF();

				// Tests each bug's full sprite box from last to first, so remove(i) keeps the
				// remaining indices valid and one tap can squash several overlapping bugs.
				for (int i=animals.size()-1;i>=0;i--)
				{
					float x1=animals.get(i).pos.x;
					float y1=animals.get(i).pos.y;
					r.set(x1, y1, x1 + sceneConfig.tamladybugs, y1 + sceneConfig.tamladybugs);
					
					if (r.contains(p.x,p.y))
					{						
						sceneConfig.totalkilled++;
						
						int what=mRnd.nextInt(NUMBLO);
						// Centres the larger blot on the bug by shifting it by half the size
						// difference, for example (81-54)/2 = 13 px. The blot keeps the bug's
						// heading.
						animalschoff.add(new AnimalChoff(new PointF(r.left - (sceneConfig.tamladybugs_bl - sceneConfig.tamladybugs)/2,r.top - (sceneConfig.tamladybugs_bl - sceneConfig.tamladybugs)/2),what,animals.get(i).directiondeg));
						animals.remove(i);						
						
						if (sceneConfig.vibrate)
						{
							Vibrator v = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(VIBRATELENGTH);
						}
					}
				}
		
				
			}
		}
	}
	
	/**
	 * Besides freeing the sprites, this is the only place in this code where the kill count is
	 * saved.
	 */
	public void uninitialize() {
		
		ladybugbmp.uninitializeBMPs();
		
        SharedPreferences settings = _context.getSharedPreferences(SHAREDPREFERENCES, Context.MODE_PRIVATE);
    	sceneConfig.Save_totalkilled(settings);
		
	}

	/**
	 * createBitmap with a matrix returns a bitmap sized to the rotated bounds. When that is a new
	 * object the input is recycled, so callers must replace their reference with the result. A
	 * null input or 0 degrees returns the input unchanged.
	 */
	public static Bitmap rotateBMPBACK(Bitmap b, int degrees) {
	    if (degrees != 0 && b != null) {
	        Matrix m = new Matrix();
	        m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
	        Bitmap b2 = Bitmap.createBitmap(
	                b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	        if (b != b2) {
	            b.recycle();
	            b = b2;
	        }
	    }
	    return b;
	}
	
	/**
	 * xOffset is the launcher's scroll fraction. xOffsetPos is the pixel shift (screen width −
	 * background width)*xOffset, for example (720−1440)*0.5 = −360. yOffsetPos stays 0 in this
	 * code.
	 */
	private float xOffset=0;
	private float xOffsetPos=0;
	private float yOffsetPos=0;
	
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        // We only care about the horizontal dimension.
    	if (this.sceneConfig.scroll)
    	{
            this.xOffset = xOffset;
            xOffsetPos = (screen.width() - _backgroundImage.getWidth()) * xOffset;
    	}
    }

    /**
     * The limits span max(screen width, background width) by the screen height. A portrait image
     * gets rotated by -90 for landscape limits; a landscape image is reloaded unrotated for
     * portrait limits. Example: a 720x1280 screen with a 1440x1280 image gives 1440x1280 limits,
     * both landscape, so the image is left as is.
     */
    public void onSurfaceChanged(int width, int height) {
    	screen.right=width;
    	screen.bottom=height;
    	
		if (_backgroundImage == null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inPurgeable=true;
			// Resolves the configured background name to a drawable ID at run time.
			int id=_context.getResources().getIdentifier(sceneConfig.backname, "drawable", _context.getPackageName());
			_backgroundImage=BitmapFactory.decodeResource(_context.getResources(), id,options);
		}
		
		limits.right=Math.max(width, _backgroundImage.getWidth());
		limits.bottom=height;			
	
		boolean limLandscape = false;
		if (limits.right>limits.bottom)
			limLandscape=true;
		boolean bmpLandscape = false;
		if (_backgroundImage.getWidth()>_backgroundImage.getHeight())
			bmpLandscape=true;
		
		if (limLandscape && bmpLandscape==false)
		{
			this._backgroundImage = Scene.rotateBMPBACK(this._backgroundImage, -90);
		}
		else
			if (limLandscape==false && bmpLandscape)
			{
				int id=_context.getResources().getIdentifier(sceneConfig.backname, "drawable", _context.getPackageName());
				
				BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inPurgeable=true;
				this._backgroundImage = BitmapFactory.decodeResource(_context.getResources(), id,options);
			}
				
				

		// At the start, set background on left side
		xOffset=0;
		xOffsetPos = (screen.width() - _backgroundImage.getWidth()) * xOffset;
    }
    /**
     * Shows the demo toast at most once every 2 s, so repeated preference events don't stack
     * toasts.
     */
    public void DEMOmsg()
    {
    	long currentTime = System.currentTimeMillis();
    	
    		if (sceneConfig.demo_last_msg==0 || currentTime - sceneConfig.demo_last_msg > 2000)
    		{
    			sceneConfig.demo_last_msg=currentTime;
    			Toast toast = Toast.makeText(_context, R.string.settings_demo_msg,Toast.LENGTH_LONG);
	    		toast.setGravity(Gravity.BOTTOM, 0, 0);
	    		toast.show();
    		}
    	
    }
	
	// Handle application preferences
	    public void MYonSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    	// The old background is recycled before the new one is decoded, so only one full-size
	    	// image is held at a time.
	    	if (key.equals("lbwp_back")) {
	    		if (sceneConfig.DEMO)
	    		{
	    			DEMOmsg();
	    		}
	    		else
	    		{
	    			sceneConfig.Set_back(sharedPreferences);
		    		
	    			_backgroundImage.recycle();
		    		_backgroundImage=null;
		    		
		    		BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inPurgeable=true;
					int id=_context.getResources().getIdentifier(sceneConfig.backname, "drawable", _context.getPackageName());
					_backgroundImage=BitmapFactory.decodeResource(_context.getResources(), id,options);
	    		}
	        } 
			else if (key.equals("lbwp_horiz")) {

				// The offset is reset so turning scrolling off doesn't leave the background
				// shifted.
				xOffset=0;
				xOffsetPos = 0;
			
				sceneConfig.Set_horiz(sharedPreferences);
			}
			else if (key.equals("lbwp_shadows")) {

				sceneConfig.Set_shadows(sharedPreferences);
			}
			else if (key.equals("lbwp_size")) {
				
				if (sceneConfig.DEMO)
	    		{
	    			DEMOmsg();
	    		}
	    		else
	    		{				
					sceneConfig.Set_size(sharedPreferences);
				
					// Sprites are scaled when loaded, so a new size needs every original and
					// cached rotation rebuilt.
					ladybugbmp.uninitializeBMPs();
					ladybugbmp.initializeBMPs(_context);
	    		}
			}
			else if (key.equals("lbwp_num")) {
				
				if (sceneConfig.DEMO)
	    		{
	    			DEMOmsg();
	    		}
	    		else
	    		{				

					sceneConfig.Set_num(sharedPreferences);
					
					// spawn adjusts the population toward the new target right away, without
					// waiting for the floor to be reached.
					spawn();
	    		}
				
			}
			else if (key.equals("lbwp_speed")) {

				if (sceneConfig.DEMO)
	    		{
	    			DEMOmsg();
	    		}
	    		else
	    		{				

					sceneConfig.Set_speed(sharedPreferences);

					// Existing bugs keep their old speed, so all of them are dropped and respawned
					// with speeds from the new range.
					animals.clear();
					spawn();
	    		}
			}
			else if (key.equals("lbwp_killed")) {

				sceneConfig.Set_killed(sharedPreferences);
			}
			else if (key.equals("lbwp_vib")) {

				sceneConfig.Set_vib(sharedPreferences);
			}
			else if (key.equals("lbwp_stats")) {

				sceneConfig.Set_stats(sharedPreferences);
			}
			
			
			
			
	    }

	    

	
    /**
     * Must run before onSurfaceChanged and render. The config comes first because AnimalBitmaps
     * and the paints read its sizes. limits and screen stay empty until onSurfaceChanged fills
     * them.
     */
    public void initialize(Context context, SurfaceHolder surfaceHolder, BugsWallpaperService service) 
    {
        _service = service;
        _surfaceHolder = surfaceHolder;
    	_context=context;
    	
    	sceneConfig = new SceneConfig();
    			
    	sceneConfig.initDefault(_context);
    			
    	ladybugbmp= new AnimalBitmaps();
    	ladybugbmp.initialize(context);
    	
    	
    			p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
    			p1.setDither(true);
    			p1.setColor(0xFF000000);
    			p1.setTextSize(sceneConfig.scaledSize);
    			p1.setTextAlign(Paint.Align.LEFT);
    			
				p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
    			p2.setDither(true);
    			p2.setColor(0xFFEEEEFF);
    			p2.setTextSize(sceneConfig.scaledSize);
    			p2.setTextAlign(Paint.Align.LEFT);
    			
    			// The p3 and p4 paints are created only in demo mode.
    			if (sceneConfig.DEMO)
    			{
        			p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        			p3.setDither(true);
        			p3.setColor(0xFF202020);
        			p3.setTextSize(sceneConfig.scaledSize);
        			p3.setTextAlign(Paint.Align.LEFT);
        			
    				p4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        			p4.setDither(true);
        			p4.setColor(0xFF6060FF);
        			p4.setTextSize(sceneConfig.scaledSize);
        			p4.setTextAlign(Paint.Align.LEFT);
    			}
    			
    			limits = new Rect();
    			screen = new Rect();
    			
    			
    			animals = new ArrayList<Animal>();
    			animalschoff = new ArrayList<AnimalChoff>();
    			
    			
    			label1 = _context.getResources().getString(R.string.stats_recycled);
    			label2 = _context.getResources().getString(R.string.stats_remaining);
    			label3 = _context.getResources().getString(R.string.stats_demo_str);
    			
    }
    String label1="";
    String label2="";
    String label3="";

         
       // This method draws the background, in the proper position based on
        // the user's scrolling
        private void renderBackGround(Canvas canvas) {
        	// When the image covers the limits, it is drawn unscaled at the scroll offset, or at 0
        	// without scrolling. Otherwise the whole image is stretched into the limits. Because
        	// limits.right is at least the image width, the first case needs the image to be at
        	// least as tall as the screen and no narrower than it.
        	if (this._backgroundImage!=null)
        	{
	        	if (sceneConfig.scroll)
	        	{
	        		if (limits.right<=_backgroundImage.getWidth()&&limits.bottom<=_backgroundImage.getHeight())
	        			canvas.drawBitmap(_backgroundImage, xOffsetPos,0,null );
	        		else
	        			canvas.drawBitmap(_backgroundImage,null,limits,null  );
	        	}
	        	else
	        	{
	        		if (limits.right<=_backgroundImage.getWidth()&&limits.bottom<=_backgroundImage.getHeight())
	        			canvas.drawBitmap(_backgroundImage, 0, 0, null);
	        		else
	        			canvas.drawBitmap(_backgroundImage,null,limits,null  );
	        	}	
        	}
        }
  
}
