import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile layer: a map of cells drawn from a tile set through an off-screen buffer the size of the
 * view. The buffer is redrawn only when the layer moved or was marked stale.
 */
class FTL
{
  /** Where the map's top-left corner is drawn; the game sets them to -scroll. */
  int iX, iY;
  /** False when the buffer no longer shows the map, e.g. after a cell was changed. */
  boolean iBufReady;

  private Image tiles;
  private int tileW, tileH;
  private char[][] cells; // [x][y]: 0 draws nothing, n >= 1 draws tile n - 1
  private int cols, rows;
  private Image buf;
  private int bufColor;
  private int bufX, bufY;

  void setTileSet(int layer, Image tiles, int tileW, int tileH)
  {
    this.tiles = tiles;
    this.tileW = tileW;
    this.tileH = tileH;
    iBufReady = false;
  }

  void setCellMap(int cols, int rows)
  {
    this.cols = cols;
    this.rows = rows;
    cells = new char[cols][rows];
    iBufReady = false;
  }

  void setViewPort(int w, int h, int bgColor)
  {
    buf = Image.createImage(w, h);
    bufColor = bgColor;
    iBufReady = false;
  }

  void setCell(int layer, int x, int y, int tile)
  {
    // Writes outside the map are dropped. The value is stored as given, so 0 leaves the cell empty
    // and n draws tile n - 1.
    if (x >= 0 && y >= 0 && x < cols && y < rows)
      cells[x][y] = (char) tile;
  }

  void paintFastLayer(Graphics g)
  {
    // The buffer is redrawn only when it is stale or the layer moved since the last redraw;
    // otherwise the last one is shown again.
    if (!iBufReady || bufX != iX || bufY != iY)
    {
      Graphics b = buf.getGraphics();
      b.setColor(bufColor);
      b.fillRect(0, 0, buf.getWidth(), buf.getHeight());
      // Tiles are counted left to right, top to bottom in the tile set.
      int perRow = tiles.getWidth() / tileW;
      // Starts at the first column that reaches the view: with iX = -50 and tileW 20 it is column
      // 2, drawn at -10 and clipped. Stops at the view's right edge or the map's end.
      for (int x = Math.max(0, -iX / tileW); x < cols && x * tileW + iX < buf.getWidth(); x++)
        for (int y = Math.max(0, -iY / tileH); y < rows && y * tileH + iY < buf.getHeight(); y++)
        {
          int t = cells[x][y] - 1;
          if (t < 0)
            continue;
          int px = x * tileW + iX;
          int py = y * tileH + iY;
          // The clip limits the whole tile set to this cell. With perRow 5 and t = 7 the set is
          // drawn 40 left and 20 up, so tile 7 lands on the cell.
          b.setClip(px, py, tileW, tileH);
          b.drawImage(tiles, px - t % perRow * tileW, py - t / perRow * tileH, Graphics.TOP | Graphics.LEFT);
        }
      bufX = iX;
      bufY = iY;
      iBufReady = true;
    }
    g.drawImage(buf, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  void release(boolean tilesToo)
  {
    buf = null;
    cells = null;
    if (tilesToo)
      tiles = null;
  }
}
