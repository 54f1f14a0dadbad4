import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

class Game extends GameCanvas implements Runnable {

  void paintLevelDone(Graphics g) {
    g.setClip(0, 0, 240, 320);
    int desky = (320 - sprMenuBordersHeight) / 2;
    if (levelDoneDelay > 0) {
      // The delay is shifted left by 16, so it must stay below 32768. Example: a delay of 1000
      // gives 65536000 / 64000 = 1024, then 1024 * 43520 >> 16 = 680 pixels above centre. Each
      // paint lowers the desk by about 27 pixels.
      desky -= ((((((levelDoneDelay << 8) << 8) / (320 * 200)) * (43520)) >> 8) >> 8);
    }
    paintMenuDesk(g, desky);
    g.setColor(0xFFFFFF);
    stringBuffer.setLength(0);
    stringBuffer.append(getHashedString("24"));
    stringBuffer.append(" ");
    stringBuffer.append((level));
    stringBuffer.append(" ");
    stringBuffer.append(getHashedString("25"));
    g.setColor(0xFFFFFF);
    drawCenterString(stringBuffer.toString(), desky + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
    levelDoneDelay -= 40;
  }

  void paintLevelFailed(Graphics g) {
    g.setClip(0, 0, 240, 320);
    int desky = (320 - sprMenuBordersHeight) / 2;
    if (levelDoneDelay > 0) {
      desky -= ((((((levelDoneDelay << 8) << 8) / (320 * 200)) * (43520)) >> 8) >> 8);
    }
    paintMenuDesk(g, desky);
    g.setColor(0xFFFFFF);
    stringBuffer.setLength(0);
    stringBuffer.append(getHashedString("24"));
    stringBuffer.append(" ");
    stringBuffer.append((level + 1));
    stringBuffer.append(" ");
    stringBuffer.append(getHashedString("26"));
    g.setColor(0xFFFFFF);
    drawCenterString(stringBuffer.toString(), desky + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
    levelDoneDelay -= 40;
  }

  void paintGameEnd(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.drawImage(imgEnding, 240 / 2, 0, Graphics.HCENTER | Graphics.TOP);
    paintHintLines(g, (imgEnding.getHeight() - hintTop));
    paintHintPageNumbers(g);
    paintLeftButton(g, getString("3"));
  }


  static Image imgEnding;

  static Enumeration e;
  static final StringBuffer stringBuffer = new StringBuffer();
  static Image resImage[] = new Image[52];
  static int sprMenuBordersHeight;
  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static Font selectedFont = smallFont;
  int FONT_HEIGHT;
  static int transitionMode = 0;
  static int transitionCounter = 0;
  static int hintWidth;
  static int hintTop;


  static final void startTransition() {
    transitionMode = 1;
    transitionCounter = 0;
  }

  final void transitionFadeIn() {
    // The counter moves only inside paint_Transition, so this loop needs serviceRepaints to reach
    // paint. It returns once mode leaves 1, with the screen fully black.
    for (startTransition(); ; ) {
      repaint();
      serviceRepaints();
      if (transitionMode == 0) {
        return;
      }
      if (transitionMode == 1) {
        continue;
      } else {
        break;
      }
    }
  }

  /**
   * This only runs after a fade-in has reached mode 2. It uncovers the screen until the counter is
   * back at 0.
   */
  final void transitionFadeOut() {
    if (transitionMode == 2) {
      for (; ; ) {
        repaint();
        serviceRepaints();
        if (transitionMode == 0) {
          return;
        }
      }
    }
  }

  void paint_Transition(Graphics g) {
    if (transitionMode != 0) {
      if (transitionMode == 1) {
        if (transitionCounter < 10) {
          transitionCounter++;
        } else {
          transitionMode = 2;
        }
      } else {
        if (transitionCounter > 0) {
          transitionCounter--;
        } else {
          transitionMode = 0;
        }
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      // This is 16.16 fixed point. At counter 10 the bars are 120 wide at each side and 160 high
      // at top and bottom, covering the 240x320 screen. At counter 1 they are 11 and 15.
      int s1 = (((((((transitionCounter << 8) << 8) / (10 * 2 * 128)) * (128 * 3 * 80)) >> 8) >> 8));
      int s2 = (((((((transitionCounter << 8) << 8) / (10 * 2 * 128)) * (128 * 4 * 80)) >> 8) >> 8));
      g.fillRect(0, 0, 240, s2);
      g.fillRect(0, 320 - s2, 240, s2);
      g.fillRect(0, 0, s1, 320);
      g.fillRect(240 - s1, 0, s1, 320);
    }
  }



  public void paint(Graphics g) {
    setFont(g, smallFont);
    paint_Game(g);
    paint_Menu(g);
    paint_Splash(g);
    // The transition is painted last so its bars cover the game, menu and splash.
    paint_Transition(g);
  }




  static RecordStore rsobj_settings = null;
  static RecordStore rsobj_loadsave = null;
  static boolean musicOn;
  static byte musicVol;

  static int selectorPosX;
  static int selectorPosY;
  static int selectorSpdX;
  static int selectorSpdY;
  static int playerScore;
  static int level;
  static int levelTime;
  static int scrollX;
  static int scrollY;
  int levelDoneDelay;


  private final void defaultSettings() {
    musicOn = true;
    musicVol = 40;
  }

  private final void createSettings() {
    try {
      rsobj_settings = RecordStore.openRecordStore("A", true);
      if (rsobj_settings.getNumRecords() == 0) {
        ByteArrayOutputStream baos;
        DataOutputStream data = new DataOutputStream(baos = new ByteArrayOutputStream());
        data.writeBoolean(musicOn);
        data.writeByte(musicVol);
        rsobj_settings.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      }
      rsobj_settings.closeRecordStore();
    } catch (Exception e) {
    }
  }

  final void loadSettings() {
    boolean recordLoadFailed = true;
    try {
      rsobj_settings = RecordStore.openRecordStore("A", false);
      // Any failure sets the flag false, including a missing store, an empty store or a short
      // record. False then writes defaults, so true here means the read worked.
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(rsobj_settings.getRecord(rsobj_settings.enumerateRecords(null, null, false).nextRecordId())));
      musicOn = data.readBoolean();
      musicVol = data.readByte();
      rsobj_settings.closeRecordStore();
    } catch (Exception e) {
      recordLoadFailed = false;
    }

    if (recordLoadFailed == false) {
      defaultSettings();
      createSettings();
    }
  }

  static final void saveSettings() {
    try {
      rsobj_settings = RecordStore.openRecordStore("A", false);
      ByteArrayOutputStream baos;
      DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
      dos.writeBoolean(musicOn);
      dos.writeByte(musicVol);
      // Record id 1 is the single record added by createSettings, the first id in a new store.
      rsobj_settings.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      rsobj_settings.closeRecordStore();
      baos = null;
      dos = null;
    } catch (Exception e3) {
    }
  }


  private void saveGame(DataOutputStream s) throws IOException {
    // The field order must match loadGame exactly. level is written as one byte.
    s.writeByte(level);
    s.writeInt(levelTime);

    s.writeInt(selectorPosX);
    s.writeInt(selectorPosY);
    s.writeInt(selectorSpdX);
    s.writeInt(selectorSpdY);
    s.writeInt(playerScore);

    s.writeInt(scrollX);
    s.writeInt(scrollY);

    saveSquirrels(s);
    saveActions(s);
    saveBonuses(s);
    saveCollisions(s);
  }

  public void saveGame(String filename) {
    // The old store is deleted first so that the new record is the only one, and loadGame reads
    // the first record enumerated.
    deleteSavedGame(filename);


    try {
      rsobj_loadsave = RecordStore.openRecordStore(filename, true);
      ByteArrayOutputStream baos;
      DataOutputStream data = new DataOutputStream(baos = new ByteArrayOutputStream());
      saveGame(data);
      rsobj_loadsave.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);

      rsobj_loadsave.closeRecordStore();

    } catch (Exception e) {

      deleteSavedGame();

    } finally {
      if (rsobj_loadsave != null) {
        try {
          rsobj_loadsave.closeRecordStore();
        } catch (Exception e1) {
        }
      }
    }
  }

  public void deleteSavedGame(String filename) {
    try {
      RecordStore.deleteRecordStore(filename);
    } catch (Exception e2) {
    }
  }

  public void deleteSavedGame() {
    deleteSavedGame("B");
  }


  private void loadGame(DataInputStream s) throws IOException {
    level = s.readByte();
    int savedLevelTime = s.readInt();
    // levelTime is held across prepareGame() and assigned after it, so the saved value is what
    // remains.
    prepareGame();
    levelTime = savedLevelTime;


    selectorPosX = s.readInt();
    selectorPosY = s.readInt();
    selectorSpdX = s.readInt();
    selectorSpdY = s.readInt();
    playerScore = s.readInt();

    scrollX = s.readInt();
    scrollY = s.readInt();

    loadSquirrels(s);
    loadActions(s);
    loadBonuses(s);
    loadCollisions(s);
  }

  public void loadGame(String filename) {
    try {
      rsobj_loadsave = RecordStore.openRecordStore(filename, false);
      DataInputStream s = new DataInputStream(new ByteArrayInputStream(rsobj_loadsave.getRecord(rsobj_loadsave.enumerateRecords(null, null, false).nextRecordId())));
      loadGame(s);
      rsobj_loadsave.closeRecordStore();
    } catch (Exception e) {
    } finally {
      if (rsobj_loadsave != null) {
        try {
          rsobj_loadsave.closeRecordStore();
        } catch (Exception e1) {
        }
      }
    }
  }

  public boolean canLoadGame(String filename) {
    boolean result = false;
    boolean bakedScenes = false;
    try {
      rsobj_loadsave = RecordStore.openRecordStore(filename, false);
      result = rsobj_loadsave.enumerateRecords(null, null, false).numRecords() > 0;
      rsobj_loadsave.closeRecordStore();
      rsobj_loadsave = null;
      garbageCollect();
    } catch (Exception e) {
    }

    if (rsobj_loadsave != null) {
      try {
        rsobj_loadsave.closeRecordStore();
      } catch (Exception e1) {
      }
    }
    rsobj_loadsave = null;
    garbageCollect();

    return result;
  }

  public static void garbageCollect() {
    System.gc();
  }

  final Image createImage(String path) {
    Image img = null;
    garbageCollect();
    try {
      // Any Throwable, out-of-memory included, yields null, and progress still advances.
      img = Image.createImage(path);
    } catch (Throwable e) {
    }
    updateLoadingProgress(1);
    garbageCollect();
    return img;
  }

  final Sprite createSprite(String path, int cols, int rows) {
    Image img = null;
    Sprite spr = null;
    try {
      // A null image or a zero cols or rows is caught, and the method returns null. One call
      // advances progress twice: once in createImage and once below.
      img = createImage(path);
      int frameWidth = img.getWidth() / cols;
      int frameHeight = img.getHeight() / rows;
      spr = new Sprite(img, frameWidth, frameHeight);
    } catch (Exception e) {
    }
    updateLoadingProgress(1);
    img = null;
    garbageCollect();
    return spr;
  }

  final Sprite createSprite(Image img, int cols, int rows) {
    Sprite spr = null;
    try {
      int frameWidth = img.getWidth() / cols;
      int frameHeight = img.getHeight() / rows;
      spr = new Sprite(img, frameWidth, frameHeight);
    } catch (Exception e) {
    }
    updateLoadingProgress(1);
    return spr;
  }

  final void releaseResources(byte[] skiplist) {
    if (skiplist == null) {
      // Null clears all 52 slots. Otherwise only the listed indices, each 0 to 51, are cleared.
      for (int i = 0; i < 52; i++) {
        resImage[i] = null;
      }
      garbageCollect();
    } else {
      for (int i = 0; i < skiplist.length; i++) {
        resImage[skiplist[i]] = null;
      }
      garbageCollect();
    }
  }




  int getCharsCount(String s, char ch) {
    int result = 0;
    for (int i = 0, l = s.length(); i < l; i++) {
      if (s.charAt(i) == ch) {
        result++;
      }
    }

    return result;
  }

  String addSpaces(String s, int n) {
    // s must contain a space, since a count of zero divides by zero. Each of the first n spaces
    // gets 1 or 2 extra spaces. Example: "a b c" with n = 2 gives "a  b  c". This overwrites the
    // shared stringBuffer.
    int k = n / getCharsCount(s, ' ');
    String sp = " ";
    if (k < 1) {
      k = 1;
    }
    if (k > 2) {
      k = 2;
    }
    if (k == 2) {
      sp = "  ";
    }
    stringBuffer.setLength(0);
    stringBuffer.append(s);
    int l = stringBuffer.length();
    for (int i = 0; (i < l) && (n > 0); i++) {
      if (stringBuffer.charAt(i) == ' ') {
        stringBuffer.insert(i, sp);
        i += k;
        l = stringBuffer.length();
        n--;
      }
    }

    return stringBuffer.toString();
  }

  Vector separateText(String s, int maxWidth) {
    Vector result = new Vector();
    // A trailing space lets the last word be found by indexOf.
    s += " ";
    int w = 0;
    int wordBegin = 0;
    int cursor = 0;
    int wordEnd;

    while ((wordEnd = s.indexOf(" ", cursor)) != -1) {
      int wordWidth = selectedFont.stringWidth(s.substring(cursor, wordEnd));
      int nnPos = s.substring(wordBegin, cursor).indexOf('\n');

      if ((w + wordWidth <= maxWidth) && (nnPos == -1)) {
        // The 7 pixels reserve room for the gap after each word.
        w += (wordWidth + 7);
        cursor = wordEnd + 1;
      } else {
        w = 0;
        if (nnPos != -1) {
          if (nnPos > 0) {
            result.addElement(s.substring(wordBegin, wordBegin + nnPos));
            w = selectedFont.stringWidth(s.substring(wordBegin + nnPos, cursor));
          } else {
            result.addElement("");
          }
          cursor = wordBegin + nnPos + 1;
          wordBegin = cursor;
        } else {
          if (wordBegin == cursor) {
            // A single word wider than maxWidth takes a line on its own.
            result.addElement(s.substring(cursor, wordEnd));
            cursor = wordEnd;
          } else if (!s.substring(wordBegin, cursor).trim().equals("")) {
            String ts = s.substring(wordBegin, cursor);
            // Full lines are padded toward hintWidth, not maxWidth.
            result.addElement(addSpaces(ts, (hintWidth - selectedFont.stringWidth(ts)) / selectedFont.stringWidth(" ")));
          }
          wordBegin = cursor;
        }
      }
    }

    if (!s.substring(wordBegin, cursor).trim().equals("")) {
      result.addElement(s.substring(wordBegin, cursor));
    }

    return result;
  }

  final boolean loadTextResource(String filename) {
    boolean recordLoadFailed = false;
    stringBuffer.setLength(0);

    try {
      InputStream is = getClass().getResourceAsStream(filename);
      InputStreamReader isr = new InputStreamReader(is);

      int ch;
      for (ch = isr.read(); ch != -1; ch = isr.read()) {
        stringBuffer.append((char) ch);
      }
      is = null;
      isr = null;
      recordLoadFailed = true;
      garbageCollect();
    } catch (Exception e) {
    }

    // The text read through the default decoder is turned back into bytes and decoded as UTF-8.
    // The result is left in stringBuffer.
    String str_converted = fromUTF8(stringBuffer.toString().getBytes());
    stringBuffer.setLength(0);
    stringBuffer.append(str_converted);
    str_converted = null;
    garbageCollect();

    return recordLoadFailed;
  }

  static byte PNG_header[] = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x03, 0, 0, 0};
  static byte PNG_End[] = new byte[]{0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
  static int pngsize;
  static byte[] data;
  static int dataptr;

  static int crcfrom;

  /*
   * Builds an indexed-colour PNG in memory from pixel and palette data,
   * rotating or flipping the pixels according to imgAngle.
   */
  public static final Image pngcreate(int ImageW, int ImageH, int palsize, byte[] colordata, byte[] palcolors, int transpcolor, int imgAngle, int dataOffset, int palOffset) {
    // Values 4 and 5 transpose the pixels, so the output's width is the source's height. The
    // source stays row-major with the original width, which is now ImageH.
    if (imgAngle > 3) {
      int t = ImageW;
      ImageW = ImageH;
      ImageH = t;
    }
    // The fixed 80 bytes cover everything except palette and scanlines: 33 for signature and IHDR
    // with its CRC, 12 for PLTE framing, 23 for IDAT framing (zlib header, stored-block header,
    // Adler-32) and 12 for IEND. Example: 16 colours on 10x10 gives 48 + 110 + 80 = 238.
    pngsize = palsize * 3 + ((ImageW + 1) * ImageH) + 80;

    if (transpcolor > -1) {
      // tRNS adds 12 bytes of framing plus transpcolor + 1 alpha entries.
      pngsize += (13 + transpcolor);
    }
    data = new byte[pngsize];
    for (int i = 0; i < PNG_header.length; i++) {
      data[i] = PNG_header[i];
    }

    // Only the low byte of each size is written and the higher bytes stay zero from the header, so
    // width and height must be below 256.
    data[19] = (byte) ImageW;
    data[23] = (byte) ImageH;

    dataptr = 29;
    // The IHDR CRC covers its type and its 13 data bytes, which is 17 bytes starting at offset 12.
    writeInt(calc_crc(data, 12, 17));
    writeInt(palsize * 3); //palette
    crcfrom = dataptr;
    writeInt(0x504C5445);
    for (int i = 0; i < palsize * 3; i++) {
      // palOffset counts palette entries, not bytes.
      data[dataptr++] = palcolors[i + palOffset * 3];
    }
    writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

    if (transpcolor > -1) {
      // Entries before transpcolor are opaque (0xFF) and entry transpcolor is fully transparent.
      // Later entries are omitted, which PNG treats as opaque.
      writeInt(transpcolor + 1); //transparent
      crcfrom = dataptr;
      writeInt(0x74524E53);
      for (int i = 0; i < transpcolor; i++) {
        data[dataptr++] = (byte) 0xFF;
      }
      data[dataptr++] = 0;
      writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
    }

    // raw scanlines: one filter byte plus ImageW pixels per row
    int blocksize = ((ImageW + 1) * ImageH);
    // 2 bytes of zlib header plus 4 of Adler-32 make the 6, and the stored-block header makes the
    // 5.
    writeInt(blocksize + 6 + 5); //idat
    crcfrom = dataptr;
    writeInt(0x49444154);

    // zlib header followed by a single uncompressed deflate block
    data[dataptr++] = 0x78;
    data[dataptr++] = (byte) 0xDA;
    // A final stored block: LEN and its complement NLEN follow, both little-endian. LEN has 16
    // bits, so (ImageW + 1) * ImageH must not exceed 65535.
    data[dataptr++] = 0x01;
    data[dataptr++] = (byte) (blocksize & 0xFF);
    data[dataptr++] = (byte) (blocksize >>> 8 & 0xFF);
    // NLEN is the bitwise complement of each LEN byte, taken two bytes back.
    data[dataptr] = (byte) (~data[dataptr - 2]);
    dataptr++;
    data[dataptr] = (byte) (~data[dataptr - 2]);
    dataptr++;

    int dataptrT = dataptr;
    // Every row starts with filter byte 0, so the pixel bytes are copied unchanged.
    switch (imgAngle) {
      case 0:
        int pos = dataOffset;
        for (int y = 0; y < ImageH; y++) {
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos++];
          }
        }
        break;
      // Each row is mirrored left to right.
      case 1:
        for (int y = 0; y < ImageH; y++) {
          int pos2 = dataOffset + (ImageW * (y + 1)) - 1;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2--];
          }
        }
        break;

      // Rows are taken bottom to top, a vertical flip.
      case 2:
        for (int y = 0; y < ImageH; y++) {
          int pos2 = dataOffset + (ImageW * (ImageH - y - 1));
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2++];
          }
        }
        break;

      // Both flips together, a half turn.
      case 3:
        for (int y = 0; y < ImageH; y++) {
          int pos2 = dataOffset + (ImageW * (ImageH - y)) - 1;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2--];
          }
        }
        break;

      // A quarter turn clockwise. Output pixel (x, y) reads source column y, row ImageW - 1 - x.
      case 4:
        int psx = dataOffset + ((ImageW - 1) * ImageH);
        for (int y = 0; y < ImageH; y++) {
          int pos2 = psx + y;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2];
            pos2 -= ImageH;
          }
        }
        break;

      // A quarter turn counter-clockwise. Output pixel (x, y) reads source column ImageH - 1 - y,
      // row x.
      case 5:
        int psy = dataOffset + ImageH - 1;
        for (int y = 0; y < ImageH; y++) {
          int pos2 = psy - y;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2];
            pos2 += ImageH;
          }
        }
        break;

    }

    // Adler-32 of the uncompressed scanlines
    long checksum1 = 1;
    int checksum2 = 0;

    // Reducing modulo 65521 on every byte keeps checksum2 within int range for any block size.
    for (int i = 0; i < blocksize; i++) {
      checksum1 = (checksum1 + (data[dataptrT + i] & 0x000000000000FF));
      checksum2 += checksum1;
      checksum1 %= 65521;
      checksum2 %= 65521;
    }
    // Adler-32 is stored with the second sum in the high half.
    writeInt((int) checksum2 << 16 | (int) checksum1);

    // This CRC spans the IDAT type, the zlib stream and the Adler-32.
    writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
    for (int i = 0; i < PNG_End.length; i++) {
      data[dataptr++] = PNG_End[i];
    }

    garbageCollect();
    Image img = Image.createImage(data, 0, dataptr);
    garbageCollect();
    data = null;
    garbageCollect();
    return img;
  }
}
