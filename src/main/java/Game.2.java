import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class Game extends GameCanvas implements Runnable {
    static Image img;
    static Image imgEnding;
    static final StringBuffer stringBuffer = new StringBuffer();
    static Image[] resImage = new Image[52];
    static int sprMenuBordersWidth;
    static int sprMenuBordersHeight;
    static int sprMenuBordersHeight2;
    static int iResLoadMax = 0;
    static int iResLoadCur = 0;
    int FONT_HEIGHT;
    static int mode;
    static int modeDelay = 3000;
    private static long lastRun = 0L;
    Thread mainThread;
    static int gameKey = 9999;
    static int keyStates = 0;
    static int lastKeyStates = 0;
    static boolean keyDown = false;
    static int actualKeyCode = 0;
    static boolean key_fn1;
    static boolean key_fn2;
    static boolean key_fire;
    static boolean key_left;
    static boolean key_right;
    static boolean key_up;
    static boolean key_down;
    static boolean key_num0;
    static boolean key_num1;
    static boolean key_num2;
    static boolean key_num3;
    static boolean key_num4;
    static boolean key_num5;
    static boolean key_num6;
    static boolean key_num7;
    static boolean key_num8;
    static boolean key_num9;
    int leftArrowOfs;
    int rightArrowOfs;
    static boolean musicOn;
    static byte musicVol;
    static Vector hintLines;
    static int hintLinesOnPage;
    static int hintPage;
    static int hintPages;
    static boolean hintVisible;
    static int hintWidth;
    static boolean resourcesLoaded;
    static boolean gameStarted;
    static boolean fastTime;
    static int level;
    static boolean refreshStatus;
    static int selectedMenuItem;
    static int prevSelectedMenuItem;
    static int selectedOptionsMenuItem;
    static int menuItemsCount;
    static int ingameMenuItemsCount;

    /**
     * Draws digits, '/' and ':' from a strip of 12 equal cells in that order. For example, a
     * 120-pixel strip gives 10-pixel cells, and '5' is drawn at x - 50, clipped to its cell. Any
     * other char advances 3 pixels. The clip is left on the last cell drawn.
     */
    final void drawNumbers(String text, int x, int y, Graphics g) {
        final Image img = resImage[50];
        final int w = resImage[50].getWidth() / 12;
        final int h = resImage[50].getHeight();
        for (int t = 0; t < text.length(); t++) {
            final int idx = "0123456789/:".indexOf(text.charAt(t));
            if (idx < 0) {
                x += 3;
            } else {
                g.setClip(x, y, w, h);
                g.drawImage(img, x - idx * w, y, Graphics.TOP | Graphics.LEFT);
                x += w + 1;
            }
        }
    }

    /**
     * Decodes UTF-8 sequences of one to three bytes into chars.
     */
    String fromUTF8(final byte[] b) {
        int i, ic, ib;
        final int length = b.length;
        // One char per byte is the upper bound, since every decoded char consumes at least one
        // byte. Only the first ic_count chars are used.
        final char[] c = new char[length];
        int ic_count = 0;
        for (i = 0; i < length; i++) {
            ic = b[i] & 0xff;
            switch (ic >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // Two-byte sequence: five payload bits come from the lead byte and six from
                    // the next. For example, C3 A9 gives (3 << 6) | 0x29 = 0xE9. A sequence cut
                    // off at the end of the array throws ArrayIndexOutOfBoundsException.
                    ic = ((ic & 0x1f) << 6) | (b[++i] & 0x3f);
                    break;
                case 14:
                case 15:
                    // Three-byte sequence: 4 + 6 + 6 payload bits. For example, EF BB BF gives
                    // 0xF000 | 0xEC0 | 0x3F = 0xFEFF, which is dropped below.
                    ic = ((ic & 0xf) << 12);
                    ic |= ((b[++i] & 0x3f) << 6);
                    ib = (b[++i] & 0x3f);
                    ic |= ib;
                    // skip the byte order mark
                    switch (ic) {
                        case 0xfeff:
                            continue;
                    }
                    break;
            }
            c[ic_count++] = (char) ic;
        }
        return new String(c, 0, ic_count);
    }

    public void run()
    {
        // The loop ends as soon as mainThread refers to another thread or null. Starting a new
        // thread in keyPressed_Splash retires any older loop this way.
        while (mainThread == Thread.currentThread()) {
            Thread.yield();
            // A frame runs at most every 40 ms, and until then the loop spins on yield. The mode
            // delays count down in the same 40 ms steps, so 3000 lasts about 75 ticks.
            if (System.currentTimeMillis() - lastRun < 40) {
                continue;
            }
            // Nothing advances while another screen is current on the display.
            if (Display.getDisplay(X.singleton).getCurrent() != this) {
                continue;
            }
            switch (mode) {
                case 1:
                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        // With modeDelay 0, mode 17 enters the main menu on its first tick, right
                        // after loading the initial resources.
                        mode = 17;
                        loadMenuResources();
                        modeDelay = 0;
                        repaint();
                    }
                    break;

                case 2:
                    updateParticles();
                    // The particle splash runs until no particle is left, then moves to the
                    // loading screen.
                    if (activeParticles() == 0) {
                        mode = 17;
                    }
                    repaint();
                    break;

                case 3:
                    // A menu move sets an arrow offset to -3, and it counts up one per tick to 0,
                    // so the nudge lasts three ticks. Mode 3 repaints only while an arrow is
                    // moving.
                    if (leftArrowOfs != 0 || rightArrowOfs != 0) {
                        if (leftArrowOfs != 0) {
                            leftArrowOfs++;
                        }
                        if (rightArrowOfs != 0) {
                            rightArrowOfs++;
                        }
                        repaint();
                    }
                    break;

                case 4:
                    if (leftArrowOfs != 0) {
                        leftArrowOfs++;
                    }
                    if (rightArrowOfs != 0) {
                        rightArrowOfs++;
                    }
                    repaint();
                    break;

                // There is no break here, so after processGame the game mode falls through to the
                // shared repaint.
                case 5:
                    processGame();

                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                    repaint();
                    break;

                case 17:
                    if (!resourcesLoaded) {
                        playMusic_MainMenu();
                        loadInitialResources();
                    }

                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        mainMenu();
                        // continue skips the lastRun update, so the next tick is not held back by
                        // the 40 ms throttle.
                        continue;
                    }
                    break;
            }

            lastRun = System.currentTimeMillis();
        }
    }

    static final void updateKeys(final int keyCode) {
        // Soft keys are matched by absolute value, so both 6 and -6 count as fn1. Every flag
        // requires keyDown, so after a release all flags read false.
        key_fn1 = (keyDown && (Math.abs(keyCode) == Math.abs(-6)));
        key_fn2 = (keyDown && (Math.abs(keyCode) == Math.abs(-7)));
        key_fire = (keyDown && ((keyCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE)));
        key_left = (keyDown && ((keyCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT)));
        key_right = (keyDown && ((keyCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT)));
        key_up = (keyDown && ((keyCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP)));
        key_down = (keyDown && ((keyCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN)));
        key_num0 = (keyDown && (keyCode == Canvas.KEY_NUM0));
        key_num1 = (keyDown && (keyCode == Canvas.KEY_NUM1));
        key_num2 = (keyDown && (keyCode == Canvas.KEY_NUM2));
        key_num3 = (keyDown && (keyCode == Canvas.KEY_NUM3));
        key_num4 = (keyDown && (keyCode == Canvas.KEY_NUM4));
        key_num5 = (keyDown && (keyCode == Canvas.KEY_NUM5));
        key_num6 = (keyDown && (keyCode == Canvas.KEY_NUM6));
        key_num7 = (keyDown && (keyCode == Canvas.KEY_NUM7));
        key_num8 = (keyDown && (keyCode == Canvas.KEY_NUM8));
        key_num9 = (keyDown && (keyCode == Canvas.KEY_NUM9));
    }

    static final void invalidateKeys() {
        // 9999 matches no key code and no game action, so every flag ends false.
        actualKeyCode = (gameKey = 9999);
        updateKeys(9999);
    }

    /**
     * Clears actualKeyCode, gameKey and every flag before repainting. A handler running later in
     * the same press sees only keys matched by raw key code, because gameKey stays 9999.
     */
    final void keyReleasedHandled() {
        invalidateKeys();
        repaint();
    }

    void keyPressed_Game(final int actualKeyCode) {
        updateKeys(actualKeyCode);
        switch (mode) {
            case 5:
                // While a hint is shown it takes every key, so nothing reaches movement, the star
                // toggle or the menu.
                if (hintVisible) {
                    if (key_down) {
                        if (hintPage < hintPages - 1) {
                            hintPage++;
                            keyReleasedHandled();
                        }
                    } else if (key_up) {
                        if (hintPage > 0) {
                            hintPage--;
                            keyReleasedHandled();
                        }
                    } else if (key_fire) {
                        releaseHintData();
                        hintVisible = false;
                        refreshStatus = true;
                    }
                    return;
                }
                // diagonal keys set two direction bits and clear the opposite ones
                if (actualKeyCode == Canvas.KEY_NUM9) {
                    // keyStates uses the GameCanvas bit values: UP 2, LEFT 4, RIGHT 0x20, DOWN
                    // 0x40, FIRE 0x100. XOR with 0xffffffff gives the complement, which is used to
                    // clear bits.
                    keyStates |= (0x40 | 0x20);
                    keyStates &= (2 | 4) ^ 0xffffffff;
                } else if (actualKeyCode == Canvas.KEY_NUM3) {
                    keyStates |= (2 | 0x20);
                    keyStates &= (0x40 | 4) ^ 0xffffffff;
                } else if (actualKeyCode == Canvas.KEY_NUM7) {
                    keyStates |= (0x40 | 4);
                    keyStates &= (2 | 0x20) ^ 0xffffffff;
                } else if (actualKeyCode == Canvas.KEY_NUM1) {
                    keyStates |= (2 | 4);
                    keyStates &= (0x40 | 0x20) ^ 0xffffffff;
                } else if ((actualKeyCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN)) {
                    keyStates |= 0x40;
                } else if ((actualKeyCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP)) {
                    keyStates |= 2;
                } else if ((actualKeyCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT)) {
                    keyStates |= 4;
                    keyStates &= (0x20) ^ 0xffffffff;
                } else if ((actualKeyCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT)) {
                    keyStates |= 0x20;
                    keyStates &= (4) ^ 0xffffffff;
                } else if ((actualKeyCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE)) {
                    keyStates += 0x100;
                }
                // Star is checked after the direction chain and does not match any of those
                // branches by key code.
                if (actualKeyCode == Canvas.KEY_STAR) {
                    fastTime = !fastTime;
                    refreshStatus = true;
                    return;
                }
                if (key_fn1 || key_fn2) {
                    ingameMenu();
                    return;
                }
                break;

            case 6:
            case 16:
                if (key_fn2 || key_fire) {
                    // Below level 24 the next level is prepared. Otherwise both saves are removed
                    // and the ending text is laid out in the space under the ending image.
                    if (level < 24) {
                        prepareGame();
                    } else {
                        deleteSavedGame("B");
                        deleteSavedGame("C");
                        imgEnding = createImage("/e.png");
                        prepareHintFromFile("/cng.d", 320 - imgEnding.getHeight() - sprMenuBordersHeight);
                        mode = 15;
                    }
                    repaint();
                }
                return;

            case 15:
                if (key_down) {
                    if (hintPage < hintPages - 1) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                } else if (key_up) {
                    if (hintPage > 0) {
                        hintPage--;
                        keyReleasedHandled();
                    }
                }
                if (key_fn1 || key_fire) {
                    imgEnding = null;
                    garbageCollect();
                    mainMenu();
                    // This is set after mainMenu so it overrides mainMenu's choice. Resume (0) is
                    // offered only once a game has started.
                    selectedMenuItem = gameStarted ? 0 : 1;
                }
                break;

            case 14:
                if (key_fire) {
                    refreshStatus = true;
                    mode = 5;
                    // Fire returns to play and saves slot B.
                    saveGame("B");
                    keyReleasedHandled();
                }
                break;
        }
    }

    void keyReleased_Game(final int keyCode) {
        updateKeys(keyCode);
    }

    protected void keyPressed(final int keyCode) {
        keyDown = true;
        actualKeyCode = keyCode;
        gameKey = 9999;
        // Soft keys skip getGameAction, so gameKey stays 9999 for them and they never count as a
        // direction or fire.
        if ((Math.abs(actualKeyCode) != Math.abs(-6)) && (Math.abs(actualKeyCode) != Math.abs(-7))) gameKey = getGameAction(actualKeyCode);
        // The three handlers run in this order and each reads mode afresh. A mode set by an
        // earlier handler is therefore acted on by a later one in the same press.
        keyPressed_Splash(actualKeyCode);
        keyPressed_Menu(actualKeyCode);
        keyPressed_Game(actualKeyCode);
    }

    void keyPressed_Splash(final int actualKeyCode) {
        switch (mode) {
            case 1:
            case 17:
                updateKeys(actualKeyCode);
                if (key_fire) {
                    modeDelay = 0;
                }
                break;
            case 20:
                // music on/off prompt
                if (Math.abs(actualKeyCode) == Math.abs(-6)) {
                    musicOn = true;
                    saveSettings();

                    mode = 1;
                    modeDelay = Integer.parseInt("3000");
                    playMusic_MainMenu();
                }
                if (Math.abs(actualKeyCode) == Math.abs(-7)) {
                    musicOn = false;
                    saveSettings();

                    mode = 1;
                    modeDelay = Integer.parseInt("3000");

                    // Paints the splash at once, before the loop thread is started below.
                    repaint();
                    serviceRepaints();
                }

                keyReleasedHandled();

                // The loop thread starts only once the prompt has been answered.
                if (mode == 1) {
                    mainThread = new Thread(this);
                    mainThread.start();
                }
                break;
        }
    }

    protected void enterMenuItem() {
        if (selectedMenuItem == 0) {
            // resume

            transitionFadeIn();
            mode = 0;

            loadGame("B");
        }

        if (selectedMenuItem == 1) {
            // new game
            transitionFadeIn();
            mode = 0;

            newGame();
        } else if (selectedMenuItem == 2) {
            // instructions
            prepareHintFromFile("/ins.d", 320 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2));
            mode = 11;
        } else if (selectedMenuItem == 3) {
            hintLines = null;
            garbageCollect();
            hintLines = new Vector();
            final int hintHeight = 320 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2);
            final int hintLineHeight = FONT_HEIGHT + 1;
            // One row is held back from each page. For example, a 250-pixel area with FONT_HEIGHT
            // 15 gives 250/16 - 1 = 14 lines. An area shorter than two line heights makes this 0,
            // and the page count below then divides by zero.
            hintLinesOnPage = hintHeight / hintLineHeight - 1;
            hintLines.addElement("Easter Nightmare");
            hintLines.addElement("(c)" + "2009");
            hintLines.addElement("");
            hintLines.addElement("Developed by");
            hintLines.addElement("Northwind Studio");
            hintLines.addElement("www.northwind.example");
            // Ceiling division: 6 lines at 14 per page give 1 page.
            hintPages = (hintLines.size() / hintLinesOnPage) + (hintLines.size() % hintLinesOnPage > 0 ? 1 : 0);
            hintPage = 0;
            mode = 12;
        } else if (selectedMenuItem == 4) {
            // options
            mode = 8;
        } else if (selectedMenuItem == 5) {
            // quit
            mode = 0;
            X.quitApp();
        }
    }

    protected void enterIngameMenuItem() {
        if (selectedMenuItem == 0) {
            mode = 5;
        }
        if (selectedMenuItem == 1) {
            // new game
            prepareGame();
        }
        if (selectedMenuItem == 2) {
            // options
            mode = 19;
        }
        if (selectedMenuItem == 3) {
            // Leaving the game saves slot B, which resume in the main menu loads again.
            transitionFadeIn();
            saveGame("B");
            stopMusic();
            mainMenu();
        }
    }

    void keyPressed_Menu(final int actualKeyCode) {
        updateKeys(actualKeyCode);
        switch (mode) {
            case 11:
            case 12:
                if (key_down) {
                    if (hintPage < hintPages - 1) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                } else if (key_up) {
                    if (hintPage > 0) {
                        hintPage--;
                        keyReleasedHandled();
                    }
                } else if (key_fire || key_fn1) {
                    releaseHintData();
                    selectedMenuItem = ((mode == 11) ? 2 : 3);
                    mainMenu();
                    keyReleasedHandled();
                }
                break;

            case 3:
                if (key_left) {
                    leftArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    // The lowest main menu item is 1 until a game has started, which keeps resume
                    // out of reach. Moves wrap between that item and the last one.
                    if (selectedMenuItem > (gameStarted ? 0 : 1)) {
                        selectedMenuItem--;
                    } else {
                        selectedMenuItem = menuItemsCount - 1;
                    }
                    keyReleasedHandled();
                } else if (key_right) {
                    rightArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem < menuItemsCount - 1) {
                        selectedMenuItem++;
                    } else {
                        selectedMenuItem = gameStarted ? 0 : 1;
                    }
                    keyReleasedHandled();
                } else if (key_fire) {
                    enterMenuItem();
                    // Mode 0 means the choice began loading or quitting, so no repaint is
                    // requested.
                    if (mode != 0) {
                        keyReleasedHandled();
                    }
                }
                break;

            case 4:
                if (key_left) {
                    leftArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem > 0) {
                        selectedMenuItem--;
                    } else {
                        // The in-game menu wraps over all items from 0.
                        selectedMenuItem = ingameMenuItemsCount - 1;
                    }
                    keyReleasedHandled();
                } else if (key_right) {
                    rightArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem < ingameMenuItemsCount - 1) {
                        selectedMenuItem++;
                    } else {
                        selectedMenuItem = 0;
                    }
                    keyReleasedHandled();
                } else if (key_fire) {
                    enterIngameMenuItem();
                    if (mode != 0) {
                        keyReleasedHandled();
                    }
                }
                break;

            case 8: // main
            case 19: // ingame
                final byte optionCount;

                final int menuMusic = 0;
                final int menuContact = -1;
                final int menuRMS = -1;
                final int menuInfo = -1;
                final int menuAds = -1;
                final int menuPurchase = -1;
                final int menuVolume = -1;
                // Only the music row (0) and the volume row (1) exist, so optionCount comes to 2.
                byte spareMenuItem = (byte) (menuMusic + 1);
                final byte menuVol = (byte) (spareMenuItem++);

                optionCount = (spareMenuItem);

                if (key_up) {
                    if (selectedOptionsMenuItem > 0) {
                        selectedOptionsMenuItem--;
                    } else {
                        selectedOptionsMenuItem = optionCount - 1;
                    }
                    keyReleasedHandled();
                }

                if (key_down) {
                    if (selectedOptionsMenuItem < optionCount - 1) {
                        selectedOptionsMenuItem++;
                    } else {
                        selectedOptionsMenuItem = 0;
                    }
                    keyReleasedHandled();
                }

                if (key_right) {
                    if (selectedOptionsMenuItem == menuMusic) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
                    if (selectedOptionsMenuItem == menuVol) {
                        // Volume moves in steps of 5 between 0 and 100.
                        if (musicVol < 100) {
                            musicVol += 5;
                        }
                        setMusicVol(musicVol);
                    }

                    keyReleasedHandled();
                }
                if (key_left) {
                    if (selectedOptionsMenuItem == menuMusic) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
                    if (selectedOptionsMenuItem == menuVol) {
                        if (musicVol > 0) {
                            musicVol -= 5;
                        }
                        setMusicVol(musicVol);
                    }

                    keyReleasedHandled();
                }
                if (key_fire) {
                    if (selectedOptionsMenuItem == menuMusic) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }

                    keyReleasedHandled();
                }
                // cancel: restore the stored settings
                if (key_fn1) {
                    // Music is stopped first, then the stored settings replace the edited ones.
                    // Nothing here restarts music.
                    stopMusic();

                    loadSettings();

                    if (mode == 8) {
                        selectedMenuItem = 4;
                        mainMenu();
                    }
                    if (mode == 19) {
                        ingameMenu();
                    }
                    keyReleasedHandled();
                }
                if (key_fn2) {
                    // Keeps the edited settings and returns to whichever menu opened the options.
                    saveSettings();

                    if (mode == 8) {
                        selectedMenuItem = 4;
                        mainMenu();
                    }
                    if (mode == 19) {
                        ingameMenu();
                    }
                }
                break;
        }
    }

    protected void keyReleased(final int keyCode) {
        gameKey = 9999;
        // Keeps the key state from before this release.
        lastKeyStates = keyStates;

        if ((Math.abs(keyCode) != Math.abs(-6)) && (Math.abs(keyCode) != Math.abs(-7))) gameKey = getGameAction(keyCode);

        if (keyCode == Canvas.KEY_NUM9) {
            keyStates &= ((0x40 | 0x20) ^ 0xffffffff);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyStates &= ((2 | 0x20) ^ 0xffffffff);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyStates &= ((0x40 | 4) ^ 0xffffffff);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyStates &= ((2 | 4) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN)) {
            keyStates &= ((0x40) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP)) {
            keyStates &= ((2) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT)) {
            keyStates &= ((4) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT)) {
            keyStates &= ((0x20) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE)) {
            keyStates &= ((0x100) ^ 0xffffffff);
            keyDown = false;
        } else {
            // Every branch clears keyDown, so releasing any key clears all key flags, even while
            // another key is still held.
            keyDown = false;
        }

        keyReleased_Game(keyCode);
    }

    void paint_Splash(final Graphics g) {
        switch (mode) {
            case 1:
                g.setColor(0);
                // Drawing assumes a fixed 240 by 320 screen.
                g.fillRect(0, 0, (240), (320));
                if (img != null) g.drawImage(img, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, (240), (320));
                if (img != null) g.drawImage(img, 240, 0, Graphics.RIGHT | Graphics.TOP);
                paintParticles(g);
                break;
            case 17:
                g.setColor(0);
                g.fillRect(0, 0, (240), (320));
                if (img != null) g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
                {
                    // The menu desk sits at the bottom of the screen, and the progress text is
                    // centred vertically within it.
                    final int y = 320 - sprMenuBordersHeight - sprMenuBordersWidth;
                    paintMenuDesk(g, y);

                    if (iResLoadMax != 0) {
                        stringBuffer.setLength(0);
                        // loading progress in percent, computed in fixed point
                        stringBuffer.append((((((iResLoadCur << 8) << 8) / (iResLoadMax << 8)) * 25600) >> 8) >> 8);
                        stringBuffer.append("%");

                        g.setColor(0xffffff);
                        drawCenterString(stringBuffer.toString(), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
                    }
                }
                break;
            case 20:
                g.setColor(0);
                g.fillRect(0, 0, (240), (320));

                g.setColor(0xffffff);
                drawCenterString(this.getString("29"), (320 - FONT_HEIGHT) / 2, g, this);

                paintLeftButton(g, this.getHashedString("30"));
                paintRightButton(g, this.getHashedString("31"));
                break;
        }
    }
}
