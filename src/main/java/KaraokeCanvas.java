/*
 * Plays a karaoke song. A background thread ticks every 30 ms, follows the MIDI player's clock
 * through the song's packed timeline, and highlights the lyric item being sung while finished
 * lines scroll up. The constructor builds the background layers and font from stored settings,
 * loads the song, lays out the first rows and starts the thread. The state byte goes from the
 * title display (2) through the playback request (4) to playback (5). restart, reached from
 * finishPlayback or when the clock passes the song's duration, rewinds the layout and leaves the
 * state at 7. render draws into an offscreen buffer that paint copies to the screen, and
 * staticFrameDrawn chooses between a full frame and redrawing only the panel and the current row.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KaraokeCanvas extends BaseCanvas implements Runnable {

	/**
	 * Codes read by run and render: 1 loading, 2 title, 4 start requested, 5 playing, 6 finished.
	 * createPlayer sets 3 and restart sets 7; neither has a case of its own, so both reach only
	 * run's default branch.
	 */
	public byte state = 1;

	private boolean stopRequested;

	public Song song = null;
	public MidiPlayer songPlayer = null;
	/**
	 * Both angles are in degrees and are drawn as arcs by drawPanel; run recomputes them on every
	 * playback tick.
	 */
	public int nextAngle = 0;
	public int progressAngle = 0;
	public int screenWidth = MainMIDlet.m_width;
	public int screenHeight = MainMIDlet.m_height;
	public final int lineGap =
		MainMIDlet.m_instance.m_store.getInt( Store.LINE_GAP );
	public final int latency =
		MainMIDlet.m_instance.m_store.getInt( Store.LATENCY );
	public final int layerFlags =
		MainMIDlet.m_instance.m_store.getInt( Store.LAYER_FLAGS );
	/**
	 * Number of rows kept above the current one, which is why the same setting becomes
	 * currentLine.
	 */
	public final int lineCount =
		MainMIDlet.m_instance.m_store.getInt( Store.LINE_COUNT );
	/**
	 * Rows shown below the current line for upcoming lyrics.
	 */
	public final int extraLines =
		MainMIDlet.m_instance.m_store.getInt( Store.EXTRA_LINES );
	public final int verticalOffset =
		MainMIDlet.m_instance.m_store.getInt( Store.VERTICAL_OFFSET );
	public final int textColor =
		MainMIDlet.m_instance.m_store.getInt( Store.TEXT_COLOR );
	public final int highlightColor =
		MainMIDlet.m_instance.m_store.getInt( Store.HIGHLIGHT_COLOR );
	public final int backgroundColor =
		MainMIDlet.m_instance.m_store.getInt( Store.BACKGROUND_COLOR );
	public final int currentColor =
		MainMIDlet.m_instance.m_store.getInt( Store.CURRENT_COLOR );
	public final int defaultColor =
		MainMIDlet.m_instance.m_store.getInt( Store.DEFAULT_COLOR );
	public final int outlineColor =
		MainMIDlet.m_instance.m_store.getInt( Store.OUTLINE_COLOR );
	public final int shadowColor =
		MainMIDlet.m_instance.m_store.getInt( Store.SHADOW_COLOR );

	/**
	 * Kept in 0..100 once a VolumeControl has reported it; a negative value makes createPlayer
	 * fall back to 100.
	 */
	public int volume =
		MainMIDlet.m_instance.m_store.getInt( Store.VOLUME );

	public byte margin = 1;
	public int baseY = 0;
	public int textX = margin;
	/**
	 * Width of the clip used when scrolling the title.
	 */
	public int textWidth = screenWidth - ( 2 * margin ) + 1;
	public int panelHeight = 12;
	/**
	 * Reference time for the title animations in render state 2.
	 */
	public long startTime = 0;

	/**
	 * Cleared whenever layout, state or player events change what is on screen, so that the next
	 * render paints a full frame instead of a partial one.
	 */
	public boolean staticFrameDrawn = false;
	public boolean painting = false;

	public Image backgroundImage; // background
	public Image panelImage;      // lyrics window
	public Image bannerImage;
	public Image advImage;

	// song lyrics characteristics
	public String lyricText;
	/**
	 * Each long packs one lyric item: start time in ms in bits 40-63, duration in bits 24-39, text
	 * offset in bits 8-23, text length in bits 2-7 (at most 63 chars), and the colour flag in bit
	 * 1, as decoded by the getters at the end.
	 */
	public long[] timeline;

	/**
	 * One array per screen row; each int is (x offset << 16) | item index. For example, offset 37
	 * and item 5 give 37 * 65536 + 5 = 2424837.
	 */
	public int[][] lineLayout = null;
	/**
	 * Fixed row index of the line being sung; layoutLines shifts the rows through it rather than
	 * moving this index.
	 */
	public int currentLine = -1;
	public int highlightIndex = -1; // item being sung
	public int activeIndex = -1; // next item to be sung
	/**
	 * When activeIndex passes this item, run shifts the rows up by one; MAX_VALUE turns the
	 * shifting off.
	 */
	public int lastItemOnLine = Integer.MAX_VALUE; // last item on the current line
	/**
	 * Set by run when the highlighted item changes, so that render repaints only the current row
	 * on a partial frame.
	 */
	public boolean lineChanged = false;

	// font settings
	public Font font = null;
	public int styleFlags = 0;

	// image buffer
	public Image buffer = null;

	/**
	 * Static, so it is shared by every instance. The run thread sets it after shifting lines, and
	 * drawBackground clears it.
	 */
	public static boolean forceRedraw = false;

	//- --------------------------------------------------------------------
	public KaraokeCanvas() {
		super();

		// Offscreen target for every render; paint only copies it.
		buffer = Image.createImage( MainMIDlet.m_width, MainMIDlet.m_height );

		MainMIDlet.m_instance.setView( this, 2L );

		MainMIDlet.playAlertSound( AlertType.INFO );

		stopRequested = false;
		state = 1;
		staticFrameDrawn = false;
		painting = false;

		// The thread runs before the song is loaded; state 1 makes render only fill the background
		// colour in the meantime.
		new Thread( this ).start();

		// One try covers every layer, so a failed image load skips all later layers and leaves
		// their images null.
		try {

			backgroundImage = Image.createImage( MainMIDlet.m_width, MainMIDlet.m_height );
			Graphics bg = backgroundImage.getGraphics();
			bg.setColor( MainMIDlet.m_instance.m_store.getInt( Store.BACKGROUND_COLOR ) );
			bg.fillRect( 0, 0, MainMIDlet.m_width, MainMIDlet.m_height );

			if ( ( layerFlags & 1 ) == 1 ) { // vertical gradient layer

				final int width = MainMIDlet.m_width;
				final int height = MainMIDlet.m_height;

				final int p0 = MainMIDlet.m_instance.m_store.getInt( Store.GRADIENT_TOP );
				final int p1 = MainMIDlet.m_instance.m_store.getInt( Store.GRADIENT_BOTTOM );

				final int r0 = ( p0 >> 16 & 0xFF );
				final int g0 = ( p0 >>  8 & 0xFF );
				final int b0 = ( p0       & 0xFF );

				final int rn = ( p1 >> 16 & 0xFF );
				final int gn = ( p1 >>  8 & 0xFF );
				final int bn = ( p1       & 0xFF );

				// 16.16 fixed point colour steps per row
				final long rStep = ( ( rn - r0 ) << 16 ) / height;
				final long gStep = ( ( gn - g0 ) << 16 ) / height;
				final long bStep = ( ( bn - b0 ) << 16 ) / height;

				//--------------------------------------------------------------

				int int_r = 0, int_g = 0, int_b = 0;

				// For example, r0 0, rn 255 and height 320 give rStep = (255 << 16) / 320 = 52224,
				// and row 160 gets 52224 * 160 >> 16 = 127.
				for ( int i = 0; i < height; i++ ) {

					int_r = r0 + (int)( rStep * i >> 16 );
					int_g = g0 + (int)( gStep * i >> 16 );
					int_b = b0 + (int)( bStep * i >> 16 );

					// setColor rejects channels outside 0..255, so each channel is clamped first.
					if ( int_r > 255 ) int_r = 255; else if ( int_r < 0 ) int_r = 0;
					if ( int_g > 255 ) int_g = 255; else if ( int_g < 0 ) int_g = 0;
					if ( int_b > 255 ) int_b = 255; else if ( int_b < 0 ) int_b = 0;

					bg.setColor( int_r, int_g, int_b );

					bg.drawLine( 0, i, width, i );
				}
			}

			// Flag 2 centres an image over the colour fill or gradient.
			if ( ( layerFlags & 2 ) == 2 ) {
				bg.drawImage( Image.createImage( "/b" + "k" + "g" + ".p" + "ng" ), // filename
						MainMIDlet.m_width >> 1, MainMIDlet.m_height >> 1, Graphics.VCENTER | Graphics.HCENTER );
			}

			// The panel image moves baseY and is drawn by drawPanel.
			if ( ( layerFlags & 4 ) == 4 ) {
				panelImage = Image.createImage( "/p" + "an" + ".p" + "ng" );
			}

			if ( ( layerFlags & 8 ) == 8 ) {
				bannerImage = Image.createImage( "/b" + "an" + ".p" + "ng" );
				advImage = Image.createImage( "/a" + "dv" + ".p" + "ng" );
			}

		} catch ( Exception e ) {}

		styleFlags = MainMIDlet.m_instance.m_store.getInt( Store.STYLE_FLAGS );

		// Face 0 is FACE_SYSTEM; monospace wins when both face bits are set.
		int face = 0;
		if ( ( styleFlags & 0x20 ) == 0x20 ) {
			face = Font.FACE_MONOSPACE;
		} else if ( ( styleFlags & 0x40 ) == 0x40 ) {
			face = Font.FACE_PROPORTIONAL;
		}

		int style = 0;
		if ( ( styleFlags & 0x1 ) == 0x1 ) {
			style = Font.STYLE_BOLD;
		}

		if ( ( styleFlags & 0x2 ) == 0x2 ) {
			style = style | Font.STYLE_ITALIC;
		}

		if ( ( styleFlags & 0x4 ) == 0x4 ) {
			style = style | Font.STYLE_UNDERLINED;
		}

		// Size 0 is SIZE_MEDIUM; large wins over small.
		int size = 0;
		if ( ( styleFlags & 0x10 ) == 0x10 ) {
			size = Font.SIZE_LARGE;
		} else if ( ( styleFlags & 0x8 ) == 0x8 ) {
			size = Font.SIZE_SMALL;
		}

		font = Font.getFont( face, style, size );

		//-----

		final int lineRows = 1 + extraLines +
			lineCount;

		// For example, height 320, offset 10, font height 16, gap 4 and 4 rows give 320 - 10 - 20
		// * 4 = 230, and a panel lowers that to 218.
		baseY = screenHeight - verticalOffset -
			( font.getHeight() + lineGap ) * lineRows;

		// a negative offset anchors the lyrics to the top

		if ( verticalOffset < 0 ) {
			baseY = -verticalOffset + lineGap;
		}

		// The panel strip is panelHeight pixels tall (see drawPanel), so the lyrics move away from
		// whichever edge it sits on.
		if ( panelImage != null ) {
			if ( verticalOffset < 0 ) {
				baseY += panelHeight;
			} else {
				baseY -= panelHeight;
			}
		}

		// Rows are created empty here and filled by layoutLines.
		lineLayout = new int[lineRows][];

		song = MainMIDlet.m_instance.m_store.loadSong();

		startTime = System.currentTimeMillis();
		state = 2;
		staticFrameDrawn = false;
		lyricText = song.lyricText;
		timeline = song.timeline;

		currentLine = MainMIDlet.m_instance.m_store.getInt( Store.LINE_COUNT );

		activeIndex = 0;
		// With activeIndex 0, layoutLines blanks the rows above currentLine and fills the rest
		// from item 0.
		layoutLines();

		MainMIDlet.m_instance.setView( this, 258L );
	}

	//- --------------------------------------------------------------------
	public final void stop() {
		// The flag ends the run loop after the current tick; restart closes the player first, so
		// that its views are set before the loop ends and the menu is shown.
		restart();
		stopRequested = true;
	}

	//- --------------------------------------------------------------------
	public final void startPlayback() {
		state = 4;
		staticFrameDrawn = false;
	}

	//- --------------------------------------------------------------------
	public final void finishPlayback() {
		state = 6;
	}

	//- --------------------------------------------------------------------
	public final void keyPressed( int keyCode ) {

		// adjust volume

		if ( songPlayer == null ) return;

		switch ( getGameAction( keyCode ) ) {
		case Canvas.UP : volume = songPlayer.setVolume( ( songPlayer.getVolume() + 10 ) ); break;
		case Canvas.DOWN : volume = songPlayer.setVolume( ( songPlayer.getVolume() - 10 ) ); break;
		default : return;
		}

		MainMIDlet.m_instance.m_store.setInt( Store.VOLUME, volume );
	}

	//- --------------------------------------------------------------------
	private synchronized void render() {

		if ( painting ) return;
		painting = true;

		// The flag is cleared in finally, so a layer that throws does not stop every later frame.
		try {
			Graphics g = buffer.getGraphics();
			// When the buffer already holds the static frame, only the parts that change are redrawn.
			boolean partial = staticFrameDrawn;

			// States without a case draw nothing, but the frame is still marked as drawn.
			switch ( state ) {
			case 1 : { // loading
				if ( !partial ) {
					g.setColor( backgroundColor );
					g.fillRect( 0, 0, screenWidth, screenHeight );
				}
				break;
			}
			case 2 : { // song title

				if ( !partial ) drawBackground( g );

				final long elapsedTime = ( System.currentTimeMillis() - startTime );

				// During the first second the title is drawn only on a full frame, so partial
				// frames leave it in place.
				if ( elapsedTime < 1000 ) {

					if ( !partial ) {
						g.setFont( font );

						String s = song.title;
						drawText( g, textColor, s, textX, baseY,
							Graphics.TOP | Graphics.LEFT );
					}
					break;
				}

				if ( elapsedTime < 2500 ) {

					// banner slide-in

					if ( ( layerFlags & 8 ) != 8 ) break;

					int y = baseY;
					int advY = y + font.getHeight() + advImage.getHeight();
					final int n = advY - y;

					// For example, font height 14 and image height 20 give n = 34, so at 1500 ms
					// the image's bottom is y + 17; from 2000 ms on it is clamped at y + 34.
					advY = y + n * (int)( elapsedTime - 1000 ) / 1000;

					if ( advY > y + n ) advY = y + n;

					drawBackground( g );
					g.setFont( font );

					String s = song.title;
					drawText( g, textColor, s, textX, baseY,
						Graphics.TOP | Graphics.LEFT );

					g.drawImage( advImage, 0, advY,
						Graphics.BOTTOM | Graphics.LEFT );
					break;
				}

				// scrolling song title

				final int cx = g.getClipX();
				final int cy = g.getClipY();
				final int cw = g.getClipWidth();
				final int ch = g.getClipHeight();

				// Limiting the clip to the title row means only that strip of background is
				// repainted each tick.
				g.setClip( textX, baseY, textWidth, font.getHeight() );
				drawBackground( g );

				g.translate( textX, baseY );
				g.setFont( font );

				String s = song.title;
				final int w = font.stringWidth( s );
				final int spacing = 50;
				// The title moves one pixel every 50 ms and wraps every w + 50 pixels. For
				// example, w 100 at 5500 ms gives 3000 / 50 = 60, so the offset is -60.
				final int offset = -( (int)( ( elapsedTime - 2500 ) / 50 ) % ( w + spacing ) );

				drawText( g, textColor, s, offset, 0, Graphics.TOP | Graphics.LEFT );

				// Once the first copy's right edge is inside the row, a second copy follows it
				// after the 50-pixel gap, at 90 in the example.
				if ( ( offset + w ) < textWidth )
					drawText( g, textColor, s, offset + w + spacing, 0, Graphics.TOP | Graphics.LEFT );

				g.translate( -textX, -baseY );
				g.setClip( cx, cy, cw, ch );

				break;
			}

			case 5 : {

				boolean cleared = false;

				// After run has shifted the rows, forceRedraw forces a full frame even when the
				// static frame is present.
				if ( !partial || forceRedraw ) {
					partial = false;

					drawBackground( g );
					drawLyrics( g, false );
					cleared = true;
				}

				// The panel is drawn on every frame because its arcs and slider change on every
				// tick.
				drawPanel( g, partial );

				// draw current line

				if ( lineChanged && partial ) {
					if ( !cleared ) {
						drawLyrics( g, partial );
					}

					lineChanged = false;
				}
			}
			}

			// Only a full frame makes the next frame partial.
			if ( !partial ) staticFrameDrawn = true;
		} finally {
			painting = false;
		}
	}

	// ---------------------------------------------------------------------

	public final synchronized void paint( Graphics g ) {
		// render holds the same lock, so the copy waits for a whole frame; the flag skips the copy
		// while the buffer is being drawn.
		if ( painting ) return; painting = true;
		g.drawImage( buffer, 0, 0, Graphics.LEFT | Graphics.TOP );
		painting = false;
	}

	// ---------------------------------------------------------------------

	private void drawBackground( Graphics g ) {
		if ( backgroundImage != null ) {
			if ( verticalOffset < 0 ) {
				g.drawImage( backgroundImage, 0, 0,
					Graphics.LEFT | Graphics.TOP );
			} else {
				g.drawImage( backgroundImage, 0, screenHeight,
					Graphics.BOTTOM | Graphics.LEFT );
			}
		} else {
			g.setColor( backgroundColor );
			g.fillRect( 0, 0, screenWidth, screenHeight );
		}

		// Clearing the flag here means any full background draw consumes the redraw request from
		// run.
		forceRedraw = false;
	}

	// ---------------------------------------------------------------------

	private void drawPanel( Graphics g, boolean partial ) {

		if ( panelImage != null ) {
			int y = 0;
			// The strip sits at the top when the lyrics are anchored there, otherwise at the
			// bottom edge.
			if ( verticalOffset >= 0 ) y = screenHeight - panelHeight;

			// lyrics container

			g.drawImage( panelImage, 0, y, Graphics.LEFT | Graphics.TOP );

			// the watch

			g.setColor( 0xFFFFFF );
			// Arcs start at 12 o'clock and run counterclockwise, so progressAngle shrinks from a
			// full circle to nothing as the song plays.
			g.fillArc( 9, y + 1, 10, 10, 90, progressAngle );

			// the spinner

			g.setColor( 0xFF0000 );
			g.fillArc( 21, y + 1, 10, 10, 90, nextAngle );

			// the slider

			g.setColor( 0x000000 );
			// The black bar covers the part of the slider above the volume; for example, volume 70
			// gives a bar 3 pixels tall.
			g.fillRect( 1, y + 1, 6, ( 100 - volume ) / 10 );

			// The banner is drawn only on full frames.
			if ( ( bannerImage != null ) && !partial ) {
				g.drawImage( bannerImage, 32, y,
					Graphics.LEFT | Graphics.TOP );
			}
		}
	}

	// ---------------------------------------------------------------------

	private void drawLyrics( Graphics g, boolean partial ) {

		if ( forceRedraw ) drawBackground( g );

		int index;
		int offset;
		int textStart;
		int textLength;
		int displayedColor;
		int lineY = baseY;

		String s;

		final int lineHeight = font.getHeight() + lineGap;

		g.setFont( font );

		for ( int i = 0 ; i < lineLayout.length ; i++ ) {
			// A null row does not advance lineY, but layoutLines fills every row, so rows keep
			// fixed positions.
			if ( lineLayout[ i ] == null ) continue;

			for ( int j = 0 ; j < lineLayout[ i ].length ; j++ ) {
				// A partial frame repaints only the current row, drawing its text over itself in
				// the new colours without clearing.
				if ( partial && i != currentLine ) continue;

				int packed = lineLayout[ i ][ j ];
				index = packed & 0xFFFF; // item index
				offset = packed >> 16; // x offset in pixels

				textLength = getTextLength( timeline[ index ] );
				textStart = getTextOffset( timeline[ index ] );

				// layoutLine measured the items after a leading slash including its width, so the
				// first item is drawn one slash-width to the right without the slash, which keeps
				// it lined up with the next items.
				if ( ( offset == 0 ) && "/".equals( lyricText.substring( textStart, textStart + 1 ) ) ) {
					textStart++;
					textLength--;

					offset += font.charWidth( '/' );
				}

				// Items before activeIndex are already sung; the item at highlightIndex takes
				// currentColor only on the current row.
				displayedColor = defaultColor;

				if ( index >= activeIndex ) {
					displayedColor = textColor;
					if ( getColorFlag( timeline[ index ] ) == 1 )
						displayedColor = highlightColor;
				}

				if ( index == highlightIndex && i == currentLine )
					displayedColor = currentColor;

				s = lyricText.substring( textStart, textStart + textLength );

				drawText( g, displayedColor, s, textX + offset, lineY,
					Graphics.TOP | Graphics.LEFT );
			}

			lineY += lineHeight;
		}
	}

	// ---------------------------------------------------------------------

	private void drawText( Graphics g, int color, String s, int x, int y, int anchor ) {

		// The shadow goes first, then four diagonal outline copies, and the text on top, so each
		// layer covers the one before.
		if ( ( styleFlags & 0x800 ) == 0x800 ) {
			g.setColor( shadowColor );
			g.drawString( s, x + 2, y + 2, anchor );
		}

		if ( ( styleFlags & 0x400 ) == 0x400 ) {
			g.setColor( outlineColor );
			g.drawString( s, x - 1, y - 1, anchor );
			g.drawString( s, x - 1, y + 1, anchor );
			g.drawString( s, x + 1, y - 1, anchor );
			g.drawString( s, x + 1, y + 1, anchor );
		}

		g.setColor( color );
		g.drawString( s, x, y, anchor );
	}

	//- --------------------------------------------------------------------
	public final void run() {

		long playerTime = 0;
		long startGap = 0;
		int nextStart = -1;

		while ( stopRequested == false ) {

			try {
				// One tick is 30 ms; every state ends in render and repaint after the switch.
				Thread.sleep( 30 );

				try {

					switch ( state ) {
					case 4 : { // start playback

						begin();
						break;
					}

					case 5 : {

						// The player clock plus the configured latency plus one 30 ms tick.
						playerTime = songPlayer.getElapsedMillis() + latency + 30;

						// the sung item is over: move on to the next one
						if ( ( highlightIndex != -1 ) && ( ( playerTime > getTime( timeline[ highlightIndex ] ) + getDuration( timeline[ highlightIndex ] ) ) ) ) {
							// For example, an item at 2000 ms lasting 400 ms ends once playerTime
							// passes 2400, and the next item becomes active.
							highlightIndex = -1;
							activeIndex++;
							lineChanged = true;

							// The active item has moved past the current row, so the rows shift up
							// by one and the next frame is a full redraw.
							if ( activeIndex > lastItemOnLine ) {
								layoutLines();
								forceRedraw = true;
							}
						}

						// The spinner stays empty once every item has been passed.
						nextAngle = 0;

						if ( activeIndex < timeline.length ) {
							final int nextTime = getTime( timeline[ activeIndex ] );
							final int nextDuration = getDuration( timeline[ activeIndex ] );

							// Once the active item has started, the spinner counts down to the
							// following item's start while the active item lasts; otherwise it
							// counts down to the active item's own start.
							if ( playerTime >= nextTime ) {
								highlightIndex = activeIndex;
								lineChanged = true;

								if ( playerTime < ( nextTime + nextDuration ) ) {
									// the last item has no next one to fetch
									nextStart = ( activeIndex + 1 >= timeline.length ) ? ( -1 ) : getTime( timeline[ activeIndex + 1 ] );
								} else {
									nextStart = nextTime;
								}
							} else {
								nextStart = nextTime;
							}

							startGap = ( activeIndex == 0 ) ? nextTime : ( nextTime - getTime( timeline[ activeIndex - 1 ] ) );
							// For example, previous start 1000, active start 2000, player 1500 gives
							// 360 * 500 / 1000 = 180. An item that starts at 0 or with the one before
							// it gives 0.
							nextAngle = ( nextStart == -1 || startGap == 0 ) ? 0 : (int)( 360 * ( nextStart - playerTime ) / startGap );
						}

						// For example, a song of 60000 ms at 15000 ms gives 360 - 90 = 270 degrees
						// left on the watch.
						progressAngle = 360 - (int)( 360 * ( playerTime ) / song.duration );

						if ( playerTime > song.duration ) {
							restart();
						}

						render();
						repaint();

						break;
					}

					case 6 : { // playback finished

						// finishPlayback leads here, and restart moves the state to 7, so this
						// runs once.
						restart();
						break;
					}
					default : {

						render();
						repaint();
						break;
					}
					}

				} catch ( Exception e ) {}

				// Runs even when the switch threw, so the screen keeps updating.
				render();
				repaint();

			} catch ( Exception e ) {}
		}

		// Called on this thread once stop has set the flag and the loop has ended.
		MainMIDlet.m_instance.startUI();
	}

	//- --------------------------------------------------------------------
	private void restart() {

		MainMIDlet.m_instance.setView( this, 2L );

		// The second view is set only when a player was actually closed.
		if ( ( songPlayer != null ) && songPlayer.close() ) {
			MainMIDlet.m_instance.setView( this, 258L );

			songPlayer = null;
		}

		// Rewinds to the first item; layoutLines then rebuilds the layout from the start.
		activeIndex = 0;

		layoutLines();

		staticFrameDrawn = false;
		// State 7 has no case in run or render, so the buffer keeps its last frame until the state
		// changes.
		state = 7;
	}

	//- --------------------------------------------------------------------
	private void begin() {
		MainMIDlet.m_instance.setView( this, 2L );
		// createPlayer ends by setting state 3, which is replaced by 5 a few lines later in the
		// same tick.
		createPlayer();
		MainMIDlet.m_instance.setView( this, 66L );

		state = 5;
		staticFrameDrawn = false;
	}

	//- --------------------------------------------------------------------
	private void createPlayer() {

		// restart closes any earlier player before a new one is built.
		restart();
		// A non-null resource name is played from that resource; otherwise the song's stream is played.
		if ( song.resourceName != null ) {
			songPlayer = new MidiPlayer( this, song.resourceName );
		} else {
			songPlayer = new MidiPlayer( this, song.stream );
		}

		if ( volume < 0 ) volume = 100;

		songPlayer.start( volume );
		// setVolume returns -1 when the player has no VolumeControl, which the next line turns
		// back into 100.
		volume = songPlayer.setVolume( volume );
		if ( volume < 0 ) volume = 100;

		state = 3;
	}

	//- --------------------------------------------------------------------
	public final void onSongEvent( byte eventType ) {

		// Event 0 comes from the player's start and 1 from end of media. Neither changes state;
		// the song ends when run sees playerTime pass song.duration.
		switch ( eventType ) {
		case 0 :
			break;

		case 1 :
			MainMIDlet.m_instance.setView( this, 258L );
			break;
		}

		staticFrameDrawn = false;
	}

	//- --------------------------------------------------------------------
	private void layoutLines() {

		// Past the first item, the rows are shifted up by one and only the last row is laid out
		// anew; at item 0 the whole layout is rebuilt.
		if ( activeIndex > 0 ) {
			int k = 0;

			// k ends as the last item index of the last non-empty row after the shift.
			for ( int i = 1 ; i < lineLayout.length ; i++ ) {
				lineLayout[ i - 1 ] = lineLayout[ i ];

				// index of the last item on the line

				if ( lineLayout[ i ] != null && lineLayout[ i ].length > 0 )
					k = lineLayout[ i ][ lineLayout[ i ].length - 1 ] & 0xFFFF;
			}

			if ( lineLayout.length == 1 )
				k = lineLayout[ 0 ][ lineLayout[ 0 ].length - 1 ] & 0xFFFF;

			// The new bottom row starts right after the last item already shown.
			layoutLine( lineLayout.length - 1, k + 1 );

		} else if ( activeIndex == 0 ) {
			for ( int i = 0 ; i < currentLine ; i++ )
				lineLayout[ i ] = new int[ 0 ];


			int k = 0;

			// Each row starts at the item where the previous row stopped.
			for ( int i = currentLine; i < lineLayout.length ; i++ ) {
				k = layoutLine( i, k );
			}
		}

		try {
			// An empty current row throws here, which leaves lastItemOnLine unchanged.
			lastItemOnLine = lineLayout[ currentLine ][ lineLayout[ currentLine ].length - 1 ] & 0xFFFF;
		} catch ( Exception e ) {}

		// With this sentinel, activeIndex never passes lastItemOnLine, so the rows stop shifting.
		if ( lastItemOnLine >= ( timeline.length - 1 ) ) {
			// the current line holds the last item of the song
			lastItemOnLine = Integer.MAX_VALUE;
		}

		staticFrameDrawn = false;
	}

	//- --------------------------------------------------------------------
	private int layoutLine( int n, int k ) {

		// This local width is one pixel narrower than the textWidth field.
		final int textWidth = screenWidth - ( 2 * margin );

		String line = "";
		Vector text = new Vector();

		int i = k;
		for ( ; i < timeline.length; i++ ) {

			// retrieve item text

			int start = getTextOffset( timeline[ i ] );
			int len   = getTextLength( timeline[ i ] );

			String sub = lyricText.substring( start, start + len );

			// An item starting with a slash begins a new row unless it is the first item on this
			// row.
			if ( sub.startsWith( "/" ) && ( line.length() > 0 ) ) break;

			int l1 = font.stringWidth( line );
			line = line + sub;

			int l2 = font.stringWidth( line );

			// The item that overflows the width is not stored, and i still points at it, so the
			// next row starts with it.
			if ( l2 > textWidth || i >= timeline.length ) {
				break;
			}

			// l1 is the width of the row's text before this item, including a leading slash.
			int packed = ( l1 << 16 ) | i; // x offset + item index

			text.addElement( new Integer( packed ) );
		}

		lineLayout[ n ] = new int[ text.size() ];

		for ( int j = 0 ; j < text.size() ; j++ ) {
			lineLayout[ n ][ j ] = ( ( Integer ) text.elementAt( j ) ).intValue();
		}

		// Returns the first item not placed on this row, or timeline.length once every item is
		// placed.
		return i;
	}

	//- --------------------------------------------------------------------
	private static int getTextOffset( long val ) {
		return ( int )( ( val >> 8 ) & 0xFFFF );
	}

	//- --------------------------------------------------------------------
	private static int getTextLength( long val ) {
		return ( int )( ( val >> 2 ) & 0x3F );
	}

	//- --------------------------------------------------------------------
	private static int getColorFlag( long val ) {
		return ( int )( ( val >> 1 ) & 0x1 );
	}

	//- --------------------------------------------------------------------
	private static int getTime( long val ) {
		// 24 bits allow start times up to 16777215 ms.
		return ( int )( ( val >> 40 ) & 0xFFFFFF );
	}

	//- --------------------------------------------------------------------
	private static int getDuration( long val ) {
		return ( int )( ( val >> 24 ) & 0xFFFF );
	}
}
