package engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;

/**
 * Static drawing helper for the engine: primitive shapes, bitmaps with transforms and color filters,
 * text rendering (system font or external font), clipping and color state.
 *
 * Transition effects (alpha, translate, scale) are driven by static parameters set through applyTransform.
 */
public final class Painter {

	public static Rect2 clipBounds = new Rect2(0,0,0,0);
	public static Rect2 defaultClip = new Rect2();
	public static Rect2 spareRect = new Rect2(0,0,0,0);
	public static Rect2 scratchRect = new Rect2(0,0,0,0);
	
	/**
	 * Stack of clip rectangles 
	 */
	public static ObjectList clipStack = new ObjectList();
	
	public static int[] rgbValues = new int[3];
	public static short[] rgbShortValues = new short[3];
	public static int color = 0;
	public static int prevColor = 0;
	public static int alpha = 255;
	public static int prevAlpha = 255;

	public static Paint fillPaint = new Paint();
	public static Paint bitmapPaint = new Paint();
	
	public static byte flag = 1;
	
	// Draw counters
	// [0] - drawBitmap / no rotation
	// [1] - rotate 270 (-90)
	// [2] - rotate 180
	// [3] - rotate 90
	// [4] - flip horizontal
	// [5] - flip vertical
	// [7] - drawPoint
	public static int[] drawCounts = new int[8];
	public static String[] labelKeys = {"0:", "9:", "18:","27:","mx:", "my:", "wh:", "p:"};
	
	public static int offsetX = 0;
	public static int offsetY = 0;
	
	public static int[] tmpRgb = new int[3];
	
	/**
	 * Color matrix filter is applied to bitmaps only when this equals 1
	 */
	public static int filterMode = 1;
	/**
	 * Negated into the last entry of colorMatrix; -1 disables the filter
	 */
	public static int filterAmount = -1;
	public static float[] colorMatrix = null;
	public static float[] identityMatrix = 
	{
		//  R  G  B  A   P
		1,0,  0,  0,  0,   // red
		0,1,  0,  0,  0,   // green
		0,0,  1,  0,  0,   // blue
		0,0,  0,  1,  0   // alpha
	};

	/**
	 * Value from range <0, 255>
	 */
	public static int alphaOverride = -1;
	public static int translateX = -1;
	public static int translateY = -1;
	/**
	 * Scale factor, -1 when disabled
	 */
	public static float scale = -1;
	/**
	 * When not -1, bitmaps are tinted red
	 */
	public static float redTint = -1;

	public static float[][] scaleTransformations = null;
	
	public static int[] indentTable = {10,7,7,6,6};
	
	public static byte rotateMode = 0; // 1 - drawBitmapRotated ignores the requested rotation

	/**
	 * Matrix instance cached for optimization
	 */
	public static Matrix matrix = new Matrix();

	public static byte textSize = 18;
	public static byte spareFontByte = 0;
	public static byte charWidth = 0;
	public static byte markWidth = 0;
	public static byte lineSpacing = 0;
	public static byte textHeight = 0;
	public static byte textAscent = 0;
	public static byte halfLine = 0;  
	
	public static String measureChar = "常";
	public static String measureStr = "M";
	public static float[] widthBuf = new float[1];
	static char[] charBuf = new char[1];
	
	public static Rect textBounds = new Rect();
	
	static StringBuffer buffer = new StringBuffer();
	
	public static int unusedCount = 0;
	
	public static byte useExternalFont = 0;
	
	public static byte spareByte = 0;
	public static TextRenderer externalFont = null;

	/**
	 * Return width of text
	 * @param str
	 * @return
	 */
	public static int measureText(String str) {
		if(useExternalFont == 1) {
			return externalFont.stringWidth(str);
		}
		else {
			float[] temp = widthBuf;
			
			int res = 0;
			for(int i = 0; i < str.length(); i++) {
				fillPaint.getTextWidths(str, i, i+1, temp);
				// Each char is measured separately and rounded up, then cast to byte. The sum can
				// exceed the width of the whole string drawn at once, and a single char wider than
				// 127 wraps to a negative value. useExternalFont 1 requires externalFont to be
				// set.
				res += (byte) Math.ceil(temp[0]);
			}
			return res;
		}
	}
	
	public static void clearDrawCounts() {
		for(int i = 0; i < 8; i++) {
			drawCounts[i] = 0;	
		}
	}
	
	public static void setColor(int color) {
		// Only an exact 0 is remapped to opaque black. Any other value goes to the paint as ARGB,
		// so a color without an alpha byte draws fully transparent. The alpha field is not changed
		// here, although prevAlpha is still saved.
		if(color == 0) {
			color = 0xff000000;
		}
		prevAlpha = alpha;
		prevColor = Painter.color;
		Painter.color = color;
		fillPaint.setColor(color);
	}
	
	/**
	 * Specify offsets of subsequent drawings
	 * @param x
	 * @param y
	 */
	public static void setOffset(int x,int y) {
		offsetX = x;
		offsetY = y;
	}
	
	public static void resetOffset() {
		offsetX = 0;
		offsetY = 0;
	}
	
	/**
	 * Apply provided transition settings for graphics
	 * @param type 0 - alpha, 1 - translate X, 2 - translate Y, 3..4 - scale
	 * @param step index into the step table of the type
	 * @param mode 1 - take steps from the end of the table
	 */
	public static void applyTransform(int type, int step, int mode) {
		// The tables are built once, on the first call, from defaultClip as it is at that moment.
		// Later setClipBounds calls do not rebuild them, so calling this before setClipBounds
		// leaves the translate tables (types 1 and 2) at all zeros for good. type must be 0..4;
		// other values index past the table.
		if(scaleTransformations == null) {
			scaleTransformations = 
				new float[][]{
					{0.0f, 100.0f, 110.0f, 130.0f, 145.0f, 185.0f, 215f, 225f, 235f, 255f},
					{0, defaultClip.width/6f, defaultClip.width/4f, defaultClip.width/2f, defaultClip.width/2f + defaultClip.width/6f, defaultClip.width/2f +defaultClip.width/4f, defaultClip.width },
					{0, defaultClip.height/6f, defaultClip.height/4f, defaultClip.height/2f, defaultClip.height/2f +defaultClip.height/6f, defaultClip.height/2f +defaultClip.height/4f,defaultClip.height },
					{0.1f, 0.5f, 0.7f, 0.8f, 0.9f, 1.0f},
					{7.0f, 5.0f, 4.0f, 3.0f, 2.0f, 1.0f}
				};
		}
		
		// Steps past the end stick at the last entry, and negative steps count as 0. A caller can
		// therefore keep increasing step and the effect holds at its final value.
		if(step >= scaleTransformations[type].length) {
			step = scaleTransformations[type].length-1;
		}
		
		int normStep = (step >=0) ? step : 0;
		
		float scale = scaleTransformations[type][normStep];
		// The entry mirrored from the other end of the table. For example, type 0 with step 2
		// gives scale 110 and visibility table[10-2-1] = 225, so mode 1 runs the alpha table
		// backwards.
		float visibility = scaleTransformations[type][scaleTransformations[type].length - normStep - 1];

		switch(type) {
			case 0:
				alphaOverride = (mode ==1) ? (int) visibility : (int) scale;
				break;
			case 1:
				translateX = (mode ==1) ? (int) visibility : (int) scale;
				break;
			case 2:
				translateY = (mode ==1) ? (int) visibility : (int) scale;
				break;
			case 3:
				// scale
				Painter.scale = (mode ==1) ? scale : visibility;
				break;
			case 4:
				// scale				
				Painter.scale = (mode ==1) ? scale : visibility;
				break;
		}
	}
	
	/**
	 * Disable transition setting of given type
	 * @param type 0..4, as in applyTransform
	 */
	public static void resetScale(int type) {
		switch(type) {
			case 0:
				alphaOverride = -1;
				break;
			case 1:
				translateX = -1;
				break;
			case 2:
				translateY = -1;
				break;
			case 3:
				scale = -1;
				break;
			case 4:
				scale = -1;
				break;
		}
	}
	
	public static void fillRgb(CanvasHolder sprite, int r, int g, int b) {
		setRgbColor(r, g, b,255);
	}	
	
	/**
	 * Calculate RGB values increased or decreased proportionally to actual value, 255 - normal value,
	 * above 255 brightens, below darkens
	 * @param r
	 * @param g
	 * @param b
	 * @param factor
	 * @param output
	 */
	private static void adjustColorChannels(int r, int g, int b, int factor, /* out */ int[] output) {
		// Integer step per unit of factor, larger for channels already close to 255. For r=200 the
		// step is 255/55 = 4; for r=100 it is 255/155 = 1. A channel at 255 takes step 1, which
		// also avoids dividing by zero.
		int valStepRed = (r < 255) ? (255/((255-r))) : 1;
		int valStepGreen = (g < 255) ? (255/((255-g))) : 1;
		int valStepBlue = (b < 255) ? (255/((255-b))) : 1;
	
		// factor 255 leaves the color unchanged. With r=100 and factor 295, r becomes 100 + 1*40 =
		// 140. With r=200 and factor 335, r becomes 200 + 4*80 = 520, which is then clamped to
		// 255.
		if(factor > 255) {
			int tmpF = factor - 255;			

			// Increase
			if(r < 255) { r += valStepRed*tmpF; }
			if(g < 255) { g += valStepGreen*tmpF; }
			if(b < 255) { b += valStepBlue*tmpF; }
		}
		else {
			int tmpF = 255 - factor; 			
			
			// Decrease
			if(r > 0) { r -= valStepRed*tmpF; }
			if(g > 0) { g -= valStepGreen*tmpF; }
			if(b > 0) { b -= valStepBlue*tmpF; }
		}
		
		if(r < 0) { r = 0; }
		if(g < 0) { g = 0; }
		if(b < 0) { b = 0; }
		
		if(g > 255) { g = 255; }
		if(b > 255) { b = 255; }
		if(r > 255) { r = 255; }

		output[0] = r;
		output[1] = g;
		output[2] = b;
	}	
	
	/**
	 * Pushes a new clip that is the requested rect, moved by the offsets, cut to the canvas and to
	 * the current clipBounds. Nested clips can therefore only shrink. Each call must be matched by
	 * one restoreClip call. For example, with clipBounds 0,0,100,100, clipping to 80,80,50,50
	 * gives 80,80,20,20.
	 */
	private static void clipToRectPrivate(CanvasHolder sprite,int x, int y, int w,int h) {
		x += offsetX;
		y += offsetY;
		
		int canvasWidth = sprite.canvas.getWidth();
		int canvasHeight = sprite.canvas.getHeight();
		
		int right = x + w;
		int bottom = y + h;
		
		// Perform simple clipping to prevent rendering outside canvas
		if(x < 0) { x = 0; }
		if(x > canvasWidth) { x = canvasWidth; }

		if(y < 0) { y = 0; }
		if(y > canvasHeight) { y = canvasHeight; }		
		
		if(right < 0) { right = 0; }
		if(right > canvasWidth) { right = canvasWidth; }
		
		if(bottom < 0) { bottom = 0; }
		if(bottom > canvasHeight) { bottom = canvasHeight; }
		
		// Manual intersection with the current clip, needed because REPLACE below discards
		// whatever clip the canvas had. A left edge past the current right edge yields width 0,
		// never a negative one.
		if(x < clipBounds.left) { x = clipBounds.left; }
		if(y < clipBounds.top) { y = clipBounds.top; }
		
		int csTmp_1 = (right < clipBounds.right) ? right : clipBounds.right;
		int csTmp_2 = (bottom < clipBounds.bottom) ? bottom : clipBounds.bottom;

		int pom_1 = (csTmp_1 - x);
		int pom_2 = (csTmp_2 - y);
		pom_1 = (pom_1 < 0) ? 0 : pom_1;
		pom_2 = (pom_2 < 0) ? 0 : pom_2;
		
		clipBounds.set(x, y, pom_1, pom_2);
		
		sprite.canvas.clipRect(x, y, x + pom_1, y+ pom_2, Region.Op.REPLACE);			

		// The top of clipStack always equals clipBounds; popClip relies on this to go back one
		// level.
		clipStack.add(new Rect2(x, y, pom_1, pom_2));
	}
	
	/**
	 * Sets the base clip that popClip returns to. It neither pushes onto clipStack nor touches the
	 * canvas clip.
	 */
	public static void setClipBounds(int x, int y, int w, int h) {
		clipBounds.left = defaultClip.left = x;
		clipBounds.top = defaultClip.top = y;
		clipBounds.width = defaultClip.width = w;
		clipBounds.height = defaultClip.height = h;
		
		clipBounds.right = defaultClip.right = x + w;
		clipBounds.bottom = defaultClip.bottom  = y + h;
	}

	public static int getLineSpacing() {
		return (useExternalFont == 1) ? externalFont.getHeight() : lineSpacing;
	}

	public static int getCharWidth() {
		return (useExternalFont == 1) ? ((int) externalFont.charWidth('\u6211')) : (int) charWidth;
	}
	
	/**
	 * Initializes cache of font rasters.
	 */
	public static void initFontCache() {
		TextRenderer.cache = new TextRenderer[4];
	}
	
	public static void initFont(int type) {
		fillPaint.setTypeface(Typeface.DEFAULT);
		fillPaint.setAntiAlias(true);
		
		// Set height of characters
		if(type == 0) {
			fillPaint.setTextSize(textSize);
		} else {
			if (type == 1) { 
				fillPaint.setTextSize(18);
			} 
			else if(type == 2) {
				fillPaint.setTextSize(16);
			}
			else if (type == 3) {
				fillPaint.setTextSize(12);
			}
		}
		
		float[] temp = widthBuf;		
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.getTextWidths(measureChar, temp);
		
		charWidth = (byte) Math.ceil(temp[0]);
		
		Paint.FontMetrics metrics = fillPaint.getFontMetrics();
		// lineSpacing is the rounded ascent plus descent. ceil on the negative ascent rounds
		// toward zero, so ascent -13.9 and descent 3.6 give 13 + 4 = 17. All metrics are stored as
		// bytes, so values over 127 wrap.
		byte i = (byte) (Math.abs(Math.ceil(metrics.ascent)) + Math.abs(Math.ceil(metrics.descent)));
		// The font's full top-to-bottom extent minus lineSpacing, plus one: the extra room beyond
		// ascent and descent.
		textHeight = (byte) ((byte) Math.abs(Math.ceil(metrics.bottom - metrics.top)) - i + 1);
		textAscent = (byte) Math.abs(Math.ceil(metrics.ascent));
		lineSpacing = i;
		halfLine = (byte) (lineSpacing/2);
		
		fillPaint.getTextWidths(measureStr, temp);
	
		markWidth = (byte) Math.ceil(temp[0]);
	}

	public static void initDefaultFont(CanvasHolder sprite) {
		initFont(0);
	}
	
	public static void resetState() {
	}
	
	public static int getMarkWidth() {
		return (useExternalFont == 1) ? ((int) externalFont.charWidth('M')) : (int) markWidth;
	}

	public static void resetColor(CanvasHolder sprite) {
		setColor(0);
		
		// Update alpha value
		alpha = 255;
		prevAlpha = 255;
	}
	
	/**
	 * Draw point with color set by setRgbColor or setColor
	 * @param x
	 * @param y
	 */
	public static void drawPoint(CanvasHolder sprite, int x, int y) {
		drawCounts[7]++;
		
		fillPaint.setStyle(Paint.Style.STROKE);
		x += offsetX; y += offsetY;
		
		// Prepare to apply filter settings
		int tmpAlpha = fillPaint.getAlpha();		
		
		// Update matrix
		matrix.reset();
		
		// Check if need to scale
		if(scale != -1) {
			matrix.postScale(scale, scale, x, y);
			sprite.canvas.setMatrix(matrix);
		}

		if(translateX !=-1) {
			matrix.postTranslate(translateX, 0);
			sprite.canvas.setMatrix(matrix);					
		}
		else {
			if(translateY != -1) {
				matrix.postTranslate(0, translateY);
				sprite.canvas.setMatrix(matrix);					
			}
		}
		
		if(alphaOverride != -1)
		{				
			fillPaint.setAlpha(alphaOverride);
		}
		
		sprite.canvas.drawPoint(x, y,fillPaint);
		
		// Restore alpha value to default
		fillPaint.setAlpha(tmpAlpha);		
		// setMatrix replaces the canvas matrix outright, and null resets it to identity. Any
		// matrix a caller had set on this canvas is lost after every draw.
		sprite.canvas.setMatrix(null);		
	}
	
	public static void fillRectStyled(CanvasHolder sprite, int x,int y, int w, int h) {
		// Nothing to draw for empty size
		if(w == 0 || h == 0) { return; }
		
		int tmpAlpha = fillPaint.getAlpha();		
		
		fillPaint.setStyle(Paint.Style.FILL);

		x += offsetX; y += offsetY;
		
		// Update matrix
		matrix.reset();
		
		// Check if need to scale
		if(scale != -1) {
			matrix.postScale(scale, scale, (int) x + w/2 , y + h/2);
			sprite.canvas.setMatrix(matrix);
		}
		
		if(translateX !=-1) {
			matrix.postTranslate(translateX, 0);
			sprite.canvas.setMatrix(matrix);					
		}
		else {
			if(translateY != -1) {
				matrix.postTranslate(0, translateY);
				sprite.canvas.setMatrix(matrix);					
			}
		}		
				
		if(alphaOverride != -1)
		{				
			fillPaint.setAlpha(alphaOverride);
		}
		
		sprite.canvas.drawRect(x, y, x + w, y+h, fillPaint);				
		
		// Restore alpha value to default
		fillPaint.setAlpha(tmpAlpha);		
		sprite.canvas.setMatrix(null);		
		
		fillPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Fill given rect with current color, without offsets and transitions
	 * @param sprite
	 * @param rect
	 */
	public static void fillRect(CanvasHolder sprite, Rect2 rect) {
		fillPaint.setStyle(Paint.Style.FILL);
		sprite.canvas.drawRect(rect.left, rect.top, rect.left + rect.width, rect.top + rect.height, fillPaint);
		fillPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Fill current clip area with current color
	 * @param sprite
	 */
	public static void fillClipBounds(CanvasHolder sprite) {
		fillRectStyled(sprite, clipBounds.left, clipBounds.top, clipBounds.width, clipBounds.height);
	}
	
	/**
	 * Draw rect of given dimension and with default color
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawRectOutline(CanvasHolder sprite,int x, int y, int w, int h) {
		fillPaint.setStyle(Paint.Style.STROKE);

		x += offsetX; y += offsetY;
		int tmpAlpha = fillPaint.getAlpha();		
		
		// Update matrix
		matrix.reset();		
		
		// Check if need to scale
		if(scale != -1) {
			matrix.postScale(scale, scale, w/2 + x, h/2 + y);
			sprite.canvas.setMatrix(matrix);
		}

		if(translateX !=-1) {
			matrix.postTranslate(translateX, 0);
			sprite.canvas.setMatrix(matrix);					
		}
		else {
			if(translateY != -1) {
				matrix.postTranslate(0, translateY);
				sprite.canvas.setMatrix(matrix);					
			}
		}

		if(alphaOverride != -1)
		{				
			fillPaint.setAlpha(alphaOverride);
		}		

		sprite.canvas.drawRect(x, y, x+w, y+h,fillPaint);
		
		// Restore alpha value to default
		fillPaint.setAlpha(tmpAlpha);		
		sprite.canvas.setMatrix(null);		
	}
	
	/**
	 * Draw rect outline from four lines, leaving the corner pixels out
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawRectLines(CanvasHolder sprite,int x, int y, int w, int h) {
		fillPaint.setStyle(Paint.Style.STROKE);

		x += offsetX; y += offsetY;
		int tmpAlpha = fillPaint.getAlpha();		
		
		// Update matrix
		matrix.reset();		
		
		// Check if need to scale
		if(scale != -1) {
			matrix.postScale(scale, scale, w/2 + x, h/2 + y);
			sprite.canvas.setMatrix(matrix);
		}

		if(translateX !=-1) {
			matrix.postTranslate(translateX, 0);
			sprite.canvas.setMatrix(matrix);					
		}
		else {
			if(translateY != -1) {
				matrix.postTranslate(0, translateY);
				sprite.canvas.setMatrix(matrix);					
			}
		}

		if(alphaOverride != -1)
		{				
			fillPaint.setAlpha(alphaOverride);
		}		

		// Each line stops one pixel short of the corners, so the corner pixels stay undrawn.
		sprite.canvas.drawLine(x + 1, y, x + w - 1, y, fillPaint);
		sprite.canvas.drawLine(x + 1, y + h, x + w - 1, y + h, fillPaint);
		sprite.canvas.drawLine(x, y + 1, x, y + h - 1, fillPaint);
		sprite.canvas.drawLine(x + w, y + 1, x + w, y + h - 1, fillPaint);
		
		// Restore alpha value to default
		fillPaint.setAlpha(tmpAlpha);		
		sprite.canvas.setMatrix(null);		
	}
	
	/**
	 * Fill the area between the target rect and the source rect with current color
	 * @param sprite
	 * @param trgX X coord of inner rect
	 * @param trgY Y coord of inner rect
	 * @param trgW Width of inner rect
	 * @param trgH Height of inner rect
	 * @param srcX X coord of outer rect
	 * @param srcY Y coord of outer rect
	 * @param srcW Width of outer rect
	 * @param srcH Height of outer rect
	 */
	public static void drawBorderPieces(CanvasHolder sprite, int trgX, int trgY, int trgW, int trgH, int srcX, int srcY, int srcW, int srcH) {
		// wDelta and hDelta are the right and bottom margins of the outer rect. For outer
		// 0,0,100,80 and inner 10,10,60,40 both are 30. Pieces of zero size are skipped by
		// fillRectStyled.
		int wDelta = srcX + srcW - (trgX + trgW);
		int hDelta = srcY + srcH - (trgY + trgH);

		// Corners
		fillRectStyled(sprite, srcX, srcY, trgX - srcX, trgY - srcY); // top-left
		fillRectStyled(sprite, srcX, trgY + trgH, trgX - srcX, hDelta); // bottom-left
		fillRectStyled(sprite, trgX + trgW, srcY, wDelta, trgY - srcY); // top-right
		fillRectStyled(sprite, trgX + trgW, trgY + trgH, wDelta, hDelta); // bottom-right	
		
		// Horizontal and vertical lines
		fillRectStyled(sprite, trgX, srcY, trgW, trgY - srcY); // 1st horizontal
		fillRectStyled(sprite, trgX, trgY + trgH, trgW, hDelta); // 2nd horizontal
		fillRectStyled(sprite, srcX, trgY, trgX - srcX, trgH); // 1st vertical
		fillRectStyled(sprite, trgX + trgW, trgY, wDelta, trgH); // 2nd vertical
	}	
	
	public static void setColorFromArray(CanvasHolder sprite,short[] color) {
		// Arrays of length 3 draw opaque, and any longer array supplies alpha from index 3. The
		// array needs at least three entries.
		if(color.length == 3) {
			setColorWithAlpha(color, 255);
		} else {
			setColorWithAlpha(color, color[3]);
		}
	}
	
	public static void setColorWithAlpha(short[] color,int arg) {
		prevColor = Painter.color;		
		
		// Set new color
		rgbValues[0] =  color[0];
		rgbValues[1] = color[1]; 
		rgbValues[2] = color[2];
		
		// Update old values
		prevAlpha = alpha;
		alpha = arg;		
		fillPaint.setColor(Color.argb(arg, color[0], color[1], color[2]));
		
		// Channels are packed without masking, so they must stay in 0..255. A larger value spills
		// into the neighboring channel.
		Painter.color = (alpha << 24) | (rgbValues[0] << 16) |  (rgbValues[1] << 8) |   (rgbValues[2] << 0);
	}
	
	/**
	 * Set RGB color to render in
	 * @param r
	 * @param g
	 * @param b
	 */
	public static void setRgbColor(int r, int g, int b,int alphaValue) {
		prevColor = color;		
		
		// Set new color
		rgbValues[0] = r;
		rgbValues[1] = g; 
		rgbValues[2] = b;
		
		// Update old values
		prevAlpha = alpha;
		alpha = alphaValue;		
		fillPaint.setColor(Color.argb(alphaValue, r, g, b));
		
		color = (alpha << 24) | (rgbValues[0] << 16) |  (rgbValues[1] << 8) |   (rgbValues[2] << 0);
	}

	
	public static void drawLineSegment(CanvasHolder sprite, int x,int y, int x2,int y2) {
		fillPaint.setStyle(Paint.Style.STROKE);
		
		int tmpAlpha = fillPaint.getAlpha();			
		
		x += offsetX; y += offsetY;
		x2 += offsetX; y2 += offsetY;
		
		// Update matrix
		matrix.reset();
		
		// Check if need to scale
		if(scale != -1) {
			matrix.postScale(scale, scale, (int) (x + x2)/2 , (y + y2)/2 );
			sprite.canvas.setMatrix(matrix);					
		}
		
		if(translateX !=-1) {
			matrix.postTranslate(translateX, 0);
			sprite.canvas.setMatrix(matrix);					
		}
		else {
			if(translateY != -1) {
				matrix.postTranslate(0, translateY);
				sprite.canvas.setMatrix(matrix);					
			}
		}		
		
		if(alphaOverride != -1) {				
			fillPaint.setAlpha(alphaOverride);
		}		

		sprite.canvas.drawLine(x, y, x2, y2, fillPaint);
		
		// Restore alpha value to default
		fillPaint.setAlpha(tmpAlpha);			
		sprite.canvas.setMatrix(null);
	}	
	
	/**
	 * Draw two pixel rectangle frame and fill its inside
	 * @param sprite
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param thickness unused
	 */
	public static void drawFrame(CanvasHolder sprite, int x, int y, int w, int h, int thickness) {
		x += 1;
		y += 1;
		w -= 2;
		h -= 2;
		
		fillPaint.setStyle(Paint.Style.STROKE);
		
		// The first pass draws the lines on the frame edge. The second pass steps one pixel
		// outward and pulls its ends in by one, leaving the outer corners empty.
		for(int i = 0; i <= 1; i++) {			
			drawLineSegment(sprite, x+i, y-i, x+w-i, y-i);
			drawLineSegment(sprite, x-i, y+i, x-i, y+h-i);
			
			drawLineSegment(sprite, x+i, y+h+i, x+w-i, y+h+i);
			drawLineSegment(sprite, x+w+i, y+i, x+w+i, y+h-i);
		}
		
		fillRectStyled(sprite, x, y, w, h);
	}	
	
	/**
	 * Fill rect and draw one pixel border around it
	 * @param sprite
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawOutlinedBox(CanvasHolder sprite, int x, int y, int w, int h) {
		fillRectStyled(sprite, x + 1, y + 1, w - 3, h - 2);
		drawLineSegment(sprite, x, y, x + w - 2, y);
		drawLineSegment(sprite, x, y + h - 1, x + w - 2, y + h - 1);
		drawLineSegment(sprite, x, y + 1, x, y + h - 2);
		drawLineSegment(sprite, x + w - 2, y + 1, x + w - 2, y + h - 2);
	}

	/**
	 * Fill rect with given rgb color and paint five horizontal stripes over it whose brightness
	 * first falls and then rises again.
	 * @param sprite
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawGradientRect(CanvasHolder sprite, int x, int y, int w, int h, int r, int g, int b) {
		fillRgb(sprite, r, g, b);
		fillRectStyled(sprite, x, y, w, h);
		
		int bottom = y + h;
		// When h is below 5 the stripe height is 0, fillRectStyled skips every stripe, and the
		// remainder block below paints the whole height.
		int valHeight = h / 5;
		int rising = 0;
		int[] rgb = tmpRgb;
		// The factors used per stripe are 335, 295, 255, 295, 335. rising is set during stripe 2,
		// before that stripe's change, so the middle stripe keeps the base color. The clamps keep
		// the factor in 255..510, so stripes are only ever brightened.
		int start = 335;
		
		for(int i = 0; i < 5; i++) {
			if(start > 255+255) { start = 255+255; }
			if(start < 255) {
				start = 255;
			}
			
			adjustColorChannels(r,  g,  b,  start,  rgb);
			fillRgb(sprite, rgb[0], rgb[1], rgb[2]);
			
			fillRectStyled(sprite, x, y, w, valHeight);
			y += valHeight;	
			
			if(i == 2) { rising = 1; }
			if(rising == 1) { start += 40; } else {
				start -= 40;
			}
		}
		
		// Cover the rest left by integer division
		if(y < bottom) {
			// After the loop start has reached 375, so the leftover rows are brighter than the
			// last stripe.
			adjustColorChannels(r,  g,  b,  start,  rgb);
			fillRgb(sprite, rgb[0], rgb[1], rgb[2]);
			fillRectStyled(sprite, x, y, w, bottom - y);
		}
	}
	
	
	/**
	 * Render five nested red outlines around rect, fading outwards
	 * @param sprite
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param offset
	 * @param rangeStart
	 * @param rangeEnd
	 * @param mode
	 */
	public static void drawGlowFrame(CanvasHolder sprite, int x, int y, int w, int h, int offset, int rangeStart, int rangeEnd, int mode) {
		int calcOffset = (offset % 10);
		
		calcOffset*=-1;
		calcOffset*=15;
		
		calcOffset+=250;

		for(int i = 0; i < 5; i++) {		
			// Alpha starts at 250 - 15 * (offset % 10) and drops 15 per ring, so offset 3 gives
			// 205, 190, 175, 160, 145. This call replaces the current color, so callers must set
			// their color again afterwards.
			setRgbColor(0xf8, 0x28, 0x28, calcOffset);
			
			// Each ring grows by one pixel on every side.
			drawRectLines(sprite, x-i, y-i, w+(i+i), h+(i+i));
			calcOffset-=15;
		}
	}
	
	/**
	 * Render box filled with given color, upper half brightened
	 * @param sprite
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public static void drawShadowedBox(CanvasHolder sprite, int x, int y, int w, int h, short[] color) {
		int lowerH = h/2;
		// Despite its name, lowerH is the height of the brightened top part. When h is 1, the
		// whole box is brightened and the second fill has height 0, so it is skipped.
		if(lowerH <= 0) { lowerH = h; }
		
		int factor = 400;
		// Factor 400 adds 145 steps, so a channel of 100 becomes 245 and one of 200 saturates at
		// 255.
		adjustColorChannels(color[0], color[1], color[2], factor, tmpRgb);
		fillRgb(sprite, tmpRgb[0], tmpRgb[1], tmpRgb[2]);
		fillRectStyled(sprite, x, y, w, lowerH); // brightened upper half
		
		setColorFromArray(sprite, color);
		fillRectStyled(sprite, x, y+lowerH, w, h-lowerH); // lower half in given color
	}

	/**
	 * Discards the top entry and reapplies the one beneath it. When one entry or none is left,
	 * clearing the stack falls back to defaultClip, so extra pops are harmless.
	 */
	private static void popClip(CanvasHolder sprite) {
		if(clipStack.size >= 2) {
			final Rect2 copy = (Rect2) clipStack.items[clipStack.size-2];
			clipStack.removeAt(clipStack.size-1);
			clipBounds.set(copy.left, copy.top, copy.width, copy.height);
			sprite.canvas.clipRect(copy.left, copy.top, copy.right, copy.bottom, Region.Op.REPLACE);
		} else {
			if(clipStack.size > 0) {
				clipStack.removeAt(0);
			}
			clipBounds.set(defaultClip.left, defaultClip.top, defaultClip.width, defaultClip.height);
			sprite.canvas.clipRect(defaultClip.left, defaultClip.top, defaultClip.right, defaultClip.bottom, Region.Op.REPLACE);
		}
	}
	
	public static void restoreClip(CanvasHolder sprite) {
		popClip(sprite);
	}	
	
	public static void restoreClipBase(CanvasHolder sprite) {
		popClip(sprite);
	}
	
	public static void restoreClipAlt(CanvasHolder sprite) {
		popClip(sprite);
	}	
	
	public static void clipToRect(CanvasHolder sprite, int x, int y, int w, int h) {
		clipToRectPrivate(sprite, x, y, w, h);
	}	
	
	public static void clipToRectBase(CanvasHolder sprite, int x, int y, int w, int h) {
		clipToRectPrivate(sprite, x, y, w, h);
	}
	
	public static void drawRoundedFrame(CanvasHolder sprite, int x,int y, int w, int h, int arcW) {
		x += offsetX; y += offsetY;
		x += 1;
		y += 1;
		w -= 2;
		h -= 2;
		
		fillPaint.setStyle(Paint.Style.STROKE);

		int tmpAlpha = fillPaint.getAlpha();					
	
		// Update matrix
		matrix.reset();

		// Check if need to scale
		if(scale != -1) {
			matrix.postScale(scale, scale, (int) w/2+x , h/2+y);
			sprite.canvas.setMatrix(matrix);					
		}
		
		if(translateX !=-1) {
			matrix.postTranslate(translateX, 0);
			sprite.canvas.setMatrix(matrix);					
		}
		else {
			if(translateY != -1) {
				matrix.postTranslate(0, translateY);
				sprite.canvas.setMatrix(matrix);					
			}
		}

		if(alphaOverride != -1)
		{				
			fillPaint.setAlpha(alphaOverride);
		}		
		
		for(int i = 0; i <= 1; i++) {
			sprite.canvas.drawLine(x + i, y-i, x + w-i, y-i,fillPaint); // upper
			sprite.canvas.drawLine(x - i, y + i, x-i, y + h-i, fillPaint);
			sprite.canvas.drawLine(x + i, y + h+i, x+w-i, y+h+i, fillPaint);
			sprite.canvas.drawLine(x+w+i, y+i, x+w+i, y+h-i,fillPaint);
		}
		
		// Restore alpha value to default
		fillPaint.setAlpha(tmpAlpha);		
		
		sprite.canvas.setMatrix(null);		
	}	
	
	/**
	 * Render bitmap rotated or flipped
	 * @param sprite
	 * @param drawable
	 * @param x
	 * @param y
	 * @param rotateType 1 - 90, 2 - 180, 3 - 270, 4 - flip horizontal, 5 - flip vertical
	 */
	public static void drawBitmapRotated(CanvasHolder sprite, BitmapWrapper drawable, int x, int y, int rotateType) {
		Bitmap bitmap = drawable.getBitmap();
		
		// With rotateMode 1 every call draws unrotated and counts in drawCounts[0]. The scale and
		// translate transitions are not applied on this path at all.
		rotateType = (rotateMode == 1) ? 0 : rotateType;
		
		x += offsetX; y += offsetY;
		Matrix matrix = Painter.matrix;
		matrix.reset();
		
		// Each case rotates or flips about the origin, then translates so that the bitmap's
		// top-left lands on (x,y). The drawCounts slots do not follow case order: 90 degrees
		// counts in [3] and 270 degrees in [1].
		switch(rotateType) {
			case 1:
				// Rotate by 90 degree
				drawCounts[3]++;
				matrix.postRotate(90f, 0f, 0f);				
				// Rotating a w by h bitmap 90 degrees about the origin places it at x from -h to
				// 0, so shifting by its height puts its left edge at x.
				matrix.postTranslate(x+bitmap.getHeight(), y);
				break;
			case 2:
				 // Rotate by 180 degree
				 drawCounts[2]++;
				 matrix.postRotate(180f, 0f, 0f);
				 matrix.postTranslate(x+bitmap.getWidth(), y+bitmap.getHeight());
				 break;
			case 3:
				// Rotate by 270 degree
				drawCounts[1]++;
				matrix.postRotate(-90f, 0f, 0f);
				matrix.postTranslate(x, y+bitmap.getWidth());
				break;
			case 4:
				// Flip horizontal
				matrix.postScale((float) -1, 1);
				matrix.postTranslate(x+bitmap.getWidth(), y);
				drawCounts[4]++;
				break;
			case 5:
				// Flip vertical
				matrix.postScale(1, (float) -1f);
				matrix.postTranslate(x, y+bitmap.getHeight());
				drawCounts[5]++;
				break;
			default:
			        // No rotation - default one
				drawCounts[0]++;
				matrix.postTranslate(x, y);
				break;			    
		}	
		
		// The tint filter is set before the alpha and filter branches. In the filter branch it is
		// replaced by the matrix filter for the second draw and then cleared.
		if(redTint != -1) {
			Painter.bitmapPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(100, 250, 0, 0), PorterDuff.Mode.SRC_ATOP));			
		}		
		
		// Check if need to apply fade in or fade out
		if(alphaOverride != -1) {
			int tmpA = bitmapPaint.getAlpha();
			bitmapPaint.setAlpha(alphaOverride);
			sprite.canvas.drawBitmap(bitmap, matrix, bitmapPaint);
			bitmapPaint.setAlpha(tmpA);
		}
		else {
			// The color filter runs only when no alpha transition is active, and it needs
			// colorMatrix to be non-null. With a 4x5 matrix like identityMatrix the last entry is
			// the alpha offset, so filterAmount 100 lowers every pixel's alpha by 100.
			if(filterAmount != -1 && filterMode == 1) {
				int diff = colorMatrix.length-1;
				
				colorMatrix[diff] = -filterAmount;
				
				ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(colorMatrix);			
				
				// The bitmap is drawn twice, plain first and then with the filter on top, so the
				// filtered pass blends over an unfiltered copy.
				sprite.canvas.drawBitmap(bitmap, matrix, bitmapPaint); // unfiltered pass
				
				bitmapPaint.setColorFilter(cmf);
				
				sprite.canvas.drawBitmap(bitmap, matrix, bitmapPaint);
				
				bitmapPaint.setColorFilter(null); // reset mode
			} else {
				sprite.canvas.drawBitmap(bitmap, matrix, bitmapPaint);
			}
		}
		
		if(redTint != -1) {
			Painter.bitmapPaint.setColorFilter(null);
		}		
		
		BitmapWrapper.init();
	}
	

	/**
	 * Render bitmap
	 * @param sprite
	 * @param drawable
	 * @param x
	 * @param y
	 * @param anchor
	 */
	public static void drawBitmap(CanvasHolder sprite, BitmapWrapper drawable, int x, int y, int anchor) {
		Bitmap bitmap = drawable.getBitmap();
		drawCounts[0]++;
			
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// Prepare to apply filter settings
		int tmpAlpha = bitmapPaint.getAlpha();
		
		// Correct rendering position
		x += offsetX; y += offsetY;		
		
		// Evaluate horizontal position (2 - right, 0x20 - horizontal center)
		if(0 != (anchor & 2)) {
			// The right bit wins over the horizontal-center bit, and bottom wins over vertical
			// center. For a 40 by 30 bitmap with anchor 0x30, the bitmap is drawn at x-20, y-15.
			x -= width;
		} else {
			if(0 != (anchor & 0x20)) {
				 x -= width / 2;
			}
		}			
		
		// Evaluate vertical position (4 - bottom, 0x10 - vertical center)
		if(0 != (anchor & 4)) {
			y -= height;
		} else {
			if(0 != (anchor & 0x10)) {
				y -= height / 2;				
			}
		}
		
		// Update matrix
		matrix.reset();
		
		// Check if need to scale
		if(Painter.scale != -1) {
			matrix.postScale(Painter.scale, Painter.scale, width/2 + x, height/2 + y);
			sprite.canvas.setMatrix(matrix);
		}
	
		// Only one translate axis applies per draw: when translateX is active, translateY is
		// ignored.
		if(translateX !=-1) {
			matrix.postTranslate(translateX, 0);
			sprite.canvas.setMatrix(matrix);					
		}
		else {
			if(translateY != -1) {
				matrix.postTranslate(0, translateY);
				sprite.canvas.setMatrix(matrix);					
			}
		}
		
		if(alphaOverride != -1) {				
			bitmapPaint.setAlpha(alphaOverride);
		} else {
			if(filterAmount != -1 && filterMode == 1 ) {
				int diff = colorMatrix.length - 1;
				
				colorMatrix[diff] = -filterAmount;

				ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(colorMatrix);
			
				sprite.canvas.drawBitmap(bitmap, x, y, bitmapPaint); // unfiltered pass
				
				// The filter stays on bitmapPaint for the final draw below. A tint set next
				// replaces it, because a paint holds only one color filter.
				bitmapPaint.setColorFilter(cmf);
			}
		}
		
		// Set color filter (tint)
		if(redTint != -1) {
			bitmapPaint.setColorFilter(new PorterDuffColorFilter(Color.argb(100, 250, 0, 0), PorterDuff.Mode.SRC_ATOP));			
		}
		
		sprite.canvas.drawBitmap(bitmap, x, y, bitmapPaint);
		
		// Check if filter need to be reset
		if(filterAmount != -1 && filterMode == 1) {			
			bitmapPaint.setColorFilter(null); // reset mode
		}
		
		if(redTint != -1) {
			bitmapPaint.setColorFilter(null);
		}
		
		// Restore alpha value to default
		bitmapPaint.setAlpha(tmpAlpha);
		
		sprite.canvas.setMatrix(null);		

		BitmapWrapper.init();
	}
	
	/**
	 * Get value to move next char horizontally
	 * @param normalCharHeight
	 * @return
	 */
	public static int getIndent(int normalCharHeight) {
		// normalCharHeight must be 0..4, the size of indentTable.
		return indentTable[normalCharHeight];
	}
	
	public static int[] drawWrappedText(CanvasHolder sprite, String text, int x, int y, int selX, int selY, int selWidth, int selHeight, int anchor) {
		return drawWrappedText(sprite, text, x, y, selX, selY, selWidth, selHeight, anchor, 0);
	}
	
	/**
	 * Render text char by char, wrapping it inside the selection rect
	 * @param sprite may be null to only measure
	 * @return position after the last rendered char
	 */
	public static int[] drawWrappedText(CanvasHolder sprite, String text, int x, int y, int selX, int selY, int selWidth, int selHeight, int anchor, int mode) {
	        int[] position =  GeneralUtils.obtainIntArray(2);
	        int lineSpacing = getLineSpacing();
	        int indent = getCharWidth() * 2;
	        int right = selX + selWidth;
	        int bottom = selY + selHeight;
	        int curX = x;
	        
	        for(int i = 0; i < text.length(); i++) {
	        	char ch = text.charAt(i);
	        	
	            // Newline and tab only move the pen. The bottom check happens only when a visible
	            // char is reached.
	            if (ch == TextFormat.newlineChar) {
	        	y += lineSpacing; curX = x;
	            } else if (ch == TextFormat.tabChar) {
	        	curX += indent;
	            } else {
	        	int nW = 0;
	        	
			if(useExternalFont == 1) {
				nW = externalFont.charWidth(ch);
			}
			else {
				float[] temp = widthBuf;
				charBuf[0] = ch;
				fillPaint.getTextWidths(charBuf, 0, 1, temp);
				// The byte cast matches measureText, so wrapping and measuring agree on each char
				// width.
				nW = (byte) Math.ceil(temp[0]); 
			}			
			            		        
			        // Wrap unless the char would not fit on an empty line either
			        if ((curX + nW > right) && (x + nW <= right)) {
				        // For example, with right 100, x 10, curX 95 and nW 12, 107 exceeds 100
				        // while 22 fits, so the char moves to a new line. A char wider than the
				        // whole line is drawn overflowing rather than wrapping forever.
				        y += lineSpacing;
				        curX = x;
			        } 
			        
			        // Stops before the first char whose line would cross the bottom. The returned
			        // position is where that char would have gone, which lets the caller continue
			        // from there.
			        if(y + lineSpacing > bottom) {
			        	position[0] = curX;
			        	position[1] = y;
			        	return position;
			        }
				    
				if(sprite != null) {
					if(useExternalFont == 1) {
						int drawX = curX + offsetX;
						int drawY = y + offsetY;
						externalFont.drawChar(sprite, ch, drawX, drawY, anchor);
					} else {
						int drawX = offsetX + curX;
						int drawY = offsetY + y;
						charBuf[0] = ch;
						
						fillPaint.setStyle(Paint.Style.FILL);
						
						Rect tmp = textBounds;
						
						// Evaluate horizontal position 
						if((anchor & 2) != 0) {
							fillPaint.getTextBounds(charBuf, 0, 1, tmp);
							drawX -= tmp.width();
						} else if((anchor & 0x20) != 0) {
							fillPaint.getTextBounds(charBuf, 0, 1, tmp);
							drawX -= tmp.width() / 2;
						}
						
						// Evaluate vertical position
						int y2;
						if((anchor & 4) != 0) {
							// The drawn y is the baseline. With no vertical bits it lies
							// textAscent below y, so y marks the top of the text.
							y2 = drawY - textHeight;
						} else if((anchor & 0x10) != 0) {
							y2 = textAscent / 2 - textHeight / 2 + drawY;
						} else {
							y2 = textAscent + drawY;
						}
						
						int tmpAlpha = fillPaint.getAlpha();
						
						// Update matrix
						matrix.reset();
						
						// Check if need to scale
						if(scale != -1) {
							fillPaint.getTextBounds(charBuf, 0, 1, tmp);
							matrix.postScale(scale, scale, tmp.width()/2 + drawX, tmp.height()/2 + y2);
							sprite.canvas.setMatrix(matrix);
						}
						
						if(translateX !=-1) {
							matrix.postTranslate(translateX, 0);
							sprite.canvas.setMatrix(matrix);					
						}
						else {
							if(translateY != -1) {
								matrix.postTranslate(0, translateY);
								sprite.canvas.setMatrix(matrix);					
							}
						}
						
						if(alphaOverride != -1) {
							fillPaint.setAlpha(alphaOverride);
						}
						
						sprite.canvas.drawText(charBuf, 0, 1, drawX, y2, fillPaint);
						
						// Restore alpha value to default
						fillPaint.setAlpha(tmpAlpha);
						
						sprite.canvas.setMatrix(null);
					}
				}
			        curX += nW; 
			}
		} 

		position[0] = curX;
		position[1] = y;
		return position;
	}
	
	public static void drawText(CanvasHolder sprite, String text, int x, int y, int anchor) {
		drawTextBounds(sprite, text, x, y, anchor, null);
	}	
	
	/**
	 * Render text at provided position using given color and style
	 * @param sprite
	 * @param text
	 * @param x
	 * @param y
	 * @param anchor
	 * @param bounds output rect in which text was rendered
	 */
	public static void drawTextBounds(CanvasHolder sprite, String text, int x, int y, int anchor, Rect2 bounds) {
		if(useExternalFont == 1) {
			x += offsetX; y += offsetY;
			externalFont.drawString(sprite, text, x, y, anchor, bounds);
		} else {
			// Use default Android's paint 
			x += offsetX; y += offsetY;
			
			fillPaint.setStyle(Paint.Style.FILL);
			
			Rect tmp = textBounds;
			
			// Evaluate horizontal position (2 - right, 0x20 - horizontal center)
			if((anchor & 2) != 0) {
				fillPaint.getTextBounds(text, 0, text.length(), tmp); 
				x -= (int)tmp.width();
			} else if(0 != (anchor & 0x20)) {
					fillPaint.getTextBounds(text, 0, text.length(), tmp); 
					x -= tmp.width() / 2;
			 }			
			
			// Evaluate vertical position (4 - bottom, 0x10 - vertical center)
			int y2 = y + textAscent;
			
			if(0 != (anchor & 4)) {
				y2 = y - textHeight;
			} else if(0 != (anchor & 0x10)) {
				y2 = textAscent / 2 - textHeight / 2 + y;
			}			

			int tmpAlpha = fillPaint.getAlpha();				
			
			// Update matrix
			matrix.reset();
			
			// Check if need to scale
			if(scale != -1) {
				fillPaint.getTextBounds(text, 0, text.length(), tmp); 
				matrix.postScale(scale, scale, tmp.width()/2 + x, tmp.height()/2 + y2 );
				sprite.canvas.setMatrix(matrix);					
			}
			
			if(translateX !=-1) {
				matrix.postTranslate(translateX, 0);
				sprite.canvas.setMatrix(matrix);					
			}
			else {
				if(translateY != -1) {
					matrix.postTranslate(0, translateY);
					sprite.canvas.setMatrix(matrix);					
				}
			}			
			
			if(alphaOverride != -1)
			{				
				fillPaint.setAlpha(alphaOverride);
			}
			
			sprite.canvas.drawText(text, x, y2, fillPaint);
			
			// Restore alpha value to default
			fillPaint.setAlpha(tmpAlpha);
			
			sprite.canvas.setMatrix(null);
			
			if(bounds != null) {
			// A horizontal anchor bit has already filled tmp with this text's bounds. Otherwise
			// tmp must be measured here before bounds can use its width.
			if( (anchor & 2) == 0 && (anchor & 0x20) == 0 ) {
				fillPaint.getTextBounds(text, 0, text.length(), tmp); 				
			}			
			
			bounds.set(x, y2 - (textAscent+textHeight), tmp.width(), textAscent+textHeight);				
			}			
		}
	}	
	
	public static void drawTextOutlined(CanvasHolder sprite, String text, int x, int y, int anchor, short[] color, short[] outlineColor) {
		// Set color for border
		setColorFromArray(sprite, outlineColor);
		
		// This compares references, not contents. When both arguments are the same array, only a
		// right and a down copy are drawn. Otherwise four diagonal copies form the outline.
		if(outlineColor == color) {
			drawText(sprite, text, x + 1, y, anchor);
			drawText(sprite, text, x, y + 1, anchor);
		}
		else {
			drawText(sprite, text, x - 1, y - 1,anchor);
			drawText(sprite, text, x - 1, y + 1,anchor);
			
			drawText(sprite, text, x + 1, y - 1, anchor);
			drawText(sprite, text, x + 1, y + 1, anchor);
		}
		
		// Draw normal color
		setColorFromArray(sprite, color);
		drawText(sprite, text, x, y, anchor);		
	}
	
	/**
	 * This returns the shared array, which the next call overwrites.
	 */
	public static short[] getRgbShortArray() {
		rgbShortValues[0] = (short) rgbValues[0];
		rgbShortValues[1]  = (short) rgbValues[1];
		rgbShortValues[2]  = (short) rgbValues[2];		
		
		return rgbShortValues;
	}	

	public static void onStop() {}
	
	public static void onStart() {}	
}
