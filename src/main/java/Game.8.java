import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

class Game extends GameCanvas implements Runnable {

    final static StringBuffer stringBuffer = new StringBuffer();
    static Sprite[] sprites = null;
    static Sprite sprMenuBorders = null;
    static int sprMenuBordersWidth,
            sprMenuBordersHeight,
            sprMenuBordersHeight2;
    Hashtable hashedStrings;
    static Font selectedFont = smallFont;
    int FONT_HEIGHT,
            leftArrowOfs,
            rightArrowOfs,
            MAP_WIDTH,
            MAP_HEIGHT,
            WIDTH_MODULO,
            MAP_DSP_LINE;
    static boolean gameStarted;
    static int playerScore;
    static int level;
    static boolean refreshStatus;
    static int scrollX;
    static int scrollY;
    static int selectedMenuItem;
    static int prevSelectedMenuItem;
    static int selectedOptionsMenuItem;
    private Vector menuItems, ingameMenuItems;
    static int menuItemsCount, ingameMenuItemsCount;
    static int mode;

    Thread mainThread;
    boolean semafor;
    private Player musicPlayer;
    FTL ftl;
    static boolean hintVisible;
    static int[] squirrelPosX;
    static int[] squirrelPosXPx;
    static int[] squirrelPosYPx;
    static int[] squirrelAnimOffs;
    static byte[] squirrelDir;
    static byte[] squirrelState;
    static byte[] squirrelPState;
    static byte[] squirrelSelected;
    static byte[] sprSquirrelWidth;
    static byte[] sprSquirrelWidth2;
    static byte[] sprSquirrelHeight;
    static Sprite[] sprSquirrel;

    static final void paintSquirrels(Graphics g) {
        // The spawn point animates at half the update rate.
        sprites[32].setFrame(spawnFrame / 2);
        sprites[32].setPosition(spawnPosX - scrollX, spawnPosY - scrollY);
        sprites[32].paint(g);
        for (int squirrel = squirrelPosX.length - 1; squirrel >= 0; squirrel--) {
            if (squirrelPosX[squirrel] != -1979) {
                // Sprites are anchored at the centre bottom: x is centred on squirrelPosXPx and y
                // sits on squirrelPosYPx. For example, posXPx 100, half width 8 and height 20 at
                // posYPx 60 give a top-left of (92, 40).
                int sx = squirrelPosXPx[squirrel] - sprSquirrelWidth2[squirrel], sy = squirrelPosYPx[squirrel]
                        - sprSquirrelHeight[squirrel];
                // The visibility test uses world coordinates, so scroll is subtracted only after
                // it passes.
                if (isVisible(sx, sy, sprSquirrelWidth[squirrel], sprSquirrelHeight[squirrel])) {

                    sx -= scrollX;
                    sy -= scrollY;
                    // Direction 1 draws unmirrored, and any other value mirrors the sprite.
                    if (squirrelDir[squirrel] == 1) {
                        sprSquirrel[squirrel].setTransform(Sprite.TRANS_NONE);
                    } else {
                        sprSquirrel[squirrel].setTransform(Sprite.TRANS_MIRROR);
                    }
                    if (squirrelState[squirrel] == 2) {
                        // State 2 is drawn 9 px lower than the other states.
                        sy += 9;
                    }
                    // animation frame rate depends on the squirrel's state
                    int param = squirrelAnimOffs[squirrel];
                    // The frame is the animation offset divided by a per-state divisor. For
                    // example, offset 24 in state 11 gives frame 2. State 8 always shows frame 0.
                    // A state not listed uses the raw offset.
                    switch (squirrelState[squirrel]) {
                        case 11:
                            param /= 12;
                            break;
                        case 8:
                            param = 0;
                            break;
                        case 15:
                            param /= 3;
                            break;
                        case 10:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 2:
                        case 9:
                        case 14:
                        case 0:
                            param /= 2;
                            break;
                        case 12:
                            param /= 6;
                            break;
                        case 13:
                        case 16:
                            param /= 4;
                            break;
                    }
                    sprSquirrel[squirrel].setFrame(param);
                    sprSquirrel[squirrel].setPosition(sx, sy + 1);
                    sprSquirrel[squirrel].paint(g);
                    // A non-zero PState shows icon frame PState - 1, placed 8 px left of centre
                    // and 18 px above the top of the sprite.
                    if (squirrelPState[squirrel] != 0) {
                        int px = squirrelPosXPx[squirrel] - scrollX, py = squirrelPosYPx[squirrel] - sprSquirrelHeight[squirrel]
                                - scrollY;
                        sprites[44].setFrame((int) squirrelPState[squirrel] - 1);
                        sprites[44].setPosition(px - 8, py - 16 - 2);
                        sprites[44].paint(g);
                    }
                    // The selection box has a 2 px margin on every side, hence width and height +
                    // 4.
                    if (squirrelSelected[squirrel] == 1) {
                        g.setColor(0xFFFF00);
                        g.drawRect(
                                squirrelPosXPx[squirrel] - sprSquirrelWidth2[squirrel] - scrollX - 2,
                                squirrelPosYPx[squirrel] - sprSquirrelHeight[squirrel] - scrollY
                                        - 2,
                                sprSquirrelWidth[squirrel] + 4,
                                sprSquirrelHeight[squirrel] + 4);
                    }
                }
            }
        }
    }

    static int spawnPosX, spawnPosY;
    static int spawnFrame;
    static int[] squirrelAbility;

    static int[] bonusX, bonusY;
    static char[] bonusType, bonusCount;
    static byte[] bonusBounce;

    // a slot holding -1979 is unused
    static final int getFreeBonusIdx() {
        // The scan runs from the end, so the highest free index is used first. Returns -1 when all
        // slots hold bonuses.
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 and stores nothing when no slot is free. The bounce phase starts random so
     * bonuses do not bob in step.
     */
    static final int createBonus(int x, int y, int type, int count) {
        int idx = getFreeBonusIdx();
        if (idx == -1) {
            return -1;
        }
        bonusX[idx] = x;
        bonusY[idx] = y;
        bonusType[idx] = (char) type;
        bonusCount[idx] = (char) count;
        bonusBounce[idx] = getRandomByte(4);
        return idx;
    }


    /**
     * Record layout is a live-bonus count, then for each live bonus int x, int y, char type, byte
     * bounce. loadBonuses reads in this same order.
     */
    static final void saveBonuses(DataOutputStream dos) {
        try {
            dos.writeInt(intsInArray(bonusX));
            for (int i = 0; i < 100; i++) {
                if (bonusX[i] != -1979) {
                    dos.writeInt(bonusX[i]);
                    dos.writeInt(bonusY[i]);
                    dos.writeChar(bonusType[i]);
                    dos.writeByte(bonusBounce[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    static final void loadBonuses(DataInputStream dis) {
        try {
            // All slots are cleared first, so loaded bonuses refill the array from the highest
            // index down.
            resetIntsArray(bonusX);
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int idx = getFreeBonusIdx();
                bonusX[idx] = dis.readInt();
                bonusY[idx] = dis.readInt();
                bonusType[idx] = dis.readChar();
                bonusBounce[idx] = dis.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The pickup window is 17 px wide on each axis. For a squirrel at x 100 with width 16, dx =
     * 116 - bonusX must lie in 0..33, so bonusX can be 83..116.
     */
    final void interactWithBonuses(int squirrel) {
        int x = squirrelPosXPx[squirrel] - sprSquirrelWidth2[squirrel],
                y = squirrelPosYPx[squirrel] - sprSquirrelHeight[squirrel],
                w = sprSquirrelWidth[squirrel],
                h = sprSquirrelHeight[squirrel];
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] != -1979) {
                int dx = x + w - bonusX[i];
                if (dx < 0 || dx > w + 17) {
                    continue;
                }
                int dy = y + h - bonusY[i];
                if (dy < 0 || dy > h + 17) {
                    continue;
                }
                // A negative ability value is raised to 0 first, so after a pickup the total is at
                // least the bonus count.
                if (squirrelAbility[(int) bonusType[i]] < 0) {
                    squirrelAbility[(int) bonusType[i]] = 0;
                }
                squirrelAbility[(int) bonusType[i]] += bonusCount[i];
                refreshStatus = true;
                createExplosion(bonusX[i], bonusY[i], 0xF3E35D, 10);
                // The slot is freed only after the explosion is spawned at its position.
                bonusX[i] = -1979;
            }
        }
    }

    final void updateBonuses() {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] != -1979) {
                // The bounce cycles through -4..4. Painting uses its absolute value, so the bonus
                // bobs 4,3,2,1,0,1,2,3,4 px, with a period of 9 updates.
                if (bonusBounce[i] < 4) {
                    bonusBounce[i]++;
                } else {
                    bonusBounce[i] = -4;
                }
            }
        }
    }

    static final void paintBonuses(Graphics g) {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] != -1979) {
                int yOfs = Math.abs(bonusBounce[i]), x = bonusX[i], y = bonusY[i] + yOfs;
                if (isVisible(x, y, 17, 16)) {
                    x -= scrollX;
                    y -= scrollY;
                    sprites[43].setFrame((int) bonusType[i]);
                    sprites[43].setPosition(x, y);
                    sprites[43].paint(g);
                }
            }
        }
    }

    static int[] partX, partY,
            partVelX, partVelY,
            partAccX, partAccY,
            partCol,
            partSize,
            partLife;
    static Image[] partImage;
    static int[] partFrame;
    static Sprite[] partSprite;

    static final void resetParticles() {
        resetIntsArray(partX);
        resetObjectsArray(partImage);
        // Particle images are dropped as well, so they become unreachable before the collection
        // request.
        garbageCollect();
    }

    /**
     * Only particles without a sprite can be reclaimed. The slot with the highest index is marked
     * free and returned so the caller can reuse it. Returns -1 when every live particle has a
     * sprite or no particle is live.
     */
    static final int forceParticleIdx() {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] != -1979 && partSprite[i] == null) {
                partX[i] = -1979;
                return i;
            }
        }
        return -1;
    }

    static final int createParticle(int x, int y, int velX, int velY, int accX, int accY,
                                    int size, int col) {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] == -1979) {
                partX[i] = x;
                partY[i] = y;
                partVelX[i] = velX;
                partVelY[i] = velY;
                partAccX[i] = accX;
                partAccY[i] = accY;
                partSize[i] = size;
                partCol[i] = col;
                partLife[i] = 5 + getRandomUInt(5);
                // Image and sprite are cleared so a reused slot paints as a plain rectangle unless
                // the caller attaches one.
                partImage[i] = null;
                partSprite[i] = null;
                return i;
            }
        }
        return -1;
    }

    static final void updateParticles() {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] != -1979) {
                // A particle whose life reaches 0 is still painted for that frame and freed on the
                // following update.
                if (partLife[i] <= 0) {
                    partX[i] = -1979;
                    continue;
                }
                partLife[i]--;
                // Velocity is in tenths of a pixel. Integer division truncates toward zero, so a
                // speed of 25 moves 2 px and any speed between -9 and 9 moves nothing. Position is
                // updated before velocity, so acceleration takes effect from the next update.
                partX[i] += partVelX[i] / 10;
                partY[i] += partVelY[i] / 10;
                partVelX[i] += partAccX[i];
                partVelY[i] += partAccY[i];
            }
        }
    }

    static final void paintParticles(Graphics g) {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] != -1979) {
                // Sprite and image particles are centred at (x + rS, y + rS). Plain rectangles are
                // centred on (x, y) itself.
                int rS = partSize[i] / 2, yS = partY[i] - scrollY;
                if (partSprite[i] != null) {
                    partSprite[i].setPosition(partX[i] + rS - scrollX, yS + rS);
                    // The frame counter runs 0..3 and is halved, so the sprite shows frames
                    // 0,0,1,1.
                    partSprite[i].setFrame(partFrame[i] / 2);
                    if (partFrame[i] < 3) {
                        partFrame[i]++;
                    } else {
                        partFrame[i] = 0;
                    }
                    partSprite[i].paint(g);
                } else if (partImage[i] != null) {
                    g.drawImage(partImage[i], partX[i] + rS - scrollX, yS + rS,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(partCol[i]);
                    g.fillRect(partX[i] - rS - scrollX, yS - rS, partSize[i], partSize[i]);
                }
            }
        }
    }

    static final int activeParticles() {
        return intsInArray(partX);
    }

    static final void createExplosion(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(4) * 8, velY = getRandomInt(4) * 8;
            // Acceleration has the same sign as velocity, so particles speed up away from the
            // centre. A zero velocity gets -1 and drifts left or up.
            createParticle(x, y, velX, velY, velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1,
                    2 + getRandomUInt(3), col);
        }
    }

    static final void createMineExplosion(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            // Mine debris is launched upward (negative velY) and pulled back by +10 per update. It
            // also lives longer than other particles.
            int velX = getRandomInt(4) * 5, velY = (getRandomInt(3) + 4) * 10,
                    idx = createParticle(x, y, velX, -velY, velX == 0 ? -1 : 0, 10,
                            2 + getRandomUInt(3), col);
            if (idx != -1) {
                partLife[idx] = 15 + getRandomUInt(5);
            }
        }
    }

    static final int[] digColors;

    static final void createDig(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(20),
                    idx = createParticle(x, y - velY, velX * (velY / 3), -50,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 10, 2 + getRandomUInt(3),
                            digColors[getRandomUInt(3)]);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final int[] sparklesColors;

    static final void createSparkles(int x, int y, int dir, int count) {
        for (; count > 0; --count) {
            // dir 0 sprays toward positive x, and any other value sprays toward negative x.
            int velX = getRandomUInt(5) * (dir == 0 ? 1 : -1), velY = getRandomUInt(20),
                    idx = createParticle(x, y - velY, velX * (velY / 3), -30,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 7, 2 + getRandomUInt(3),
                            sparklesColors[getRandomUInt(3)]);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createBlood(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 4), -50, velX <= 0 ? -1 : 1, 10,
                            2 + getRandomUInt(3), col);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createBloodSplash(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 2), -20,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 5, 2 + getRandomUInt(3),
                            col);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createAcidSplash(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x + getRandomInt(10), y - 2, velX * (velY / 2), -20,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 5, 2 + getRandomUInt(3),
                            0x911F38);
            if (idx != -1) {
                partLife[idx] = 8 + getRandomUInt(5);
            }
        }
    }

    static final void createAsh(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 4), -50, velX <= 0 ? -1 : 1, 10,
                            2 + getRandomUInt(3), sparklesColors[getRandomUInt(3)]);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createElectricAsh(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 4), -30, velX <= 0 ? -1 : 1, 10,
                            2 + getRandomUInt(3), 0);
            if (idx != -1) {
                partLife[idx] = 8 + getRandomUInt(5);
            }
        }
    }

    static final void createSpikesBlood(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x + velX, y - velY, velX * (velY / 4), -30, velX <= 0 ? -1 : 1,
                            10, 2 + getRandomUInt(3), col);
            if (idx != -1) {
                partLife[idx] = 7 + getRandomUInt(5);
            }
        }
    }

    public Game() {
        super(false);
        k.a(this);
        hashedStrings = new Hashtable();
        // Two pixels of spacing are added below the baseline.
        FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;
        leftArrowOfs = 0;
        rightArrowOfs = 0;
        MAP_WIDTH = 240;
        MAP_HEIGHT = 106;
        // With MAP_WIDTH 240 this is 0.
        WIDTH_MODULO = (240 - MAP_WIDTH) / 2;
        MAP_DSP_LINE = 0;
        semafor = true;
        musicPlayer = null;
        ftl = null;
        menuItems = null;
        ingameMenuItems = null;

        setFullScreenMode(true);
        initFont();
        selectedMenuItem = 1;
        prevSelectedMenuItem = 1;
        selectedOptionsMenuItem = 0;
        // Defaults are applied before loading, so any setting not restored by loadSettings keeps
        // its default.
        defaultSettings();
        loadSettings();

        sprMenuBorders = createSprite("/smb.png", 2, 1);
        sprMenuBordersWidth = sprMenuBorders.getWidth();
        sprMenuBordersHeight = sprMenuBorders.getHeight();
        // Half of the border sprite height is kept precomputed.
        sprMenuBordersHeight2 = sprMenuBordersHeight / 2;
        menuItems = new Vector();

        // Order matters: selectedMenuItem indexes this list, and item 0 is the one skipped when no
        // saved game exists.
        menuItems.addElement(getString("3"));
        menuItems.addElement(getString("2"));
        menuItems.addElement(getString("5"));
        menuItems.addElement(getString("6"));
        menuItems.addElement(getString("4"));

        menuItems.addElement(getString("8"));

        menuItemsCount = menuItems.size();
        ingameMenuItems = new Vector();
        ingameMenuItems.addElement(getString("3"));
        ingameMenuItems.addElement(getString("10"));
        ingameMenuItems.addElement(getString("4"));
        ingameMenuItems.addElement(getString("11"));
        ingameMenuItemsCount = ingameMenuItems.size();
        mode = 1;
        mode = 20;
        if (mode == 1) {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    protected void showNotify() {
        repaint();
        serviceRepaints();
    }

    protected void hideNotify() {
        // Losing visibility during mode 5 switches to the in-game menu.
        if (mode == 5) {
            ingameMenu();
        }
    }

    /**
     * Entries are set to null but the array itself is kept. A null array is ignored.
     */
    final void freeArray(Object[] array) {
        if (array == null) {
            return;
        }

        int arrayLength = array.length;

        for (int i = 0; i < arrayLength; ++i) {
            array[i] = null;
        }
    }

    final void newGame() {
        // Both save slots are deleted before a new game, so the main menu no longer offers to
        // continue.
        deleteSavedGame("B");
        deleteSavedGame("C");
        restartGame();
    }

    final void restartGame() {
        stopMusic();
        level = 0;
        playerScore = 0;
        refreshStatus = true;
        prepareGame();
    }

    final void prepareGame() {
        stopMusic();
        initGame();
        mode = 14;
        repaint();
        serviceRepaints();
        playMusic_LevelStarted();
        // Hint files exist only for levels 0..5, named "/<level>.d", so level 3 reads "/3.d".
        if (level < 6) {
            stringBuffer.setLength(0);
            stringBuffer.append("/");
            stringBuffer.append(level);
            stringBuffer.append(".d");
            prepareHintFromFile((stringBuffer.toString()), 160);
            hintVisible = true;
        }
    }

    final void mainMenu() {
        // Mode 0 holds while level and game resources are released. Mode 3 is set once the menu
        // music has started.
        mode = 0;

        releaseLevel();
        releaseGameResources();
        gameStarted = canLoadGame("B");
        selectedMenuItem = 0;
        // Item 0 is selectable by default only when save "B" exists, otherwise the cursor starts
        // on item 1.
        if (selectedMenuItem == 0 && !gameStarted) {
            selectedMenuItem = 1;
        }

        playMusic_MainMenu();
        mode = 3;
        transitionFadeOut();
        repaint();
        serviceRepaints();
    }

    final void ingameMenu() {
        selectedMenuItem = 0;
        mode = 4;
    }

    public final void resizeArray(Object[] array, int newSize) {
        Object[] tmp_array = new Object[newSize];
        System.arraycopy(array, 0, tmp_array, 0, array.length);
        array = tmp_array;
        tmp_array = null;
    }

    /**
     * Counts non-null entries only, and a gap in the middle does not stop the count.
     */
    static final int objectsInArray(Object[] array) {
        int count = 0, i, max = array.length;
        for (i = 0; i < max; i++) {
            if (array[i] != null) {
                count++;
            }
        }
        return count;
    }


}
