/*
 * Draws an on-screen game pad over an OpenGL ES view and turns touches into a button bitmask.
 * Touch events only record finger positions in a shared point list, and function buttons (save,
 * load, fast forward) send their handler message at once. A later pollButtons call hit-tests every
 * stored point against the pad's buttons and builds the mask. It also vibrates on changes and
 * applies a per-bit blink. The call order is: constructor, applyLayout (sets every button's screen
 * rectangle), loadPreferences, and then loadTextures with a live GL context before draw.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.fire.gba.red.poke.monster.gameboy.emulator.R;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class EmuVirtualPad
{
	private FrameLayout container;
	private Handler handler;
	private EmuLayout layout;
	/**
	 * When false, buttons always draw their normal image, whatever is pressed.
	 */
	private boolean animationEnabled=true;
	/**
	 * Bitmask built by the latest pollButtons call; draw reads it to pick pressed images, so the
	 * picture lags input by at most one poll.
	 */
	private int buttonState=0;
	/**
	 * Stored preference value that picks how far Dpad corner cells are shrunk; -10000 selects the
	 * four-way mask table instead.
	 */
	private int dpadDiagonalsSize=0;
	/**
	 * When false, Button.updateBounds gives every base-class button an empty rectangle, so none is
	 * hit or drawn.
	 */
	private boolean customLayout=true;
	private MenuButton menuButton;
	private Dpad dpad;
	private Button aButton,bButton,comboAB;
	private Button startButton,selectButton;
	private ToggleButton lButton,rButton;
	private Button xButton,yButton;
	private Button hiddenB;
	private FuncButton saveButton,loadButton,fastForwardButton;
	/**
	 * Makes hit tests return each button's pressedMask instead of normalMask and turns off the
	 * vibration group check.
	 */
	private boolean invertMode=false;
	/**
	 * Up to 10 finger positions, rebuilt on every touch event and read by pollButtons; both sides
	 * lock this array.
	 */
	private Point touchPoints[]=new Point[10];
	private int touchCount=0;
	private final Rect emptyRect=new Rect(0,0,0,0);
	private float scale=1.0f;
	/**
	 * Turns the L/R toggle buttons from hold-to-press into tap-on/tap-off.
	 */
	private boolean latchMode=false;
	/**
	 * Flips on every poll so that suppressed bits alternate between set and cleared.
	 */
	private boolean blinkPhase=false;
	/**
	 * Bits listed here blink while held; applyBlinkMask is only called with bits 1 and 2 (and 0).
	 */
	private int suppressMask=0;
	/**
	 * Milliseconds per vibration pulse; 0 disables it. loadPreferences sets it from the
	 * vibration-length preference.
	 */
	private int vibrateDuration=35;
	private Vibrator vibrator=null;
	
	public static void setDefaultPreferences(Context ctx)
	{
		// The index 2 default maps to a 35 ms pulse in loadPreferences.
		EmuPreferences.setDefInt(ctx,R.string.pref_key_input_vpad_vibrate_length,2);
		EmuPreferences.setDefBoolean(ctx,R.string.pref_key_input_vpad_animation,true);
		EmuPreferences.setDefInt(ctx,R.string.pref_key_input_vpad_dpad_diagonals_size,0);
	}
	
	/**
	 * Must run before the first pollButtons, because Dpad.hitTest reads cell rectangles that only
	 * updateBounds fills. The optional L/R and X/Y buttons exist only when the layout asked for
	 * them in the constructor.
	 */
	public void applyLayout()
	{
		menuButton.placeAt(layout.getRect(DefaultLayout.MENU_BUTTON));
		dpad.updateBounds(layout.getRect(DefaultLayout.DPAD_BUTTON));
		aButton.updateBounds(layout.getRect(DefaultLayout.BUTTON_A));
		bButton.updateBounds(layout.getRect(DefaultLayout.BUTTON_B));
		comboAB.updateBounds(layout.getRect(DefaultLayout.BUTTON_AB));
		startButton.updateBounds(layout.getRect(DefaultLayout.START_BUTTON));
		selectButton.updateBounds(layout.getRect(DefaultLayout.SELECT_BUTTON));
		if (lButton!=null)
		lButton.updateBounds(layout.getRect(DefaultLayout.BUTTON_L));
		if (rButton!=null)		
		rButton.updateBounds(layout.getRect(DefaultLayout.BUTTON_R));
		if (xButton!=null)
		xButton.updateBounds(layout.getRect(DefaultLayout.BUTTON_X));
		if (yButton!=null)
		yButton.updateBounds(layout.getRect(DefaultLayout.BUTTON_Y));
		if (hiddenB!=null)
		hiddenB.updateBounds(layout.getRect(DefaultLayout.BUTTON_YB));
		saveButton.updateBounds(layout.getRect(DefaultLayout.QUICK_SAVE_BUTTON));
		loadButton.updateBounds(layout.getRect(DefaultLayout.QUICK_LOAD_BUTTON));
		fastForwardButton.updateBounds(layout.getRect(DefaultLayout.FAST_FORWARD_BUTTON));
	}
	
	@SuppressLint("NewApi")
	public EmuVirtualPad(Context ctx,Handler handler,FrameLayout container,EmuLayout layout)
	{
		this.handler=handler;
		
		this.container=container;
		
		this.layout=layout;
		
		menuButton=new MenuButton(ctx);
		dpad=new Dpad(ctx);
		// The fourth argument is the bit a hit sets: A is 1, B is 2, start 8, select 4. comboAB's
		// 3 sets A and B from one touch.
		aButton=new Button(ctx,R.drawable.a_button,R.drawable.a_button2,1,0);
		bButton=new Button(ctx,R.drawable.b_button,R.drawable.b_button2,2,0);
		comboAB=new Button(ctx,0,0,3,0);
		startButton=new Button(ctx,R.drawable.start,R.drawable.start2,8,0);
		selectButton=new Button(ctx,R.drawable.select,R.drawable.select2,4,0);
		if (this.layout.hasLRButtons())
		{
		lButton=new ToggleButton(ctx,R.drawable.l_button,R.drawable.l_button2,512,0);
		rButton=new ToggleButton(ctx,R.drawable.r_button,R.drawable.r_button2,256,0);
		}
		if (this.layout.hasXYButtons())
		{
		xButton=new Button(ctx,R.drawable.x_button,R.drawable.x_button2,0,0);
		yButton=new Button(ctx,R.drawable.y_button,R.drawable.y_button2,0,0);
		// Uses the same bit as B (2), giving a second B target that is only tested when the layout
		// shows it.
		hiddenB=new Button(ctx,0,0,2,0);		
		}
		// The last argument is the message code sent to the handler when the button is touched
		// down.
		saveButton=new FuncButton(ctx,R.drawable.save_button,0,101);
		loadButton=new FuncButton(ctx,R.drawable.load_button,0,102);
		fastForwardButton=new FastForwardButton(ctx,R.drawable.ff_button,R.drawable.ff_button2,103);
		
		vibrator=(Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// On Honeycomb and later, a device without vibration hardware gets a null vibrator, so
		// vibrate() does nothing.
		if (vibrator!=null)
		if (EmuEnvironment.isHoneycombOrLater())
		{
			if (!vibrator.hasVibrator())
			{
				vibrator=null;
			}
		}
		
		for (int i=0;i<touchPoints.length;i++)
		touchPoints[i]=new Point();
		touchCount=0;
	}

	private void vibrate(long duration)
	{
		if (vibrator!=null)
		{
			// A zero duration means vibration is off. Exceptions from the service are swallowed so
			// that a failed buzz never breaks input handling.
			if (duration!=0)
			try
			{
				vibrator.vibrate(duration);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public final void loadPreferences(Context ctx)
	{
		animationEnabled=EmuPreferences.getBoolean(ctx,R.string.pref_key_input_vpad_animation,true);
		dpadDiagonalsSize=EmuPreferences.getInt(ctx,R.string.pref_key_input_vpad_dpad_diagonals_size,0);
	
		// Maps the stored choice to milliseconds: 0→0, 1→18, 2→35, 3→60, and any other value→35.
		switch (EmuPreferences.getInt(ctx,R.string.pref_key_input_vpad_vibrate_length,2))
		{
		case 0: //none
			vibrateDuration=0;
			break;
		case 1: //short
			vibrateDuration=18;
			break;
		case 2: //default
			vibrateDuration=35;
			break;
		case 3: //long
			vibrateDuration=60;
			break;
		default:
			vibrateDuration=35;
		}
		
		// Clears the previous mask so no button reads as held across a preference reload.
		buttonState=0;
		blinkPhase=false;

		// Decodes the menu button's Canvas bitmaps; the GL buttons' images are decoded later in
		// loadTextures.
		menuButton.loadBitmaps(ctx);
		dpad.loadResources(ctx);
		aButton.loadResources(ctx);
		bButton.loadResources(ctx);
		comboAB.loadResources(ctx);
		startButton.loadResources(ctx);
		selectButton.loadResources(ctx);
		if (lButton!=null)
		lButton.loadResources(ctx);
		if (rButton!=null)
		rButton.loadResources(ctx);
		if (xButton!=null)
		xButton.loadResources(ctx);
		if (yButton!=null)
		yButton.loadResources(ctx);
		if (hiddenB!=null)
		hiddenB.loadResources(ctx);
		saveButton.loadResources(ctx);
		loadButton.loadResources(ctx);
		fastForwardButton.loadResources(ctx);		
	}
	
	public final void unloadResources()
	{
		// Only the menu bitmaps are freed here; GL textures are freed by releaseTextures on the GL
		// thread.
		menuButton.recycleBitmaps();
	}
	
	public final void resetState()
	{
		buttonState=0;
		blinkPhase=false;
	}
	
	private boolean processTouches(MotionEvent ev)
	{
		// For ACTION_UP, pointer 0 is skipped. For ACTION_POINTER_UP, the lifting pointer's index
		// is skipped, so a released finger stops counting at once.
		int nTouches=ev.getPointerCount();
		int action=ev.getAction()&MotionEvent.ACTION_MASK;
		int ignoreTouch=-1;
		
		if (action==MotionEvent.ACTION_UP)
		ignoreTouch=0;
		else if (action==MotionEvent.ACTION_POINTER_UP)
		ignoreTouch=ev.getActionIndex();

		// The list is cleared and rebuilt from every remaining pointer, so pollButtons always sees
		// the full current set rather than deltas.
		synchronized(touchPoints)
		{
			touchCount=0;
			
			for (int i=0;i<nTouches;i++)
			{
			if (i==ignoreTouch)
			continue;
			
			int x=(int)ev.getX(i);
			int y=(int)ev.getY(i);
			
			//Instead of directly reacting to the button press, we store all
			//of the touch coordinates for later processing in polling stage.
			
			//Function buttons are handled right away instead, without
			//waiting for input polling. Only the pointer going down presses one.
			int touchAction=(action==MotionEvent.ACTION_POINTER_DOWN&&i!=ev.getActionIndex())?MotionEvent.ACTION_MOVE:action;
			// A touch taken by a function button is not stored. On moves, handleTouch returns
			// false, so the point is stored, but pollButtons never tests function-button areas.
			if (saveButton.handleTouch(touchAction,x,y)
			|| loadButton.handleTouch(touchAction,x,y)
			|| fastForwardButton.handleTouch(touchAction,x,y))
			continue;
			
			touchPoints[touchCount].set(x,y);
			touchCount++;
			}
		}
		return true;
	}
	
	public final boolean onTouch(MotionEvent ev)
	{
		return processTouches(ev);
	}
	
	private int applyBlinkMask(int mask,int buttonState,int blinkMask)
	{
		if ((mask&blinkMask)!=0)
		if ((buttonState&blinkMask)!=0)
		{
			//The button is set.
			if (blinkPhase)
			buttonState|=blinkMask;
			else
			buttonState&=~blinkMask;
		}
		
		return buttonState;
	}
	
	public final int pollButtons()
	{
		// Kept to find which bits changed since the previous poll, for vibration.
		int lastButtonState=buttonState;
		int changed;
		boolean vibrateFlag=false;
		
		buttonState=0;
		
		//Note: when using multi touch, we might trigger several buttons at
		//the same time, so one key's state (e.g. dpad up) might override
		//another's (e.g. button A), which is prevented using the logical "or".
		
		synchronized(touchPoints)
		{
			// Each point is tested against buttons in a fixed order and usually stops at the first
			// hit. X and Y do not stop the search, so one point can also reach start, select and
			// the rest.
			for (int i=0;i<touchCount;i++)
			{
			int x=touchPoints[i].x;
			int y=touchPoints[i].y;
			
			int mask=dpad.hitTest(x,y);
			if (mask!=0)
			{
			buttonState|=mask;
			continue;
			}
			
			mask=aButton.hitTest(x,y);
			if (mask!=0)
			{
			buttonState|=mask;
			continue;
			}

			mask=bButton.hitTest(x,y);
			if (mask!=0)
			{
			buttonState|=mask;
			continue;
			}
			
			if (xButton!=null)
			{
			mask=xButton.hitTest(x,y);
			if (mask!=0)
			buttonState|=mask;
			}
			
			if (yButton!=null)
			{
			mask=yButton.hitTest(x,y);
			if (mask!=0)
			buttonState|=mask;
			}

			mask=startButton.hitTest(x,y);
			if (mask!=0)
			{
			buttonState|=mask;
			continue;
			}

			mask=selectButton.hitTest(x,y);
			if (mask!=0)
			{
			buttonState|=mask;
			continue;
			}

			if (lButton!=null)
			if (lButton.checkTouch(x,y))
			continue;
			
			if (rButton!=null)
			if (rButton.checkTouch(x,y))
			continue;

			if (layout.isComboABVisible())
			{
			mask=comboAB.hitTest(x,y);
			if (mask!=0)
			buttonState|=mask;
			}
			
			if (hiddenB!=null)
			if (layout.isHiddenBVisible())
			{
			mask=hiddenB.hitTest(x,y);
			if (mask!=0)
			buttonState|=mask;
			}
			}
			
			if (lButton!=null)
			{
			// Called once per poll even with no touches, which lets the toggle see releases and
			// rising edges.
			int mask=lButton.consumeMask();
			if (mask!=0)
			buttonState|=mask;
			}

			if (rButton!=null)
			{
			int mask=rButton.consumeMask();
			if (mask!=0)
			buttonState|=mask;
			}
			
		}
		
		//Vibrate when a button is newly pressed, or when a button group
		//(dpad, A/B) changes while one of its buttons stays held.
		changed=lastButtonState^buttonState;
		// changed&buttonState is non-zero when any bit went from clear to set. Example: last 0,
		// now 64 gives changed 64, so it vibrates.
		if ((changed&buttonState)!=0)
		{
			vibrateFlag=true;
		}
		else
		{
			// Groups are the Dpad bits (16|32|64|128=240), A|B (3) and B (2). Vibration happens
			// when a group changes while keeping a held bit. Example: 80 to 64 gives changed 16,
			// with 64 held in both, so it vibrates.
			int buttonGroups[]={240,3,2};
			int noButtonGroups[]={0,0,0};
			// With all-zero groups in invert mode, the loop never matches, so only newly pressed
			// bits vibrate.
			if (invertMode)
			buttonGroups=noButtonGroups;
		
			for (int i=0;i<buttonGroups.length;i++)
			{
			int groupMask=buttonGroups[i];
			int oldMask=groupMask&lastButtonState;
			int newMask=groupMask&buttonState;
			
			if ((groupMask&changed)!=0 && (oldMask&newMask)!=0)
			{
			vibrateFlag=true;
			break;
			}
			}
		}

		if (vibrateFlag)
		vibrate(vibrateDuration);
		
		// Blinking is applied to a copy, so buttonState keeps the real held bits for the next
		// poll's change check and for drawing.
		int effectiveButtonState = buttonState;
		final int suppressMask = this.suppressMask;
		
		// Example with suppressMask 1 and A held: after resetState the phase is false, so the
		// first poll clears bit 1, the next keeps it, and so on.
		effectiveButtonState=applyBlinkMask(suppressMask,effectiveButtonState,1);
		effectiveButtonState=applyBlinkMask(suppressMask,effectiveButtonState,2);

		effectiveButtonState=applyBlinkMask(suppressMask,effectiveButtonState,0);
		effectiveButtonState=applyBlinkMask(suppressMask,effectiveButtonState,0);

		// The phase flips after every poll, so the blink rate follows the polling rate.
		blinkPhase=!blinkPhase;

		return effectiveButtonState;
	}
	
	public final View getMenuButton()
	{
		return menuButton;
	}
	
	public final void setSuppressMask(int mask)
	{
		suppressMask=mask;
	}
	
	public final void setInvertMode(boolean invert)
	{
		invertMode=invert;
	}
	
	public final void setCustomLayout(boolean custom)
	{
		customLayout=custom;
	}
	
	public final void setLatchMode(boolean latch)
	{
		latchMode=latch;
	}
	
	public final void setScale(float scale)
	{
		this.scale=scale;
	}
	
	/**
	 * Needs a current GL context; must be called again after the context is lost, since texture
	 * names belong to it.
	 */
	public final void loadTextures(GL10 gl)
	{
		if (hiddenB!=null)
		hiddenB.loadTextures(gl);
		fastForwardButton.loadTextures(gl);
		loadButton.loadTextures(gl);
		saveButton.loadTextures(gl);
		comboAB.loadTextures(gl);
		if (rButton!=null)
		rButton.loadTextures(gl);
		if (lButton!=null)
		lButton.loadTextures(gl);
		selectButton.loadTextures(gl);
		startButton.loadTextures(gl);
		if (yButton!=null)
		yButton.loadTextures(gl);
		if (xButton!=null)
		xButton.loadTextures(gl);
		bButton.loadTextures(gl);
		aButton.loadTextures(gl);
		dpad.loadTextures(gl);
	}
	
	public final void releaseTextures(GL10 gl)
	{
		if (hiddenB!=null)
		hiddenB.releaseTextures(gl);
		fastForwardButton.releaseTextures(gl);
		loadButton.releaseTextures(gl);
		saveButton.releaseTextures(gl);
		comboAB.releaseTextures(gl);
		if (rButton!=null)
		rButton.releaseTextures(gl);
		if (lButton!=null)
		lButton.releaseTextures(gl);
		selectButton.releaseTextures(gl);
		startButton.releaseTextures(gl);
		if (yButton!=null)
		yButton.releaseTextures(gl);
		if (xButton!=null)
		xButton.releaseTextures(gl);
		bButton.releaseTextures(gl);
		aButton.releaseTextures(gl);
		dpad.releaseTextures(gl);
	}
	
	/**
	 * Blending stays on while all the pad images are drawn. An exception skips the rest of that
	 * frame's buttons, and blending is still turned off after it.
	 */
	public final void draw(GL10 gl)
	{
		gl.glEnable(GL10.GL_BLEND);
		
		try
		{
		if (hiddenB!=null)
		if (layout.isHiddenBVisible())
		hiddenB.draw(gl);
		fastForwardButton.draw(gl);
		loadButton.draw(gl);
		saveButton.draw(gl);
		if (layout.isComboABVisible())
		comboAB.draw(gl);
		if (rButton!=null)
		rButton.draw(gl);
		if (lButton!=null)
		lButton.draw(gl);
		selectButton.draw(gl);
		startButton.draw(gl);
		if (yButton!=null)
		yButton.draw(gl);
		if (xButton!=null)
		xButton.draw(gl);
		bButton.draw(gl);
		aButton.draw(gl);
		dpad.draw(gl);
		}
		catch (Exception e)
		{
		}
		gl.glDisable(GL10.GL_BLEND);
	}
	
	/**
	 * Rectangular pad button whose screen bounds are a Rect in view coordinates and whose two
	 * images are GL textures drawn with glDrawTexiOES.
	 */
	class Button
	{
		private EmuVirtualPad	pad=EmuVirtualPad.this;
		private Context			context=null;
		protected int			normalMask=0;
		protected int			pressedMask=0;
		protected Rect			bounds=null;
		protected Rect			imageBounds=null;
		private int				normalResId=0;
		private int				pressedResId=0;
		protected int			normalTexture=0;
		protected int			pressedTexture=0;
		
		public Button(Context ctx,int normalResId,int pressedResId,int normalMask,int pressedMask)
		{
			context=ctx;
			
			this.normalResId=normalResId;
			this.pressedResId=pressedResId;
			
			this.normalMask=normalMask;
			this.pressedMask=pressedMask;
			
			// Starts with an empty rectangle, so a button hits nothing until applyLayout gives it
			// bounds.
			updateBounds(emptyRect);
		}
		
		public static void uninit()
		{
		}
		
		public void loadResources(Context ctx)
		{
		}

		public void updateBounds(Rect rect)
		{
			// Both a custom layout and a visible pad are needed for real bounds; otherwise the
			// empty rect makes contains false and draw returns early.
			if (customLayout)
			{
			if (pad.layout.isPadVisible())
			setBounds(rect);
			else
			setBounds(emptyRect);
			}
			else
			{
			setBounds(emptyRect);
			}
		}
		
		public final void setBounds(Rect rect)
		{
			this.bounds=(rect==null)?emptyRect:rect;
		}
		
		/**
		 * In invert mode, pressedMask is returned; every button built in this class passes 0 for
		 * it, so those hits yield 0.
		 */
		public int hitTest(int x,int y)
		{
			if (bounds==null)
			return 0;
			
			if (bounds.contains(x,y))
			{
				if (invertMode)
				return pressedMask;
				else
				return normalMask;
			}

			return 0;
		}
		
		/**
		 * Uploads one bitmap to a new texture name and sets the OES crop rectangle that
		 * glDrawTexiOES uses.
		 */
		private static int uploadTexture(GL10 gl,Bitmap bmp)
		{
		int		out[]=new int[1];
		int		glTex;
		
		gl.glGenTextures(1,out,0);
		glTex=out[0];
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D,glTex);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,bmp,0);

		// A crop starting at the bottom row with negative height samples rows in reverse. This
		// matches the top-first row order of the uploaded bitmap, so the image draws upright.
		int crop[]={0,bmp.getHeight(),bmp.getWidth(),-bmp.getHeight()};

		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D,GL11Ext.GL_TEXTURE_CROP_RECT_OES,crop,0);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
	 
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);		
	  			
		// REPLACE uses the texture colour and alpha as they are, ignoring the current GL colour.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
		
		return glTex;
		}
		
		public void loadTextures(GL10 gl)
		{
		Bitmap			bmp;
		
		// Only the normal image sets imageBounds, and it is the power-of-two scaled size, not the
		// original resource size.
		bmp=decodeScaledBitmap(normalResId);
		if (bmp!=null)
		{
			imageBounds=new Rect(0,0,bmp.getWidth(),bmp.getHeight());
			normalTexture=uploadTexture(gl,bmp);
			bmp.recycle();
		}

		bmp=decodeScaledBitmap(pressedResId);
		if (bmp!=null)
		{
			pressedTexture=uploadTexture(gl,bmp);
			bmp.recycle();
		}
		}
		
		public void draw(GL10 gl)
		{
		//No bounds, nothing to draw.
		if (bounds==null)
		return;
		if (bounds.isEmpty())
		return;
		
		// The pressed texture is chosen while this button's bit is set in the last polled mask and
		// animation is on.
		int tex=normalTexture;
		if (animationEnabled)
		{
		int mask=invertMode?pressedMask:normalMask;
		if ((buttonState&mask)!=0)
		tex=pressedTexture;
		}
		
		if (tex==0)
		return;
		
		// glDrawTexiOES measures y from the bottom of the surface. Example: container height 800,
		// top 600, height 100 gives y = 100.
		gl.glBindTexture(GL10.GL_TEXTURE_2D,tex);

		((GL11Ext)gl).glDrawTexiOES
		(	bounds.left,
			pad.container.getHeight()-bounds.top-bounds.height(),0,
			bounds.width(),bounds.height()
		);
		}
		
		public final void releaseTextures(GL10 gl)
		{
		if (normalTexture!=0)
		{
			gl.glDeleteTextures(1,new int[]{normalTexture},0);
			normalTexture=0;
		}
		if (pressedTexture!=0)
		{
			gl.glDeleteTextures(1,new int[]{pressedTexture},0);
			pressedTexture=0;
		}
		}
		
		/**
		 * Decodes without density scaling, then stretches to power-of-two sides for GL texture
		 * upload. resId 0 means no image.
		 */
		private Bitmap decodeScaledBitmap(int resId)
		{
			if (resId==0)
			return null;

			Bitmap			src=null;
			Bitmap			out=null;
			BitmapFactory.Options opts=null;
			Resources		res=null;

			opts=new BitmapFactory.Options();
			opts.inScaled=false; // We prefer scaling by ourselves
			res=context.getResources();
			src=BitmapFactory.decodeResource(res,resId,opts);
			if (src==null)
			return null;
			out=Bitmap.createScaledBitmap(src,powerOfTwoAtLeast(src.getWidth()),powerOfTwoAtLeast(src.getHeight()),true);
			//The scaled bitmap may be the source itself when no scaling is needed.
			if (out!=src)
			src.recycle();
			return out;
		}
		
		/**
		 * Smallest power of two that is at least v, with a minimum of 2: 100→128, 64→64, 1→2.
		 */
		private static int powerOfTwoAtLeast(int v)
		{
			int n=2;
			while ( v > n )
				n <<= 1;
			return n;
		}
		
	}
	
	/**
	 * Menu button drawn as a normal Android View with Canvas, placed in the container above the GL
	 * surface.
	 */
	class MenuButton extends View
	{
		private EmuVirtualPad pad=EmuVirtualPad.this;
		private Bitmap normalBitmap=null;
		private Bitmap pressedBitmap=null;
		private Rect bounds=null;
		private Paint paint=new Paint();
		private boolean pressed=false;
		private Rect bitmapBounds=null;
		
		MenuButton(Context context)
		{
			super(context);
			paint.setAntiAlias(true);
		}
		
		public final void placeAt(Rect r)
		{
		 FrameLayout.LayoutParams params;
		 
		// Removing first lets placeAt be called again on relayout without adding the view twice.
		pad.container.removeView(this);
		if (r==null)
		{
			bounds=emptyRect;
			params=new FrameLayout.LayoutParams(0,0);
			params.gravity=Gravity.TOP|Gravity.LEFT;
			params.leftMargin=0;
			params.topMargin=0;
		}
		else
		{
			// Drawing bounds start at 0,0 because onDraw works in the view's own coordinates;
			// margins set the screen position.
			bounds=new Rect(0,0,r.width(),r.height());
			params=new FrameLayout.LayoutParams(r.width(),r.height());
			params.gravity=Gravity.TOP|Gravity.LEFT;
			params.leftMargin=r.left;
			params.topMargin=r.top;
		}
		pad.container.addView(this,params);
		}
		
		public final void loadBitmaps(Context ctx)
		{
			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inScaled=false;
			Resources res=ctx.getResources();
			normalBitmap=BitmapFactory.decodeResource(res,R.drawable.menu,opts);
			pressedBitmap=BitmapFactory.decodeResource(res,R.drawable.menu2,opts);
			// loadBitmaps must run before recycleBitmaps and onDraw is guarded by null checks, so
			// a draw before loading shows nothing.
			bitmapBounds=new Rect(0,0,normalBitmap.getWidth(),normalBitmap.getHeight());
		}
		
		public final void recycleBitmaps()
		{
			if (normalBitmap!=null)
			{
				normalBitmap.recycle();
				normalBitmap=null;
			}
			if (pressedBitmap!=null)
			{
				pressedBitmap.recycle();
				pressedBitmap=null;
			}	
		}
		
		/**
		 * Returning true for ACTION_DOWN makes the view receive the later ACTION_UP, where the
		 * handler gets code 104.
		 */
		@Override public boolean onTouchEvent(MotionEvent ev)
		{
			switch (ev.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				pad.vibrate(vibrateDuration);
				pressed=true;
				invalidate();
				return true;
				
			case MotionEvent.ACTION_UP:
				handler.sendEmptyMessage(104);
				pressed=false;
				invalidate();
				return true;
			}
			return false;
		}
		
		@Override protected void onDraw(Canvas canvas)
		{
		if (normalBitmap==null)
		return;
		if (pressedBitmap==null)
		return;
		if (bitmapBounds==null)
		return;
		if (bounds==null)
		return;
		if (bitmapBounds.isEmpty())
		return;
		if (bounds.isEmpty())
		return;
		if (animationEnabled)
		canvas.drawBitmap(pressed?pressedBitmap:normalBitmap,bitmapBounds,bounds,paint);
		else
		canvas.drawBitmap(normalBitmap,bitmapBounds,bounds,paint);
		}
	}
	
	/**
	 * Shoulder button whose bit is added once per poll by consumeMask, either while held or
	 * latched on and off by taps.
	 */
	class ToggleButton extends Button
	{
		private EmuVirtualPad pad=EmuVirtualPad.this;
		private boolean pressedNow=false;			//True if pressed in current frame
		private int latchedMask=0;
		/**
		 * Touch state of the previous poll in latch mode; a press that was already held does not
		 * toggle again.
		 */
		private boolean wasPressed=false;

		public ToggleButton(Context ctx,int normalResId,int pressedResId,int normalMask,int pressedMask)
		{
			// pressedMask is forced to 0, so in invert mode this button reports no bit.
			super(ctx,normalResId,pressedResId,normalMask,0);
		}

		public final void loadResources(Context ctx)
		{
		super.loadResources(ctx);

		wasPressed=false;
		pressedNow=false;
		latchedMask=0;
		}
		
		/**
		 * Only records a hit; the mask is decided later in consumeMask, so several fingers on the
		 * button count once.
		 */
		public final boolean checkTouch(int x,int y)
		{
		if (bounds==null)
		return false;
		
		boolean hit=bounds.contains(x,y);
		
		if (!hit)
		{
			return hit;
		}
		else
		{
			pressedNow=true;
		}
		
		return hit;
		}
		
		public final int consumeMask()
		{
			int mask=0;
			// Toggles only on a rising edge. Example: touched in polls T,T,F,T gives on, on, on,
			// off.
			if (pad.latchMode)
			{
				if (pressedNow)
				if (!wasPressed)
				{
					if (latchedMask==0)
						latchedMask=pad.invertMode?pressedMask:normalMask;
					else
						latchedMask=0;
				}

				wasPressed=pressedNow;
				mask=latchedMask;
			}
			else
			{
				if (invertMode)
				{
					if (pressedNow)
					mask=pressedMask;
					else
					mask=0;
				}
				else
				{
					if (pressedNow)
					mask=normalMask;
					else
					mask=0;
				}
			}

			// Cleared each poll, so the next poll reports a release unless checkTouch hits again.
			pressedNow=false;
			return mask;
		}

		/**
		 * Moving the button also drops any latched state, so a relayout releases a latched
		 * shoulder.
		 */
		public void updateBounds(Rect rect)
		{
		super.updateBounds(rect);
		
		wasPressed=false;
		pressedNow=false;
		latchedMask=0;
		}
		
	}	
	
	/**
	 * Button that sends a handler message on touch-down instead of setting a bit in the polled
	 * mask.
	 */
	class FuncButton extends Button
	{
		private EmuVirtualPad pad=EmuVirtualPad.this;
		private int action=0;
		
		public FuncButton(Context ctx,int normalResId,int pressedResId,int action)
		{
			super(ctx,normalResId,pressedResId,0,0);
			this.action=action;
		}

		public final boolean handleTouch(int action,int x,int y)
		{
		if (bounds==null)
		return false;
		if (!bounds.contains(x,y))
		return false;
		// Only the pointer that is going down fires. processTouches passes ACTION_MOVE for the
		// other pointers of a POINTER_DOWN, so an existing finger sliding on does nothing.
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			pad.handler.sendEmptyMessage(this.action);
			pad.vibrate(vibrateDuration);
			return true;
		}
		return false;
		}

		/**
		 * Visibility comes from this button's own layout switch rather than customLayout or pad
		 * visibility; unknown action codes keep the current bounds.
		 */
		@Override public void updateBounds(Rect rect)
		{
		switch (action)
		{
		case 101:
			if (pad.layout.isQuickSaveVisible())
			setBounds(rect);
			else
			setBounds(pad.emptyRect);
			break;
			
		case 102:
			if (pad.layout.isQuickLoadVisible())
			setBounds(rect);
			else
			setBounds(pad.emptyRect);
			break;

		case 103:
			if (pad.layout.isFastForwardVisible())
			setBounds(rect);
			else
			setBounds(pad.emptyRect);
			break;
		}
		}
	}
	
	class FastForwardButton extends FuncButton
	{
		private EmuVirtualPad pad=EmuVirtualPad.this;

		public FastForwardButton(Context ctx,int normalResId,int pressedResId,int action)
		{
			// The passed arguments are not used; the resources and code 103 are fixed here.
			super(ctx,R.drawable.ff_button,R.drawable.ff_button2,103);
		}

		@Override public final void draw(GL10 gl)
		{
			if (bounds==null)
				return;
			
			if (bounds.isEmpty())
				return;
			
			// Picks the second texture whenever scale is not exactly 1.0, ignoring animation and
			// the button mask.
			int tex=(pad.scale==1.0f)?normalTexture:pressedTexture;
			if (tex==0)
				return;
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D,tex);
			((GL11Ext)gl).glDrawTexiOES
			(	bounds.left,
				pad.container.getHeight()-bounds.top-bounds.height(),0,
				bounds.width(),bounds.height()
			);
		}
	}
		
	/**
	 * Direction pad split into a 3×3 grid of touch cells; the four edge cells also define the
	 * halves drawn pressed.
	 */
	class Dpad extends Button
	{
		/**
		 * Row-major cell bits. The edge cells are 64 (top), 32 (left), 16 (right) and 128
		 * (bottom); each corner ORs its two edges, so 96=64|32, and the centre is 0.
		 */
		private final int[] cellMasks=		{	96,		64,		80,
												32,		0,		16,
												160,	128,	144
											};
		/**
		 * Used when dpadDiagonalsSize is -10000: corners give 0, so only four directions can be
		 * pressed.
		 */
		private final int[] simpleMasks=	{	0,		64,		0,
												32,		0,		16,
												0,		128,	0
											};
		private final int[] pressedCellMasks=	{0,0,0,0,0,0,0,0,0};
		private final int[] pressedSimpleMasks=	{0,0,0,0,0,0,0,0,0};
		private Rect[] quadrantRects=null;
		private Rect[] cellRects=null;
		private Rect[] imageQuadrants=null;

		public Dpad(Context ctx)
		{
			super(ctx,R.drawable.dpad,R.drawable.dpad2,0,0);
		}

		public final int hitTest(int x,int y)
		{
		if (bounds==null)
		return 0;
		if (bounds.isEmpty())
		return 0;
		// The first cell that contains the point wins. After corner cells shrink, the freed strip
		// lies in no cell. Example: width 300, default shrink 20 px, so (90,90) hits nothing and
		// polling moves on to other buttons.
		for (int i=0;i<cellRects.length;i++)
		{
			if (cellRects[i].contains(x,y))
			if (dpadDiagonalsSize==-10000)
			{
				//Simple dpad.
				if (invertMode)
				return pressedSimpleMasks[i];
				else
				return simpleMasks[i];
			}
			else if (invertMode)
			return pressedCellMasks[i];
			else
			return cellMasks[i];
			}
		
		return 0;
		}
		
		@Override
		public void loadTextures(GL10 gl)
		{
		super.loadTextures(gl);
	
		if (imageQuadrants==null)
		imageQuadrants=new Rect[4];

		//Make sure this exists, otherwise this means we somehow
		//failed to load the dpad image and all other coordinates
		//are invalid.
		if (imageBounds==null)
		{
			for (int i=0;i<imageQuadrants.length;i++)
			imageQuadrants[i]=emptyRect;
			return;
		}
		if (imageBounds.isEmpty())
		{
			for (int i=0;i<imageQuadrants.length;i++)
			imageQuadrants[i]=emptyRect;
			return;
		}

		int w,h;
		Rect r;
		r=imageBounds;
		// Thirds of the scaled texture size. Example: 256 gives w = 85, and these source
		// rectangles match quadrantRects on screen.
		w=r.width()/3;
		h=r.height()/3;
		
		imageQuadrants[0]=new Rect(r.left,r.top+h,r.left+w,r.bottom-h);
		imageQuadrants[1]=new Rect(r.right-w,r.top+h,r.right,r.bottom-h);
		imageQuadrants[2]=new Rect(r.left+w,r.top,r.right-w,r.top+h);
		imageQuadrants[3]=new Rect(r.left+w,r.bottom-h,r.right-w,r.bottom);
		
		}
		
		/**
		 * Also called from the base constructor before this class's fields are set, so applyLayout
		 * must call it again before hitTest or draw.
		 */
		public void updateBounds(Rect rect)
		{
		super.updateBounds(rect);
		
		if (cellRects==null)
		cellRects=new Rect[9];
		if (quadrantRects==null)
		quadrantRects=new Rect[4];

		if (bounds==null)
		{
			for (int i=0;i<cellRects.length;i++)
			cellRects[i]=emptyRect;
		}
		else if (bounds.isEmpty())
		{
			for (int i=0;i<cellRects.length;i++)
			cellRects[i]=emptyRect;
		}
		else
		{
			int w,h;
			Rect r;
			r=bounds;
			// Integer thirds. Example: width 301 gives w = 100, so cells cover only 300 px and the
			// rightmost pixel hits nothing.
			w=r.width()/3;
			h=r.height()/3;
			
			int k=0;
			
			for (int i=0;i<3;i++)
			for (int j=0;j<3;j++)
			{
			cellRects[k]=new Rect(r.left+w*j,r.top+h*i,r.left+w*(j+1),r.top+h*(i+1));
			k++;
			}
			
			//Shrink the corner cells by the diagonal size setting.
			switch (dpadDiagonalsSize)
			{
			// Full-size corners; the simple mask table makes them inactive.
			case -10000:
				break;
				
			case -1:
				w/=3;
				h/=3;
				break;
				
			case 1:
				w=0;
				h=0;
				break;
				
			// Default shrink: with w = 100, corners lose 20 px. Case -1 removes 33 px and case 1
			// keeps full corners.
			case 0:
			default:
				w/=5;
				h/=5;
			}
			
			// Each corner gives up its inner edges, toward the centre, so the adjacent edge cells
			// are easier to hit.
			cellRects[0].right-=w;
			cellRects[0].bottom-=h;
			
			cellRects[2].left+=w;
			cellRects[2].bottom-=h;

			cellRects[6].right-=w;
			cellRects[6].top+=h;

			cellRects[8].left+=w;
			cellRects[8].top+=h;
		}
		
		//Also init the quadrants.
		if (bounds==null)
		{
			for (int i=0;i<quadrantRects.length;i++)
			quadrantRects[i]=emptyRect;
		}
		else if (bounds.isEmpty())
		{
			for (int i=0;i<quadrantRects.length;i++)
			quadrantRects[i]=emptyRect;
		}
		else
		{
			int w,h;
			Rect r;
			r=bounds;
			w=r.width()/3;
			h=r.height()/3;
			
			// Left, right, top and bottom edge cells, in the same order as imageQuadrants, so the
			// same index draws matching parts.
			quadrantRects[0]=new Rect(r.left,r.top+h,r.left+w,r.bottom-h);
			quadrantRects[1]=new Rect(r.right-w,r.top+h,r.right,r.bottom-h);
			quadrantRects[2]=new Rect(r.left+w,r.top,r.right-w,r.top+h);
			quadrantRects[3]=new Rect(r.left+w,r.bottom-h,r.right-w,r.bottom);

		}
		}
		
		private void drawQuadrant(GL10 gl,int tex,Rect uv,Rect pos)
		{
		if (tex==0)
		return;

		gl.glBindTexture(GL10.GL_TEXTURE_2D,tex);
		
		// Same vertical flip as uploadTexture, limited to one part of the image. It changes the
		// texture's stored crop, which the non-animated branch later resets.
		int crop[]={uv.left,uv.bottom,uv.width(),-uv.height()};

		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D,GL11Ext.GL_TEXTURE_CROP_RECT_OES,crop,0);
		
		GLES11Ext.glDrawTexiOES
		(	pos.left,
			container.getHeight()-pos.top-pos.height(),0,
			pos.width(),pos.height()
		);
		}
		
		@Override
		public final void draw(GL10 gl)
		{
		//No bounds, nothing to draw.
		if (imageBounds==null)
		return;
		if (imageBounds.isEmpty())
		return;
		if (bounds==null)
		return;
		if (bounds.isEmpty())
		return;

		if (animationEnabled)
		{
		if (normalTexture==0)
		return;
		if (pressedTexture==0)
		return;
		
		int tex;
		
		// Each edge is drawn pressed while its bit (32 left, 16 right, 64 top, 128 bottom) is
		// held. In invert mode the mask is 0, so all edges draw normal.
		tex=((buttonState&(invertMode?0:32))==0)?normalTexture:pressedTexture;
		drawQuadrant(gl,tex,imageQuadrants[0],quadrantRects[0]);

		tex=((buttonState&(invertMode?0:16))==0)?normalTexture:pressedTexture;
		drawQuadrant(gl,tex,imageQuadrants[1],quadrantRects[1]);

		tex=((buttonState&(invertMode?0:64))==0)?normalTexture:pressedTexture;
		drawQuadrant(gl,tex,imageQuadrants[2],quadrantRects[2]);
		
		tex=((buttonState&(invertMode?0:128))==0)?normalTexture:pressedTexture;
		drawQuadrant(gl,tex,imageQuadrants[3],quadrantRects[3]);
		}
		else
		{
		int tex=normalTexture;
		if (tex==0)
		return;

		gl.glBindTexture(GL10.GL_TEXTURE_2D,tex);
		
		// Restores the full-image crop, because drawQuadrant may have left a part crop on this
		// texture from an animated frame.
		int crop[]={imageBounds.left,imageBounds.bottom,imageBounds.width(),-imageBounds.height()};

		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D,GL11Ext.GL_TEXTURE_CROP_RECT_OES,crop,0);

		GLES11Ext.glDrawTexiOES
		(	bounds.left,
			container.getHeight()-bounds.top-bounds.height(),0,
			bounds.width(),bounds.height()
		);
		}

		}
		
	}
	
}
