/*
 * Lets the user edit a palette of RGB colours, or a single gray level, with the direction keys,
 * and previews the result. keyPressed turns UP/DOWN into a choice of row (blue, green, red or
 * palette strip) and LEFT/RIGHT into signed steps of size step. It writes each change into color
 * and into the palette array, which is the caller's own reference, so edits reach the caller at
 * once. It then repaints, and paint draws either the colour layout or the grayscale layout
 * depending on colorMode. The colour layout reads palette entries 0 to 8, so the palette needs at
 * least nine entries there.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorPickerCanvas extends Canvas {

	/**
	 * Current colour as 0xRRGGBB; the alpha byte is always masked off.
	 */
	private int color;
	/**
	 * Brightness shown in gray mode: the largest of the three channels, or the value set directly
	 * by LEFT/RIGHT in gray mode.
	 */
	private int grayLevel;
	
	private int radix = 10;
	private int step = 0x10;
	/**
	 * Row chosen in colour mode: 0 blue, 1 green, 2 red, 3 palette strip, matching the byte shift
	 * selected*8 used in keyPressed; -1 until the first UP or DOWN.
	 */
	private int selected = 0;
	private boolean colorMode;
	private int width;
	private int height;
	private Font font;
	private int digitWidth;
	private int fontHeight;
	/**
	 * Index of the palette entry being edited.
	 */
	private int selectedIndex;
	public int[] palette;
	/**
	 * Bit set for the caption font: 1 bold, 2 italic, 4 underline, 8 small, 0x10 large, 0x20
	 * monospace, 0x40 proportional.
	 */
	public int flags;
	public Image background = null;
	
	public final void showNotify() {		
    } 	
		
	/**
	 * Masks to 24 bits, stores the colour into the selected palette entry and recomputes
	 * grayLevel, so all three stay in step.
	 */
	private void setColor (int c)
	{
		color = 0xFFFFFF & c;
		
		palette[selectedIndex] = color;
		
		updateBrightness ();
	}
	
	private void updateBrightness ()
	{
		// Example: 0x3080C0 gives max(0x30, 0x80, 0xC0) = 0xC0 = 192.
		grayLevel = Math.max (0xFF & (color >> 16), Math.max (0xFF & (color >> 8), 0xFF & color)); 
	}

	private int getRed ()
	{
		return 0xFF & (color >> 16);
	}
	
	private int getGreen ()
	{
		return 0xFF & (color >> 8);
	}
	
	private int getBlue ()
	{
		return 0xFF & (color);
	}
	

	public ColorPickerCanvas (boolean colorMode, int aStep, int[] palette, int flags)
	{
		this.colorMode = colorMode;				
		this.step = aStep;
		this.palette = palette;
		this.flags = flags;
		this.selected = -1;
		selectedIndex = 0;
		// Needs a non-empty palette; the first entry becomes the colour being edited.
		setColor (palette[selectedIndex]);

		width = MainMIDlet.m_width;
		height = MainMIDlet.m_height;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight ();
		digitWidth = font.stringWidth ("999");
		
		try
		{
			// If the image can't be loaded, background stays null and the picker still opens.
			background = Image.createImage ("/bkg.png");
		}
		catch (Exception e)
		{
			background = null;
		}
		
	}
	
	private String formatValue (int value)
	{
		String s = Integer.toString (value, radix);
		
		// Non-decimal values are padded to two digits, so 5 in base 16 gives "05".
		if (radix != 10)
			if (s.length () < 2) s = "0"+s; 
				
		return s;
	}

	private void drawColorPicker (Graphics g)
	{
		int face = Font.FACE_SYSTEM; 
		
		// Monospace wins over proportional when both bits are set, and large wins over small
		// below; with neither bit the defaults are system face and medium size.
		if ((flags & 0x20) == 0x20) 
			face = Font.FACE_MONOSPACE;
		else
			if ((flags & 0x40) == 0x40) 
				face = Font.FACE_PROPORTIONAL;
		
		int style = 0;
		
		if ((flags & 4) == 4) style |= Font.STYLE_UNDERLINED;
		if ((flags & 1) == 1) style |= Font.STYLE_BOLD;
		if ((flags & 2) == 2) style |= Font.STYLE_ITALIC;
			
		int size = Font.SIZE_MEDIUM; 
		
		if ((flags & 0x10) == 0x10) 
			size = Font.SIZE_LARGE;
		else
			if ((flags & 8) == 8) 
				size = Font.SIZE_SMALL;
		
		Font capFont = Font.getFont (face, style, size);
		int colorCaptionSize;		 
		
		// Each channel bar is a third of the small font's height but at least 4 pixels; a font
		// height of 15 gives 5, so the three bars take the top 15 pixels.
		if ((colorCaptionSize = font.getHeight () / 3) < 4) colorCaptionSize = 4;
		int top = colorCaptionSize * 3;
		
		int w = width;
		int h = height - top;
		g.setColor (0xFFFFFF);
		g.fillRect (0, 0, width, height);
		
		// Bit 1 of this stored mode adds a vertical gradient from palette[7] to palette[8], and
		// bit 2 centres the background image; both may be drawn, with the image on top.
		int drawFlags = MainMIDlet.m_instance.m_store.getInt (Store.BACKGROUND_MODE);
		
		g.setColor (palette[0]);
		
		g.fillRect (0, top, w, h);
		
		if ((drawFlags & 1) == 1) 
		{
			int gradColor0 = palette[7];
			int gradColor1 = palette[8];
			
			int startRed = 0xFF & (gradColor0 >> 16); 
			int startGreen = 0xFF & (gradColor0 >> 8); 
			int startBlue = 0xFF & gradColor0;
			
			int endRed = 0xFF & (gradColor1 >> 16); 
			int endGreen = 0xFF & (gradColor1 >> 8); 
			int endBlue = 0xFF & gradColor1;
			
			// per-line colour steps in 16.16 fixed point
			long deltaRed = ((endRed-startRed) << 16) / h; 
			long deltaGreen = ((endGreen-startGreen) << 16) / h; 
			long deltaBlue = ((endBlue-startBlue) << 16) / h; 
			
			for (int i = 0; i < h; i++)
			{
				int r = (int) (startRed + ((i*deltaRed) >> 16)); 
				int gr = (int) (startGreen + ((i*deltaGreen) >> 16)); 
				int b = (int) (startBlue + ((i*deltaBlue) >> 16));
				
				// Each channel is clamped to 0..255 before it is passed to setColor(r, g, b).
				if (r > 255) r = 255;
				if (r < 0) r = 0;
				if (gr > 255) gr = 255;
				if (gr < 0) gr = 0;
				if (b > 255) b = 255;
				if (b < 0) b = 0;
				
				g.setColor (r,gr,b);
			
				g.drawLine (0, top + i, w, top + i);
			}
		}
		
		if ((drawFlags & 2) == 2) 
		{
	    	g.drawImage (background, MainMIDlet.m_width >> 1, MainMIDlet.m_height >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		// Value captions are right-aligned to capLeft, and bars start just past them so
		// three-digit values fit.
		int capLeft = 4+digitWidth;
		int barLeft = capLeft+1;
		int barWidth = width-barLeft-1;
		g.setFont (font);
		
		 // Blue

		if (selected == 0)
		{
			g.setColor (0,0,0);
			// The numeric value is drawn only for the selected channel, always at y 0.
			g.drawString (formatValue (getBlue ()), capLeft, 0, Graphics.TOP | Graphics.RIGHT);
		}
		
		// Bar fill is proportional to the channel: barWidth 100 and value 128 give 50 pixels.
		int ww = barWidth*getBlue ()/255;

		g.setColor (0,0,0xFF);
		g.fillRect (barLeft, 0, ww, colorCaptionSize-1);
		g.setColor (selected == 0 ? 0 : 0xFF);
		// The selected bar's outline is drawn dotted in black; the others are drawn solid in their
		// own channel colour.
		g.setStrokeStyle (selected == 0		 ? Graphics.DOTTED : Graphics.SOLID );
		g.drawRect (barLeft, 0, barWidth-1, colorCaptionSize-1-1);
		
		// Green

		int captionTop = colorCaptionSize; 
		if (selected == 1)
		{
			g.setColor (0,0,0);
			g.drawString (formatValue (getGreen ()), capLeft, 0, Graphics.TOP | Graphics.RIGHT);
		}
		
		ww = barWidth*getGreen ()/255;

		g.setColor (0,0xFF,0);
		g.fillRect (barLeft, captionTop, ww, colorCaptionSize-1);
		g.setColor (selected == 1 ? 0 : 0x00FF00);
		g.setStrokeStyle (selected == 1 ? Graphics.DOTTED : Graphics.SOLID );
		g.drawRect (barLeft, captionTop, barWidth-1, colorCaptionSize-1-1);
		
		// Red

		captionTop += colorCaptionSize; 
		g.setColor (0,0,0);
		if (selected == 2)
		{
			g.setColor (0,0,0);
			g.drawString (formatValue (getRed ()), capLeft, 0, Graphics.TOP | Graphics.RIGHT);
		}
		
		ww = barWidth*getRed ()/255;

		g.setColor (0xFF,0,0);
		g.fillRect (barLeft, captionTop, ww, colorCaptionSize-1);
		g.setColor (selected == 2 ? 0 : 0xFF0000);
		g.setStrokeStyle (selected == 2 ? Graphics.DOTTED : Graphics.SOLID );
		g.drawRect (barLeft, captionTop, barWidth-1, colorCaptionSize-1-1);
		
		// Palette
		
		captionTop += colorCaptionSize;
		g.setColor (0xFFFFFF);
		// White strip behind the swatches: one 6-pixel circle per entry at a 7-pixel pitch.
		g.fillRect (1, captionTop, 1+palette.length*7, 6);
		
		for (int i = 0; i < palette.length; i++)
		{
			g.setColor (palette[i]);
			g.fillArc (1+i*7, captionTop, 6, 6, 0, 360);
			
			if (i == selectedIndex)
			{
				// The current entry's box is black before any row has been chosen and gray
				// afterwards.
				g.setColor (selected < 0 ? 0 : 0x808080);
				g.setStrokeStyle (Graphics.DOTTED);
				g.drawRect (1+i*7, captionTop, 6, 6);
				g.setStrokeStyle (Graphics.SOLID);
			}
				
		}

		captionTop += 6+1;

		// Each second string begins just after the width of the first one with a leading space.
		int captionWidth0 = capFont.stringWidth(" "+MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexTextColor]);
		int captionWidth2 = capFont.stringWidth(" "+MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexCurrentColor]);
		int secondCaptionTop = captionTop+1+capFont.getHeight ();
		
		g.setFont (capFont);

		// Each caption is drawn four times: a palette[6] shadow offset by 2, a palette[5] outline
		// at -1 and +1, then the caption itself in palette[1] to palette[4] on top.
		g.setColor (palette[6]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexTextColor], 2, captionTop+2, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[5]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexTextColor], -1, captionTop-1, Graphics.TOP | Graphics.LEFT);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexTextColor], 1, captionTop+1, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[1]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexTextColor], 0, captionTop, Graphics.TOP | Graphics.LEFT);

		g.setColor (palette[6]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexHighlightColor], captionWidth0+2, captionTop+2, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[5]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexHighlightColor], captionWidth0-1, captionTop-1, Graphics.TOP | Graphics.LEFT);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexHighlightColor], captionWidth0+1, captionTop+1, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[2]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexHighlightColor], captionWidth0, captionTop, Graphics.TOP | Graphics.LEFT);

		g.setColor (palette[6]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexCurrentColor], 2, secondCaptionTop+2, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[5]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexCurrentColor], -1, secondCaptionTop-1, Graphics.TOP | Graphics.LEFT);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexCurrentColor], 1, secondCaptionTop+1, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[3]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexCurrentColor], 0, secondCaptionTop, Graphics.TOP | Graphics.LEFT);

		g.setColor (palette[6]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexDefaultColor], captionWidth2+2, secondCaptionTop+2, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[5]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexDefaultColor], captionWidth2-1, secondCaptionTop-1, Graphics.TOP | Graphics.LEFT);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexDefaultColor], captionWidth2+1, secondCaptionTop+1, Graphics.TOP | Graphics.LEFT);
		g.setColor (palette[4]);
		g.drawString (MainMIDlet.m_instance.m_lang.strings[Lang.stringIndexDefaultColor], captionWidth2, secondCaptionTop, Graphics.TOP | Graphics.LEFT);
	}
	
	private void drawGrayscale (Graphics g)
	{
		int w = width;
		// The top half shows grayLevel as a filled swatch, and the lower half shows a bar and its
		// numeric value.
		int h = height/2;
		int top = height/2;
		int barWidth = width-(1+digitWidth);
		int barHeight = fontHeight+1;
		
		g.setGrayScale (255);
		g.fillRect (0, 0, width, height);
		
		g.setGrayScale (grayLevel);
		g.fillRect (0, 0, w, h);
		g.setGrayScale (0);
		
		g.drawRect (0, 0, w-1, h-1);
		
		g.setGrayScale (0);
		
		g.fillRect (1+digitWidth, top+1, grayLevel*barWidth/255, barHeight);
		
		g.drawRect (1+digitWidth, top+1, barWidth-1, barHeight-1);
		
		g.drawString (formatValue (grayLevel), digitWidth, top+1+barHeight, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	public final void paint(Graphics g) {
		if (colorMode) drawColorPicker (g);
		else drawGrayscale (g);
	}

	public final void keyRepeated (int keyCode)
	{
		// A held key repeats the same step as a fresh press.
		keyPressed (keyCode);
	}
	
	public final void keyPressed(int keyCode) {
		int but = getGameAction(keyCode);
		int k = 0;
		
		switch (but)
		{
			case UP:
				selected--;
				break;
			case DOWN:
				selected++;
				break;

			case LEFT:
				k--;
				break;
			case RIGHT:
				k++;
				break;
			default:
				// Any other game action leaves the state unchanged and skips the repaint.
				return;
		}
		
		if (colorMode)
		{
			// The row is clamped to 0..3, so a first UP from -1 lands on blue, just as a first
			// DOWN does.
			if (selected < 0) selected = 0;
			if (selected > 3) selected = 3;
			
			if (selected < 3)
			{
				// Shift 0 is blue, 8 green, 16 red. Example: green 0xF8 plus RIGHT with step 0x10
				// gives 0x108, clamped to 0xFF, and the mask clears only byte 1 before inserting
				// it.
				int v = 0xff & (color >> (selected*8));
				v += k*step;
	
				if (v < 0) v = 0;
				if (v > 0xFF) v = 0xFF;

				int c = 0xFF << (selected*8); 
				
				color = (color & ~c) | (v << (selected*8));
				
				// In colour mode the palette is updated directly, without setColor, so grayLevel
				// is not recomputed here.
				palette[selectedIndex] = color;
			}
			else
			{
				// On the palette row LEFT/RIGHT moves between entries, clamped to the ends, and
				// loads the chosen entry as the colour to edit.
				selectedIndex += k;
				
				if (selectedIndex < 0) selectedIndex = 0;
				if (selectedIndex >= palette.length) selectedIndex = palette.length-1;
				
				color = palette[selectedIndex];
			}
		}
		else
		{
			// Gray mode ignores UP and DOWN apart from the repaint; grayLevel is clamped to
			// 0..255 and written to the palette entry as that gray.
			grayLevel += k*step;
			
			if (grayLevel < 0) grayLevel = 0;
			if (grayLevel > 0xFF) grayLevel = 0xFF;
			
			// Multiplying by 0x010101 copies the level into all three bytes, so 0x80 becomes
			// 0x808080.
			setColor (grayLevel * 0x010101);
		}
		
		repaint ();
		
	}

}
