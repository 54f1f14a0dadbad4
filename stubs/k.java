import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for an outside helper that Game's constructor hands its canvas to (k.a(this)). The
 * helper is not part of this source and no registry serves it; this one takes the canvas and
 * does nothing.
 */
class k
{
  static void a(Canvas canvas)
  {
  }
}
