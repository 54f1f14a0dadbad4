import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

//--------------------------------------------------------------------------------------------
class Game extends GameCanvas implements Runnable{

	static Enumeration e;
	static final StringBuffer stringBuffer = new StringBuffer();
	
	static Sprite[] sprites = null;
	static int sprMenuBordersHeight;
	static Image imgTilesForeground;

	static Font selectedFont = smallFont;
	int FONT_HEIGHT;
	
	static int mode;
	
	static int[] crc_table;

	static int dataptr;
	static byte[] data;
	//--------------------------------------------------------------------------------------------
	public static final void writeInt(long l) {
	    // Writes the low 32 bits of l big-endian and advances dataptr by 4; the caller must leave
	    // 4 free bytes in data.
	    data[dataptr++] = (byte)((l >>> 24) & 0xFF);
	    data[dataptr++] = (byte)((l >>> 16) & 0xFF);
	    data[dataptr++] = (byte)((l >>> 8 ) & 0xFF);
	    data[dataptr++] = (byte)((l       ) & 0xFF);
	}
	//--------------------------------------------------------------------------------------------
	public static final long calc_crc(byte[] b, int off, int len) {
	    // CRC-32 over len bytes from off, using the 256-entry crc_table; the result is masked to
	    // an unsigned 32-bit value, and len 0 gives 0.
	    int crc = 0xffffffff;
	    
	    while(--len >= 0) {
	        // The byte sign-extends in the XOR, but the & 0xff keeps only its low 8 bits, so
	        // negative bytes index the table correctly.
	        crc = crc_table[(crc ^ b[off++]) & 0xff] ^ (crc >>> 8);
	    }
	    return (crc ^ 0xffffffff) & 0xffffffffL;
	}
	//--------------------------------------------------------------------------------------------
	public byte[] readFile(String name, int offset, int size)
	{
	    InputStream is = null;
	    try
	    {
	        is = getClass().getResourceAsStream("/" + name);

			is.skip(offset);

	        // A size of 0 means the length is stored in the file as a 4-byte big-endian prefix at
	        // offset.
	        if (size == 0)
	            size = (is.read() & 0xFF) << 24 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 8 | (is.read() & 0xFF);

			byte[] buffer = new byte[size];
			int bytesR = 0, bytesT = 0;
			bytesT = is.read(buffer, 0, buffer.length);

	        is.close();
			is = null;
			garbageCollect();
	        return buffer;
	    }
	    catch(Exception e)
	    {
			is = null;
			e.printStackTrace();
			garbageCollect();
	        return null;
	    }
	}
	//--------------------------------------------------------------------------------------------
	public final Image[] loadTilesFromBin(String name, byte[] palette)
	{
	    DataInputStream dis = null;
	    try
	    {
	        // The name is passed unchanged, so a name without a leading "/" resolves relative to
	        // this class's package.
	        dis = new DataInputStream(this.getClass().getResourceAsStream(name));
			
	        // Layout: one count byte, then per tile a width byte, a height byte and width*height
	        // palette-index bytes.
	        char count = (char)dis.readUnsignedByte();
			Image[] tiles = new Image[count];
	        char w, h;
			byte[] gfx;
			Image img;
	        for (int i = 0; i < count; i++)
	        {
	            w = (char)dis.readUnsignedByte();
	            h = (char)dis.readUnsignedByte();
				int size = w * h;
	            gfx = new byte[size];
	            dis.read(gfx, 0, gfx.length);

				try {
					// The palette is RGB triples, so its length / 3 is the number of colours.
					img = pngcreate(w, h, palette.length / 3, gfx, palette, 0, 0, 0, 0);
				} catch (Exception e) { img = null; }

				tiles[i] = img;
				img = null;
				gfx = null;
				garbageCollect();
	        }
	        dis.close();
	        return tiles;
	    }
	    catch (Exception ex)
	    {
	        return null;
	    }
	}
	//--------------------------------------------------------------------------------------------
	static final int getRandomInt(int max) {
		// The result keeps the sign of nextInt(), so it lies in (-max, max).
		return randGenerator.nextInt() % max;
	}
	//--------------------------------------------------------------------------------------------
	static final int getRandomUInt(int max) {
		// Always in [0, max).
		return Math.abs(randGenerator.nextInt() % max);
	}
	//--------------------------------------------------------------------------------------------
	static final byte getRandomByte(int max) {
		// Cast to byte, so a max above 128 can wrap to negative values.
		return (byte)Math.abs(getRandomInt(max));
	}
	//--------------------------------------------------------------------------------------------
	static final Random randGenerator;
	//--------------------------------------------------------------------------------------------
	static boolean musicOn;
	static byte musicVol;
	private Player musicPlayer;
	private static int iMusicLoop;

	//--------------------------------------------------------------------------------------------
	public void playSong(String name, int loop)
	{
		if (!musicOn) return;
        // Only one player exists at a time; the previous one is released first.
        stopMusic();
		{
			try
			{
				musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				// The volume is set after realize() and prefetch(), before start(), so the song
				// does not start at the old level.
				setMusicVol(musicVol);
				iMusicLoop = loop;
				musicPlayer.setLoopCount(loop);
				musicPlayer.start();
			}
			catch (Exception e) { }
		}
	}
	//--------------------------------------------------------------------------------------------
	public void setMusicVol(int a) {
		if (musicPlayer == null) return;
		VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
		vc.setLevel(a);
	}
	//--------------------------------------------------------------------------------------------
	public boolean musicPlaying() {
		if (musicPlayer == null) return false;
		return (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
	}
	//--------------------------------------------------------------------------------------------
	static void vibrate(int a)
	{
	}
	//--------------------------------------------------------------------------------------------
	final void stopMusic()
	{
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer = null;
			}
		}
		catch (Throwable e) { }
	}
	//--------------------------------------------------------------------------------------------
	static int collisionsWidth, collisionsHeight;
    static byte[][] collisions;
	static int[] modifiedCollisions;

	static final void resetCollisions() {
		modifiedCollisions = null;
		garbageCollect();
	}
	//--------------------------------------------------------------------------------------------
	static final void initCollisions(int levelWidth, int levelHeight) {
		levelWidthPx = levelWidth;
		levelHeightPx = levelHeight;
		// Cells are 20 px, rounded to nearest; loadLevel passes width * 20, so (20w + 10) / 20
		// gives back exactly w.
		collisionsWidth = (levelWidth + 10) / 20;
		collisionsHeight = (levelHeight + 10) / 20;

		Game.resetCollisions();
		
		collisions = new byte[collisionsWidth][collisionsHeight];
		// Room for one modified cell in three, e.g. a 30x20 grid tracks up to 200 cells.
		modifiedCollisions = new int[collisionsWidth * collisionsHeight / 3];
		resetIntsArray(modifiedCollisions);
	}
	//--------------------------------------------------------------------------------------------
	static final void setCollision(int x, int y, byte state) {
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = state;
	}
	//--------------------------------------------------------------------------------------------
	static final void modifyCollision(int x, int y, byte state) {
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = state;
		//add coordinates to collision buffer to keep track of modified terrain cells
		addUniqueIntToArray(modifiedCollisions, y * collisionsWidth + x);	
	}

	final void removeCollision(int x, int y) {
		modifyCollision(x, y, (byte)0);
		updateClifCollisions();
	}
	//--------------------------------------------------------------------------------------------
	static final byte getCollision(int x, int y) {
		// Cells outside the grid read as 10, a non-empty value.
		if (x < 0) return 10;
		if (y < 0) return 10;
		if (x >= collisionsWidth) return 10;
		if (y >= collisionsHeight) return 10;
		
		return collisions[x][y];
	}
	//--------------------------------------------------------------------------------------------
	final boolean isPit(int x, int y) {
		int empty = 0;
	
		if (x < 0) return false;
		if (x > collisionsWidth - 1) return false;
	
		for (int i = y; i < collisionsHeight && empty < 2; i++) {
			if (collisions[x][i] != 0) break;
			empty++;
		}
		
		return empty >= 2;
	}
	//--------------------------------------------------------------------------------------------
	final void updateClifCollisions() {
		int x, y, i;
				
		for (x = 0; x < collisionsWidth; x++)
		for (y = 1; y < collisionsHeight - 2; y++)
		{
			if (collisions[x][y - 1] != 0) continue;
			if (collisions[x][y] != 1 && collisions[x][y] != 2) continue;

			if (x > 0 && collisions[x - 1][y] == 0)
			{
				boolean hillEdge = false;

				for (i = 1; i <= 3 && !hillEdge; i++) {
					byte s = collisions[x - 1][y + i];
					if (s == 1 || s == 2 || s == 4) hillEdge = true;
				}
				if (!hillEdge && collisions[x - 1][y - 1] == 0)
					collisions[x - 1][y - 1] = 3;
			}

			if (x < collisionsWidth - 1 && collisions[x + 1][y] == 0)
			{
				boolean hillEdge = false;

				for (i = 1; i <= 3 && !hillEdge; i++) {
					byte s = collisions[x + 1][y + i];
					if (s == 1 || s == 2 || s == 4) hillEdge = true;
				}
				if (hillEdge) continue;
				if (collisions[x + 1][y - 1] != 0) continue;

				// This mark is seen when column x + 1 is scanned, so the cell below it no longer
				// counts as surface.
				collisions[x + 1][y - 1] = 3;
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	static final void saveCollisions(DataOutputStream dos) {
		try
		{
			// Record format: an int count, then per cell an int index and the cell's current value
			// byte.
			int size = intsInArray(modifiedCollisions);

			dos.writeInt(size);
		
			int x, y;
			for (int i = 0; i < size; i++) {
				int n = intInArray(modifiedCollisions, i);
				dos.writeInt(n);

				y = n / collisionsWidth;
				x = n % collisionsWidth;
				
				byte c = collisions[x][y];
				dos.writeByte(c);
			}
		}
		catch (Exception e) {}
	}
	//--------------------------------------------------------------------------------------------
	final void loadCollisions(DataInputStream dis) {
		try
		{
			int n = dis.readInt();

			int x, y, cell;
			byte c;
			for (int i = 0; i < n; i++) {
				cell = dis.readInt();
				y = cell / collisionsWidth;
				x = cell % collisionsWidth;
				c = dis.readByte();

				// Replayed through modifyCollision so the cells are tracked again for the next
				// save.
				modifyCollision(x, y, c);

				// re-initialize the terrain cell in FTL
				if (collisions[x][y] == 0) resetTile(x, y);
			}
		}
		catch (Exception e) {}
	}
	//--------------------------------------------------------------------------------------------
	final void releaseLevel()
	{
		if (ftl != null) ftl.release(false);
		ftl = null;
		garbageCollect();
	}
	//--------------------------------------------------------------------------------------------
	final void updateLoadingProgress()
	{
	}
	//--------------------------------------------------------------------------------------------
	final void loadLevel(int level)
	{
		try
		{
			releaseLevel();
			
			// Layout: char layer count, char width and char height in cells, then layers, each
			// starting with a char.
			InputStream is = getClass().getResourceAsStream("/" + level + ".b");
			DataInputStream dis = new DataInputStream(is);

			int layers = dis.readChar();
			int layer = 0;

			levelWidth = dis.readChar();
			levelHeight = dis.readChar();

			// Any exception below abandons the load silently, leaving whatever was built so far.
			Game.initCollisions(levelWidth * 20, levelHeight * 20);
			int n1 = -1, n2 = -1, n3 = -1, n4 = -1, n5 = -1;
			
			ftl = new FTL();
			ftl.setTileSet(0, imgTilesForeground, 20, 20);
			ftl.setCellMap(levelWidth, levelHeight);
			ftl.setViewPort(240, 286, backgroundColor);

			for (layer = 0; layer < layers; layer++)
			{
				updateLoadingProgress();
				dis.readChar();

				switch (layer) {
					case 0:
						{
							dis.readChar();
							// Foreground cells are stored column by column, x outer.
							for (int x = 0; x < levelWidth; x++)
							for (int y = 0; y < levelHeight; y++)
							{
								char cell = dis.readChar();
								ftl.setCell(0, x, y, (char)cell);
							}
						}
						break;
					case 1:
						{
							int eX = levelHeight;
							int eY = levelWidth;
							
							// Collision bytes are stored row by row, y outer; eX holds the height
							// and eY the width.
							for (int y = 0; y < eX; y++)
							for (int x = 0; x < eY; x++)
							{
								if ((x * y) % 20 == 0) updateLoadingProgress();

								byte c = dis.readByte();
								Game.setCollision(x, y, c);
							}
						}
						break;
					case 2:
						{
							short n;

							n = dis.readShort();
							// Only the last start record takes effect.
							for (int i = 0; i < n; i++) {
								squirrelsToCreate = (byte)dis.readChar();
								squirrelsToSave = (byte)dis.readChar();
								// Seconds in the file, milliseconds in levelTime.
								levelTime = dis.readChar() * 1000;
								spawnPosX = dis.readInt();
								spawnPosY = dis.readInt();
							}

							n = dis.readShort(); // bonuses
							for (int i = 0; i < n; i++) {
								n1 = dis.readChar();
								n2 = dis.readChar();
								n3 = dis.readInt();
								n4 = dis.readInt();
								createBonus(n3, n4, n1, n2);
							}

							n = dis.readShort(); //abilities
							for (int i = 0; i < n; i++) {
								n1 = dis.readChar();
								n2 = dis.readChar();
								squirrelAbility[n1] = (byte)n2;
							}
							
							n = dis.readShort(); //actions
							for (int i = 0; i < n; i++) {
								n1 = dis.readChar();
								n2 = dis.readInt();
								n3 = dis.readInt();
								int k = createAction(n2, n3, (char)n1, (byte)1);
								actionState[k] = 1;
							}
						}
						break;
				}
			}
		}
		catch (Exception e)	{ }
    }
	//--------------------------------------------------------------------------------------------
	FTL ftl;
	static Vector hintLines;
	static int hintLinesOnPage;
	static int hintPage;
	static int hintPages;
	static int hintWidth;
	static int hintHeight;
	static int hintLeft;
	static int hintTop;
	static int hintBottom;
	final void prepareHint(int hintHeight)
	{
		hintLines = null;
		garbageCollect();

		int spacer = FONT_HEIGHT + 1;
		int hintWidthR = 240 - hintWidth;
		// hintHeight must be at least two spacers, or this is 0 and the page count divides by
		// zero.
		hintLinesOnPage = hintHeight / spacer - 1;
		// The text is read from stringBuffer, so the caller must fill it first.
		String hintLinesR = stringBuffer.toString();
		// 240 - hintWidthR - 6 is hintWidth - 6.
		hintLines = separateText(hintLinesR, 240 - hintWidthR - 6);
		// Rounded up, e.g. 150 px with 14 px font gives 9 lines per page, and 20 lines give 3
		// pages.
		hintPages = hintLines.size() / hintLinesOnPage +
					(hintLines.size() % hintLinesOnPage > 0 ? 1 : 0);
		hintPage = 0;
	}
	//--------------------------------------------------------------------------------------------
	final void releaseHintData()
	{
		stringBuffer.setLength(0);
		hintLines = null;

		garbageCollect();
	}
	//--------------------------------------------------------------------------------------------
	final void prepareHintFromFile(String file, int hintHeight) {
		// prepareHint reads stringBuffer, so the resource must be loaded first.
		loadTextResource(file);
		prepareHint(hintHeight);
	}
	//--------------------------------------------------------------------------------------------
	void paintFrame(Graphics g, int y, int height) {
		g.setColor(0xFFFFFF);
		g.fillRect(-2, y, 242, height);
		g.setColor(0xD4003B);
		g.fillRect(-2, y + 2, 242, height - 5);
		g.setColor(0xD4003B);
		g.drawRect(-2, y + 2, 242, height - 5);
	}
	//--------------------------------------------------------------------------------------------
	void paintHintFrame(Graphics g, int hintHeight)
	{
		Game.hintHeight = hintHeight;
		// Centred on the 320 px screen, e.g. a height of 150 gives 85.
		hintTop = (320 - Game.hintHeight) / 2;

		g.setClip(0, 0, 240, 320);

		int hintOffsetY = (-FONT_HEIGHT) / 2;
		int y = hintTop + hintOffsetY;
		hintBottom = y + Game.hintHeight;

		paintFrame(g, y, Game.hintHeight);
	}
	//--------------------------------------------------------------------------------------------
	void paintHintLines(Graphics g, int offsetY)
	{
		int l1 = hintPage * hintLinesOnPage;
		int h1 = hintLines.size();
		int spacerY = FONT_HEIGHT + 1;

		// number of lines to paint
		int lCount = h1 - l1;
		
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFF<<16 | 0xFF<<8 | 0xFF); 
		
		int w1 = 0;
		for (int i = l1; i < h1 && i < l1 + hintLinesOnPage; i++)
		{
			// stringBuffer can be reused here because the hint text was already split into
			// hintLines.
			stringBuffer.setLength(0);
			stringBuffer.append((String)hintLines.elementAt(i));
			w1 = selectedFont.stringWidth(stringBuffer.toString());
			int xP = 0;
			if (stringBuffer.length() != 0) {
				int offset = 0;

				// A "#" line must have a second character; that digit selects the icon frame ('0'
				// is frame 0), the row is shaded and the text shifts 17 px right.
				if (stringBuffer.charAt(0) == '#') {
					char ch = stringBuffer.charAt(1);
					stringBuffer.delete(0, 2);
					g.setColor(0x510F25);
					g.fillRect(0, hintTop + offsetY +
						(i - l1) * spacerY - 1,	240, spacerY);
					g.setColor(0xFF<<16 | 0xFF<<8 | 0xFF);
					sprites[43].setFrame(ch - 48);
					sprites[43].setPosition(hintLeft + (hintWidth - w1) / 2,
						hintTop + offsetY + (i - l1) * spacerY - (16 - spacerY));
					sprites[43].paint(g);
					xP += 17;
				}

				drawString(stringBuffer.toString(),
					hintLeft + (hintWidth - w1) / 2 + xP,
					hintTop + offsetY + (i - l1) * spacerY, g);

				offsetY += offset;
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	void paintHintPageNumbers(Graphics g)
	{
		if (hintPages > 1) {
			stringBuffer.setLength(0);
			stringBuffer.append(hintPage + 1); stringBuffer.append("/"); stringBuffer.append(hintPages);
			paintRightButton(g, stringBuffer.toString());
		}
	}
	//--------------------------------------------------------------------------------------------
	void paintHint(Graphics g)
	{
		int spacerY = FONT_HEIGHT + 1;

		// Frame height is the page's lines plus half a spacer and 2 px, e.g. 9 lines of 15 px
		// gives 144.
		paintHintFrame(g, hintLinesOnPage * spacerY + 2 + spacerY / 2);
		paintHintLines(g, 0);
		paintHintPageNumbers(g);
		if (mode == 5) paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString("9"));
		else if (mode == 12) paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString("6"));
		else paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString("5"));
	}
	//--------------------------------------------------------------------------------------------
	static int spawnPosX, spawnPosY;
	static int squirrelsToSave;
	static int squirrelsToCreate;
	static int[] squirrelAbility;
	static int levelTime;
	static int levelWidth, levelHeight, levelWidthPx, levelHeightPx;
	static int backgroundColor;

	static int[] actionX;//x position of object
	static int[] actionY;
	static int[] actionX1;
	static int[] actionY1;
	static int[] actionX2;
	static int[] actionY2;
	static byte[] actionDir;
	static char[] actionType;
	static byte[] actionFrame;
	static byte[] actionSwitch;
	static byte[] actionObject;
	static byte[] actionState;

	static Sprite[] sprAction;
	static byte[] sprActionWidth;
	static byte[] sprActionHeight;

	static final void setActionSpr(int index) {
		// Width and height are stored as bytes, so sprites larger than 127 px wrap negative.
		sprAction[index] = sprites[actionType[index]];
		sprActionWidth[index] = (byte)sprAction[index].getWidth();
		sprActionHeight[index] = (byte)sprAction[index].getHeight();
	}
	//--------------------------------------------------------------------------------------------
	static final int getFreeActionIdx() {
		for (int i = actionX.length - 1; i >= 0; i--) {
			// -1979 marks a free slot; the scan returns the highest free index.
			if (actionX[i] == -1979) return i;
		}
		return -1;
	}
	//--------------------------------------------------------------------------------------------
	static final int createAction(int x, int y, char type, byte dir) {
		int i = Game.getFreeActionIdx();
		// Returns -1 when all slots are taken.
		if (i == -1) return -1;

		actionX[i] = x;
		actionY[i] = y;
		actionX1[i] = actionX[i];
		actionY1[i] = actionY[i];
		actionX2[i] = 0;
		actionY2[i] = 0;
		actionDir[i] = dir;
		actionType[i] = type;
		actionFrame[i] = 0;
		actionSwitch[i] = 0;
		actionState[i] = 0;
		actionObject[i] = 0;

		setActionSpr(i);
		
		return i;
	}
	//--------------------------------------------------------------------------------------------
	static final void saveActions(DataOutputStream dos) {
		try
		{
			// Per used slot: six ints, dir byte, type char, then frame, switch and state bytes;
			// actionObject is not written.
			dos.writeInt(Game.intsInArray(actionX));
			for (int i = 0; i < 80; i++) {
				if (actionX[i] != -1979) {
					dos.writeInt(actionX[i]);
					dos.writeInt(actionY[i]);
					dos.writeInt(actionX1[i]);
					dos.writeInt(actionY1[i]);
					dos.writeInt(actionX2[i]);
					dos.writeInt(actionY2[i]);
					dos.writeByte(actionDir[i]);
					dos.writeChar(actionType[i]);
					dos.writeByte(actionFrame[i]);
					dos.writeByte(actionSwitch[i]);
					dos.writeByte(actionState[i]);
				}
			}		
		}
		catch (Exception e) {}
	}
	//--------------------------------------------------------------------------------------------
	static final void loadActions(DataInputStream dis) {
		try
		{
			Game.resetIntsArray(actionX);
			int n = dis.readInt();

			for (int i = 0; i < n; i++) {
				// Slots are refilled from the highest free index, so actions may land at different
				// indices than when saved.
				int k = getFreeActionIdx();
				actionX[k] = dis.readInt();
				actionY[k] = dis.readInt();
				actionX1[k] = dis.readInt();
				actionY1[k] = dis.readInt();
				actionX2[k] = dis.readInt();
				actionY2[k] = dis.readInt();
				actionDir[k] = dis.readByte();
				actionType[k] = (char)dis.readChar();
				actionFrame[k] = dis.readByte();
				actionSwitch[k] = dis.readByte();
				actionState[k] = dis.readByte();

				setActionSpr(k);
			}
		}
		catch (Exception e) {}
	}
}
