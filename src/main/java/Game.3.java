import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

class Game 
extends GameCanvas
implements Runnable 
{	
	static Image img;
	/** String Builder. **/
	static final StringBuffer stringBuffer = new StringBuffer();
	/** Resources. **/
	static Image[] resImage = new Image[ 52 ];
	
	static Sprite[] sprites = null;
	
	static int sprMenuItemHeight;
	
	static Sprite sprMenuArrows = null;
	
	static int sprMenuArrowsHeight;
	
	static Sprite sprMenuBorders = null;
	
	static int sprMenuBordersWidth;
	static int sprMenuBordersHeight;

	static int numberHeight;
	
	static Font smallFont	= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	static Font mediumFont	= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	
	static Font selectedFont		= Game.smallFont;
	int FONT_HEIGHT;
	
	static int mode;

	static int menuArrowsBounce		= 0;
	int leftArrowOfs;
	int rightArrowOfs;

	static boolean musicOn;
	static byte musicVol;

	FTL ftl;

	static boolean hintVisible;
	static int hintWidth;
	static int hintLeft;

	static byte[] squirrelState;
	static byte[] squirrelPState;
	static int selectedSquirrel;

	/** Squirrel abilities */
	static int[] squirrelAbility;

	static int selectorPosX, selectorPosY;

	static boolean fastTime;
	
	static int levelTime;
	
	static boolean refreshStatus;
	
	/** Game screen graphics offset. **/
	static int scrollX, scrollY;
	
	static int selectedMenuItem;
	static int selectedOptionsMenuItem;

	private Vector menuItems;
	private Vector ingameMenuItems;

	static int menuItemsCount;
	static int ingameMenuItemsCount;
	
	/**
	 * Modes other than 3, 8, 11 and 12 paint nothing here.
	 */
	void paint_Menu( Graphics g ) {
        switch( mode ) {
	        case 3:
		        paintMenuBackground( g );
		        paintMainMenu( g );
		    break;
	
	        case 8:
		        paintMenuBackground( g );
		        paintOptions( g );
	        break;
			
	        case 11:
	        case 12:
		        paintMenuBackground( g );
				paintInstructions( g );
			break;
        }
	}
	
	void paintLeftButton( Graphics g, String loc ) {
		final int FONT_MARGIN = 2;

		final int width = 102;
		final int height = sprMenuBordersHeight;

		final int x = -2;
		final int y = 320 - height;

		g.setClip( 0, 0, 240, 320 );

		// Fill button area
		g.setColor( 0xffffff );
		g.fillRect( x, y, width, height );
		g.setColor( 0xd4003b );
		g.fillRect( x, y + 2, width, height - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( x, y + 2, width, height - 5 );
		sprMenuBorders.setFrame( 1 );
		// The border sprite sits just right of the button, overlapping its last 2 px.
		sprMenuBorders.setPosition( width - 2, y );
		sprMenuBorders.paint( g );

		// Left text
		int FONT_WIDTH = selectedFont.stringWidth( loc );
		g.setColor( 0xffffff );
		drawString( loc, ( width - FONT_WIDTH ) / 2,
				y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g );
	}
	
	void paintRightButton( Graphics g, String loc ) {
		final int FONT_MARGIN = 2;

		final int width = 102;
		final int height = sprMenuBordersHeight;

		final int x = 240 - width;
		final int y = 320 - height;

		g.setClip( 0, 0, 240, 320 );

		// Fill button area
		g.setColor( 0xffffff );
		g.fillRect( x , y, width, height );
		g.setColor( 0xd4003b );
		g.fillRect( x , y + 2, width, height - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( x , y + 2, width,  height - 5 );
		sprMenuBorders.setFrame( 0 );
		// The border sprite sits just left of the button and overlaps it by 2 px.
		sprMenuBorders.setPosition( x - sprMenuBordersWidth + 2, y );
		sprMenuBorders.paint( g );

		// Right text
		int FONT_WIDTH = selectedFont.stringWidth( loc );
		g.setColor( 0xffffff );
		drawString( loc,
					240 - ( width + FONT_WIDTH ) / 2,
					y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g );
	}

	static final void updateMenuArrowsBounce()
	{
		// Cycles -3..3, so Math.abs gives 3,2,1,0,1,2,3. That is a bounce that repeats every 7
		// calls.
		if ( menuArrowsBounce < 3)
			menuArrowsBounce += 1;
		else
			menuArrowsBounce = -3;
	}

	void paintBackButton (Graphics g) {
		paintLeftButton( g, getString( "18" ) );
	}

	void paintFiveToContinue( Graphics g )
	{
		g.setClip( 0, 0, 240, 320 );

		// Advances the bounce once per painted frame, so the animation speed follows the frame
		// rate.
		updateMenuArrowsBounce();
		
		g.setClip( 0, 0, 240, 320 );
		final int BOX_Y = ( 320 - sprMenuBordersHeight ) / 2;
		final int BOX_X = sprMenuBordersWidth + sprMenuBordersWidth;

		paintMenuDesk( g, BOX_Y );

		g.setColor( 0xffffff );
		drawCenterString( getHashedString( "23" ), BOX_Y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g, this );
		
		sprMenuArrows.setFrame( 1 );
		// In this screen the arrows bounce apart and back, the left one moving left and the right
		// one moving right.
		sprMenuArrows.setPosition( BOX_X - Math.abs( menuArrowsBounce ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
		
		sprMenuArrows.setFrame( 0 );
		sprMenuArrows.setPosition( 240 - sprMenuBordersWidth - sprMenuBordersWidth * 2 + Math.abs( menuArrowsBounce ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
	}

	void paintCenteredMessage( Graphics g, String msg ) {
		g.setClip( 0, 0, 240, 320 );

		g.fillRect( 0, ( 320 - FONT_HEIGHT ) / 2 - 1, 240, FONT_HEIGHT + 2 );

		// The message is lowercased, and the box around it is two pixels taller than the font.
		drawCenterString( msg.toLowerCase(), ( 320 - FONT_HEIGHT ) / 2, g, this );

		g.setColor( 0x000000 );
		g.drawRect( 0, ( 320 - FONT_HEIGHT ) / 2 - 1, 240 - 1, FONT_HEIGHT + 2 );
	}
	
	void paintMenuBackground( Graphics g )
	{
		g.setClip( 0, 0, 240, 320 );
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 240, 320 );
		// The background image is optional; without it the menu stays black.
		if ( img != null ) {
			g.drawImage( img, 0, 0, Graphics.TOP | Graphics.LEFT );
		}
	}

	void paintMenuDesk( Graphics g, int y )
	{
		// The desk spans between two border sprites, each placed one border width in from the
		// screen edge.
		final int xOfs = sprMenuBordersWidth + sprMenuBordersWidth;
		g.setColor( 0xffffff );
		g.fillRect( xOfs - 1, y , 240 - xOfs * 2 + 1, sprMenuBordersHeight );

		g.setColor( 0xd4003b );
		g.fillRect( xOfs - 1, y + 2, 240 - xOfs * 2 + 1, sprMenuBordersHeight - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( xOfs - 1, y + 2, 240 - xOfs * 2 + 1, sprMenuBordersHeight - 5 );
		
		sprMenuBorders.setFrame(0);
		sprMenuBorders.setPosition( sprMenuBordersWidth, y );
		sprMenuBorders.paint(g);

		sprMenuBorders.setFrame(1);
		sprMenuBorders.setPosition( 240 - xOfs, y );
		sprMenuBorders.paint(g);
	}

	void paintMainMenu( Graphics g ) {
        // menuHeight is not used; the main menu shows only the selected item.
        final int menuHeight = menuItemsCount * sprMenuItemHeight + sprMenuItemHeight;

		g.setClip( 0, 0, 240, 320 );
		final int BOX_Y = 320 - sprMenuBordersHeight - sprMenuBordersWidth;
		final int BOX_X = sprMenuBordersWidth + sprMenuBordersWidth;
		paintMenuDesk( g, BOX_Y );
		
		g.setColor( 0xffffff );
		
		drawCenterString( menuItems.elementAt( selectedMenuItem ).toString(),
				BOX_Y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g, this );
	
		sprMenuArrows.setFrame( 0 );
		sprMenuArrows.setPosition( BOX_X + Math.abs( leftArrowOfs ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
		
		sprMenuArrows.setFrame( 1 );
		sprMenuArrows.setPosition( 240 - sprMenuBordersWidth - sprMenuBordersWidth * 2 + Math.abs( rightArrowOfs ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
	}

	void paintGameMenu( Graphics g ) {
        final int menuHeight = ingameMenuItemsCount * sprMenuItemHeight + sprMenuItemHeight;

		g.setClip( 0, 0, 240, 320 );
		final int BOX_Y = ( 320 - sprMenuBordersHeight ) / 2;
		final int BOX_X = sprMenuBordersWidth + sprMenuBordersWidth;
		paintMenuDesk( g, BOX_Y );
		
		g.setColor( 0xffffff );
		
		drawCenterString( ingameMenuItems.elementAt( selectedMenuItem ).toString(),
				BOX_Y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g, this );
	
		sprMenuArrows.setFrame( 0 );
		sprMenuArrows.setPosition( BOX_X + Math.abs( leftArrowOfs ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
		
		sprMenuArrows.setFrame( 1 );
		sprMenuArrows.setPosition( 240 - sprMenuBordersWidth - sprMenuBordersWidth * 2 + Math.abs( rightArrowOfs ),
				BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
	}

	void paintInstructions( Graphics g ) {
		paintHint( g );
		g.setClip( 0, 0, 240, 320 );
		paintBackButton( g );
	}
	
	void paintVolumeBar( Graphics g, boolean selected, boolean on, int x, int y, int w, int h ){
		// Fill square
		if ( on )
			g.setColor( 0xfc9032 );
		else
			g.setColor( 0x04adec );
		g.fillRect( x, y, w, h );
		
		// Draw borders
		if ( selected )
			g.setColor( 0xfcbd59 );
		else
			g.setColor( 0xffffff );
		g.drawRect( x + 1, y + 1, w - 2, h - 2 );
		
		g.setColor( 0x0061a2 );
		g.drawRect( x, y, w, h );
	}

	void paintMenuHeader( Graphics g, int y, String s )
	{
		
		setFont( g, mediumFont );
		
		final int FONT_MARGIN = 2;
		final int width		= 102;
		final int height	= sprMenuBordersHeight;

		int x = 240 - width;
		int w = width;


		final int TEXT_WIDTH = selectedFont.stringWidth( s ) + 10;
		// When the text plus 10 px padding, the border width and 2 px no longer fit in 102, the
		// header widens to the left and stays flush with the right edge.
		if ( width < TEXT_WIDTH + sprMenuBordersWidth + 2 )
		{
			w = TEXT_WIDTH + sprMenuBordersWidth + 2;
			x = 240 - w;
		}

		g.setClip( 0, 0, 240, 320 );

		// Fill header area
		g.setColor( 0xffffff );
		g.fillRect( x , y, w, height );
		g.setColor( 0xd4003b );
		g.fillRect( x , y + 2, w, height - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( x , y + 2, w,  height - 5 );
		sprMenuBorders.setFrame( 0 );
		sprMenuBorders.setPosition( x - sprMenuBordersWidth + 2, y );
		sprMenuBorders.paint( g );

		// Header text
		int FONT_WIDTH = selectedFont.stringWidth( s );
		g.setColor( 0xffffff );
		drawString( s,
					240 - ( w + FONT_WIDTH ) / 2,
					y + ( sprMenuBordersHeight - ( FONT_HEIGHT + FONT_MARGIN ) ) / 2, g );

		// Restores the small font, which the other menu painters expect to be current.
		setFont( g, smallFont );
	}

	void paintMenuLine2( Graphics g, String left, String right, int y, boolean select ) {

		g.setClip( 0, 0, 240, 320 );
		
		g.setColor( 0xffffff );

		if ( select ) {
			g.setColor( 0x6c0c29 );
			g.fillRect( 2, y - 1, 240 - 4,  FONT_HEIGHT + 1 );
			
			g.setColor( 0xffffff );
		}
		
		// The highlight bar is drawn at full width first. Only the text is then clipped to the
		// hint area, inset by 10 px on each side.
		g.setClip( hintLeft + 10, 0, hintWidth - 20, 320 );

		drawLeftString( left.toLowerCase(), y, g, this );
		drawRightString( right.toLowerCase(), y, g, this );
	}
	
	void paintOptions( Graphics g )
	{
		final int MARGIN = FONT_HEIGHT + 1;
		final int MENU_LINES = 2;

		paintBackButton( g );
		paintRightButton( g, getString( "17" ) );
		
		g.setClip( 0, 0, 240, 320 );

		final int menuHeight = MENU_LINES * MARGIN + MARGIN;

		int frameY = ( 320 - menuHeight ) / 2;

		// Paint menu header
		paintMenuHeader( g, frameY - sprMenuBordersHeight - 2, getHashedString( "4" ) );

		// Paint options menu frame
		paintFrame( g, frameY, menuHeight );

		frameY += MARGIN / 2;
		g.setColor( 0xf000 );
		final int BAR_WIDTH = 100;

		final int barsStart = ( getWidth() - BAR_WIDTH ) / 2;
		final int barsEnd = getWidth() - barsStart;

		// A line is highlighted when its y falls in [clipY, clipY + MARGIN]. Subtracting 1 keeps
		// the next line, at exactly +MARGIN, outside the range.
		final int clipY = frameY + selectedOptionsMenuItem * MARGIN - 1;
		g.setColor( 0xffffff );
		// Music
		paintMenuLine2( g, getString( "13" ), musicOn ? getString( "19" ) : getString( "20" ),
				frameY, frameY >= clipY && frameY <= clipY + MARGIN );
		frameY += MARGIN;
		// Volume
		String s = new String( String.valueOf( musicVol ) + "%" );
		paintMenuLine2( g, getString( "14" ), s,
				frameY, frameY >= clipY && frameY <= clipY + MARGIN );
		frameY += MARGIN;
	}

	/**
	 * Mode 15 paints the end screen alone. All other listed modes except 21 draw the game first
	 * and then an overlay. Unlisted modes paint nothing.
	 */
	void paint_Game( Graphics g )
	{
		switch( mode )
		{
			case 5:
				paintGame( g );

				if ( hintVisible )
					paintHint( g );
			break;

			case 4:
				paintGame( g );
				paintGameMenu( g );
			break;
			case 6:
				paintGame( g );
				paintLevelDone( g );
			break;

			case 15:
				paintGameEnd( g );
			break;

			case 16:
				paintGame( g );
				paintLevelFailed( g );
			break;

			case 21:
				g.setColor( 0x000000 );
				g.fillRect( 0, 0, 240, 320 );

				g.setColor( 0xffffff );
				drawCenterString( getHashedString( "22" ), 320 - 2 * FONT_HEIGHT, g, this );
			break;

			case 19:
				paintGame( g );
				paintOptions( g );
			break;

			case 14:
				paintGame( g );
				g.setClip( 0, 0, 240, 320 );
				paintFiveToContinue( g );
			break;
		}
	}

	/** Controls if resource is visible on screen.
	 * @param x Resource horizontal position.
	 * @param y Resource vertical position.
	 * @param w Resource width.
	 * @param h Resource height.
	 * @return true if resource is visible, otherwise false.
	 */
	static final boolean isVisible( int x, int y, int w, int h )
	{
		// The screen is a 240x320 window into the level at (scrollX, scrollY). The comparisons are
		// inclusive, so a resource that only touches an edge still counts as visible.
		if ( x > scrollX + 240 )
			return false;

		if ( x + w < scrollX )
			return false;

		if ( y > scrollY + 320 )
			return false;

		if ( y + h < scrollY )
			return false;

		return true;
	}

	void paintTime( Graphics g )
	{
	}

	void paintGame( Graphics g ) {
		final int HALF_NUMBER_HEIGHT = numberHeight / 2;
		ftl.iX = -scrollX;
		ftl.iY = -scrollY;
    
		// Clips the play field to the top 286 px. Rows 286..320 are the 34 px status strip below.
		g.setClip( 0, 0, 240, 286 );
		
		ftl.paintFastLayer( g );
		paintBonuses( g );
		paintActions( g );
		paintSquirrels( g );
		paintParticles( g );
		
		g.setClip( 0, 0, 240, 286 );
		
		if ( selectedSquirrel == -1 )
		{
			// Falls back to a 26x26 outline when the selector image is not loaded.
			if ( resImage[ 33 ] != null )
			{
				g.drawImage( resImage[ 33 ], selectorPosX - scrollX, selectorPosY - scrollY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				g.setColor( 0x00ffff );
				g.drawRect( selectorPosX - scrollX, selectorPosY - scrollY, 26, 26 );
			}
		}

		// Paint stats area
		g.drawImage( resImage[38], 0, 0, Graphics.TOP | Graphics.LEFT );
		g.drawImage( resImage[39], 240, 0, Graphics.TOP | Graphics.RIGHT );

		// Speed
		sprites[45].setFrame( fastTime ? 0 : 1 );
		sprites[45].paint( g );

		// Number of active squirrels
		stringBuffer.setLength( 0 );
		stringBuffer.append( getActiveSquirrels() );
		// Right-aligns the count against x = 25. "12" starts at 17.
		drawNumbers( stringBuffer.toString(), 25 - stringBuffer.length() * 4, 4, g );

		// Time
		final int seconds = levelTime / 1000;
		final int minutes = seconds / 60;
		final int TIME_SEC = seconds % 60;

		stringBuffer.setLength( 0 );
		stringBuffer.append( minutes ).append( ':' );
    if ( TIME_SEC < 10 ) {
			stringBuffer.append( '0' );
		}
		stringBuffer.append( TIME_SEC );
		// Right-aligns the time at about 4 px per character. "1:05" starts at 240 - 16 - 5 = 219.
		final int TIME_X = 240 - stringBuffer.length() * 4 - 5;
  	drawNumbers( stringBuffer.toString(), TIME_X, 4, g );

		// Refresh status area
		if ( refreshStatus || ( mode != 5 ) )
		{

			int posY =  286;
          g.setClip( 0, 0, 240, 320 );
			// Falls back to a flat strip with a black top line when the image is not loaded.
			if ( resImage[ 37 ] != null )
			{
				g.drawImage( resImage[ 37 ], 0, posY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				g.setColor( 0x0a4885 );
				g.fillRect( 0, 286, 240, 34 );
				g.setColor( 0x000000 );
				g.fillRect( 0, 286, 240, 1 );
			}
			
			int posX = 2;

			posY = 289;

			// Paint remaining abilities
			for( int i = 0; i < 6; ++i ) {
				// -1979 marks an ability the level does not offer. posX is not advanced for it, so
				// the remaining icons pack to the left. The same skip must stay in all three loops
				// or counts and icons drift apart.
				if ( squirrelAbility[ i ] == -1979 ) {
					continue;
				}

				sprites[42].setFrame( i );
				sprites[42].setPosition( posX, posY );
				sprites[42].paint( g );

				posX += 18;
			}

			if ( selectedSquirrel != -1 ) {
				sprites[42].setPosition( posX, posY );
				sprites[42].setFrame( 6 );
				sprites[42].paint( g );

				// Ability highlights are drawn only while the selected squirrel has both state and
				// pending state 0.
				if ( squirrelState[ selectedSquirrel ] == 0 
					&& squirrelPState[ selectedSquirrel ] == 0 ) {
					int selectedGUIOffset = 2;
					for( int i = 0; i < 6; i++ ) {
						if ( squirrelAbility[ i ] == -1979 ) {
							continue;
						}

						sprites[40].setFrame( i );
						sprites[40].setPosition( selectedGUIOffset, posY );
						sprites[40].paint( g );

						selectedGUIOffset += 18;
					}
				}

			}

			// Speed indicator
			sprites[41].setFrame( fastTime ? 1 : 0 );
			sprites[41].setPosition( 221, posY );
			sprites[41].paint( g );

			// Paint remaining ability counts
			posX = 8;

			posY = 289 + 10;

			for( int i = 0; i < 6; ++i )
			{
				if ( squirrelAbility[ i ] == -1979 ) {
					continue;
				}

				stringBuffer.setLength( 0 );
				stringBuffer.append( squirrelAbility[ i ] );
				drawNumbers( stringBuffer.toString(), posX, posY, g );

				posX += 18;
			}

			// Clears the request so the strip is not redrawn every frame in mode 5.
			refreshStatus = false;
		}
	}

	void drawBar( Graphics g, int[] clBar, int x, int y, int w, int tickStart, int tickTotal )
	{
		// Fill width is w * tickStart / tickTotal, computed on whole seconds in 8.8 fixed point.
		// For example, tickStart 30000, tickTotal 60000 and w 100 give (30 << 16) / (60 << 8) =
		// 128, then 128 * 25600 >> 16 = 50. tickTotal below 1000 divides by zero. The ratio is
		// truncated to steps of 1/256.
		final int fill = ( ( tickStart / 1000 ) << 8 << 8 ) / ( ( tickTotal / 1000 ) << 8 ) * ( w << 8 ) >> 8 >> 8;

		g.setColor( clBar[0] );
		g.fillRect( x, y, w, 5 );

		g.setColor( clBar[1] );
		g.fillRect( x, y, w, 2 );
		
		g.setColor( clBar[2] );
		g.fillRect( x, y, fill, 4 );
		
		g.setColor( clBar[3] );
		g.fillRect( x, y, fill, 2 );
		
		g.setColor( clBar[4] );
		g.fillRect( x, y + 4, fill, 1 );

		g.setColor( 0x000000 );
		g.drawRect( x, y, w - 1, 5 );
	}
	
	void paintMessageWindow( Graphics g, int x, int y, int w, int h, String s )
	{
		g.setColor( 0x000000 );
		g.fillRect( x + 2, y + 2, w, h );

		g.fillRect( x, y, w, h );

		g.setColor( 0x000000 );
		g.drawRect( x, y, w, h );

		drawString( s, x + 20, y + 3, g );
	}

	void paintCenteredMessageWindow( Graphics g, String msg )
	{
		final int W = selectedFont.stringWidth( msg ) + 40;
		final int H = FONT_HEIGHT + 6;
		paintMessageWindow( g, ( 240 - W ) / 2, ( 320 - H ) / 2, W, H, msg );
	}
}
