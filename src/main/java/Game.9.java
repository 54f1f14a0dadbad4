import javax.microedition.lcdui.game.GameCanvas;

/**
 * Nearly all game state is static, so only one game exists at a time. levelDoneDelay is the only
 * per-instance field.
 */
class Game extends GameCanvas implements Runnable {

    static int imgSelectorWidth;
    static int imgSelectorHeight;
    static int mode;
    static int keyStates = 0;
    static boolean key_num0;
    static boolean key_num1;
    static boolean key_num2;
    static boolean key_num3;
    static boolean key_num4;
    static boolean key_num5;
    static boolean key_num6;
    static boolean hintVisible;
    static int[] actionX;
    static int[] squirrelPosX;
    static int[] squirrelPosY;
    static int[] squirrelPosXPx;
    static int[] squirrelPosYPx;
    static byte[] squirrelDir;
    static byte[] squirrelState;
    static byte[] squirrelPState;
    static byte[] squirrelSelected;
    static byte[] sprSquirrelWidth2;
    static byte[] sprSquirrelHeight;
    static int selectedSquirrel;
    static int spawnPosX;
    static int spawnPosY;
    static int squirrelsToCreate;
    static int[] squirrelAbility;
    static int[] bonusX;
    static boolean selectorMovingLeft;
    static boolean selectorMovingRight;
    static boolean selectorMovingUp;
    static boolean selectorMovingDown;
    static boolean selectorActivating;
    static int selectorPosX;
    static int selectorPosY;
    static int selectorSpdX;
    static int selectorSpdY;
    static boolean fastTime;
    static int level;
    static int levelTime;
    static int levelWidthPx;
    static int levelHeightPx;
    static boolean refreshStatus;
    static int scrollX;
    static int scrollY;
    static int backgroundColor;
    int levelDoneDelay;

    /**
     * Retrieves a specific Object from an Object-array. It ignores slots with
     * nulls when going through the array.
     *
     * @param array  Object array to parse.
     * @param active object number to find.
     * @return object number object number in array.
     */
    static final Object objectInArray(Object array[], int active) {
        // active counts only non-null slots: with {a, null, b}, active 1 returns b. Returns null
        // when there are fewer than active+1 objects.
        int activeCount = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] != null) {
                if (activeCount == active) {
                    return array[a];
                }
                activeCount++;
            }
        }
        return null;
    }

    /**
     * Clears out an object array
     * Sets all values to null to signify an empty array.
     */
    static final void resetObjectsArray(Object[] array) {
        for (int a = 0; a < array.length; a++) {
            array[a] = null;
        }
    }

    /**
     * Adds an object to an array. Function goes through the array until it
     * encounters a null value and adds the new object there.
     *
     * @param array  Object array to add to.
     * @param object object to add to the array
     */
    static final void addObjectToArray(Object[] array, Object object) {
        // When every slot is taken the object is silently not added.
        for (int a = 0; a < array.length; a++) {
            if (array[a] == null) {
                array[a] = object;
                return;
            }
        }
    }

    /**
     * Checks if an object exists in an object array.
     *
     * @param array  Object array to check from.
     * @param object object to find.
     */
    static final boolean arrayContainsObject(Object[] array, Object object) {
        for (int a = 0; a < array.length; a++) {
            // Compares by identity, not equals().
            if (array[a] == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears out an int array.
     * Instead of using zeros we use -1979 as a sign of an empty slot.
     *
     * @param array int array to reset.
     */
    static final void resetIntsArray(int[] array) {
        for (int a = 0, l = array.length; a < l; a++) {
            // A slot holding -1979 counts as empty everywhere in these helpers, so -1979 itself
            // can never be stored as a real value.
            array[a] = -1979;
        }
    }

    /**
     * Adds a value to an int array.
     * Inserts the value into the first position that has the value of -1979.
     *
     * @param array int array to add to.
     * @param value to be inserted into the array as a free slot is found.
     */
    static final void addIntToArray(int[] array, int value) {
        for (int a = 0, l = array.length; a < l; a++) {
            // If no slot holds -1979 the value is dropped without any signal, so array size caps
            // how many values fit.
            if (array[a] == -1979) {
                array[a] = value;
                return;
            }
        }
    }

    /**
     * Retrieves a specific integer from an int-array. It ignores slots with
     * nonqualifiers (-1979) when going through the array.
     *
     * @param array  int array to search from.
     * @param active indexed int to find.
     * @return integer value in array, or -1979 if not found.
     */
    static final int intInArray(int array[], int active) {
        // Same counting as objectInArray. A returned -1979 means the index is past the last valid
        // value.
        int activeCount = 0;
        for (int a = 0, l = array.length; a < l; a++) {
            if (array[a] != -1979) {
                if (activeCount == active) {
                    return array[a];
                }
                activeCount++;
            }
        }
        return -1979;
    }

    /**
     * returns a number of valid integers in an array.
     *
     * @param array of ints to go through.
     */
    static final int intsInArray(int[] array) {
        int arrayCount = 0;
        for (int element : array) {
            if (element != -1979) {
                arrayCount++;
            }
        }
        return arrayCount;
    }

    /**
     * returns the number of specific array value occurences in a given array.
     *
     * @param array int array to go through.
     * @param val   int to find.
     */
    static final int countIntInArray(int[] array, int val) {
        int intCount = 0;
        for (int element : array) {
            // Called with val -1979, this counts empty slots.
            if (element == val) {
                intCount++;
            }
        }
        return intCount;
    }

    /**
     * Looks for a value in a given array.
     *
     * @param array int array to search from.
     * @param val   integer to find in the array.
     * @return boolean
     */
    static final boolean arrayContainsInt(int[] array, int val) {
        for (int intValue : array) {
            if (intValue == val) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an int to an int array. Like addIntToArray, but skips values
     * already in the array.
     *
     * @param array  integer array to search from.
     * @param active to be added to the array, if not found already.
     */
    static final void addUniqueIntToArray(int[] array, int active) {
        if (!arrayContainsInt(array, active)) {
            addIntToArray(array, active);
        }
    }

    /**
     * Adds multiple integers to an array, skipping values already in it.
     *
     * @param activeArray  array to add to.
     * @param scrapedArray array of values to add.
     */
    static final void addUniqueIntsToArray(int[] activeArray, int[] scrapedArray) {
        int activeVar;
        for (int a = 0; a < scrapedArray.length; a++) {
            activeVar = scrapedArray[a];
            addUniqueIntToArray(activeArray, activeVar);
        }
    }

    /**
     * Swaps two values in an int array.
     *
     * @param array Int array to change
     * @param x  index of the first value.
     * @param y  index of the second value.
     */
    static final void swapIntArrayVals(int[] array, int x, int y) {
        int temp = array[x];
        array[x] = array[y];
        array[y] = temp;
    }

    /**
     * Prints the valid integers of an array, comma separated.
     *
     * @param array int array to print.
     */
    static final void printIntArray(int[] array) {
        int count = intsInArray(array);
        // Each intInArray call rescans from the start, so printing is quadratic in array length.
        for (int a = 0; a < count; a++) {
            System.out.print(intInArray(array, a) + ",");
        }
        System.out.println("");
    }

    /**
     * Removes the last occurrence of a value from an int array by marking its
     * slot as empty (-1979).
     *
     * @param array int array to remove from.
     * @param val   value to remove.
     */
    static final void removeIntFromArray(int[] array, int val) {
        // Scans from the end, so only the last matching slot is cleared and earlier duplicates
        // remain.
        for (int a = array.length - 1; a >= 0; a--) {
            if (array[a] == val) {
                array[a] = -1979;
                return;
            }
        }
    }

    final void initLevel() {
        // These arrays are cleared before loadLevel so the level starts with every slot empty.
        resetIntsArray(squirrelPosX);
        resetIntsArray(squirrelAbility);
        resetIntsArray(actionX);
        resetIntsArray(bonusX);
        selectedSquirrel = -1;

        resetParticles();

// Default background color, set before the level is loaded.

        backgroundColor = 0x021232;
        loadLevel(level);
// Default level time when the level defines none.
        if (levelTime == 0) {
            // 180000 units. updateLevel removes 40 per tick, so this default lasts 4500 ticks, or
            // 2250 with fastTime.
            levelTime = (60 * 50) * 60;
        }
        fastTime = false;

        // Runs after loadLevel, which sets the level data it works from.
        updateClifCollisions();

        selectorPosX = spawnPosX;
        selectorPosY = spawnPosY;

        // Centres the 240x320 screen on the spawn point, then clamps to the level.
        scrollX = selectorPosX - (240 / 2);
        scrollY = selectorPosY - (320 / 2);

        checkLimitScrollValues();
        refreshStatus = true;
    }

    final void initGame() {
        initLevel();
        refreshStatus = true;
    }

    final void checkLimitScrollValues() {
        if (scrollX < 0){ 
            scrollX = 0; 
        }
        if (scrollY < 0){ 
            scrollY = 0; 
        }
        // The minimum clamps run first, so in a level narrower than 240 or lower than 286 pixels
        // the maximum clamps win and scroll goes negative.
        if ((scrollX + 240) > levelWidthPx) {
            scrollX = levelWidthPx - 240;
        }
        // Vertical limits use 286 rather than the 320 screen height.
        if ((scrollY + 286) > levelHeightPx) {
            scrollY = levelHeightPx - 286;
        }
    }

    final void checkLimitSelectorValues() {
        if (selectorPosX < 0){ 
            selectorPosX = 0; 
        }
        if (selectorPosY < 0){ 
            selectorPosY = 0; 
        }
        // The selector is kept inside the level first, then the scroll is pulled so the whole
        // selector image lies within the 240x286 view.
        if (selectorPosX > levelWidthPx - imgSelectorWidth){ 
            selectorPosX = levelWidthPx - imgSelectorWidth; 
        }
        if (selectorPosY > levelHeightPx - imgSelectorHeight){ 
            selectorPosY = levelHeightPx - imgSelectorHeight; 
        }

        // This scroll adjustment is not followed by checkLimitScrollValues.
        if (selectorPosX < scrollX) {
            scrollX = selectorPosX;
        }
        if (selectorPosX + imgSelectorWidth > scrollX + 240) {
            scrollX = (selectorPosX + imgSelectorWidth) - 240;
        }
        if (selectorPosY < scrollY) {
            scrollY = selectorPosY;
        }
        if (selectorPosY + imgSelectorHeight > scrollY + 286) {
            scrollY = (selectorPosY + imgSelectorHeight) - 286;
        }
    }

    final void updateLevel() {
        if (mode != 5) {
            return;
        }

        // Time runs out before completion is checked, so a level finished on the same tick the
        // clock hits zero counts as failed.
        levelTime -= 40;
        if (levelTime < 0) {
            levelTime = 0;
            mode = 16; // Time ran out.
            levelDoneDelay = 250;
            playMusic_LevelFailed();
            repaint();
            return;
        }

        // A level is completed only when no squirrels are active, none are waiting to spawn and
        // all particles are gone.
        if ((getActiveSquirrels() == 0) && (squirrelsToCreate == 0) && (activeParticles() == 0)) {
            level++;
            mode = 6;
            levelDoneDelay = 250;
            playMusic_LevelCompleted();
            repaint();
            return;
        }
    }

    final void selectorToSelectedSquirrel() {
        // Places the selector at a fixed offset of 13 pixels left and 26 up from the squirrel's
        // pixel position.
        selectorPosX = squirrelPosXPx[selectedSquirrel] - 13;
        selectorPosY = squirrelPosYPx[selectedSquirrel] - 26;
        checkLimitSelectorValues();
    }

    final void updateSelector() {
        int intCheckLimitSelectorValues;
        if (mode != 5) {
            return;
        }

        // These masks are the GameCanvas bits LEFT_PRESSED, RIGHT_PRESSED, UP_PRESSED,
        // DOWN_PRESSED and FIRE_PRESSED.
        selectorMovingLeft = (keyStates & 4) != 0;
        selectorMovingRight = (keyStates & 0x20) != 0;
        selectorMovingUp = (keyStates & 2) != 0;
        selectorMovingDown = (keyStates & 0x40) != 0;
        selectorActivating = (keyStates & 0x100) != 0;

        if (selectedSquirrel != -1) {// A squirrel has been selected, check keys.

// Scroll the screen to follow the selected squirrel
            int screenEdgeStepRef = 120;  // horizontal distance kept around the squirrel
            int screenEdgeStepRefY = 160; // vertical distance kept around the squirrel

            // Camera step per tick. It doubles under fastTime so the view keeps pace with
            // squirrels updated twice.
            int tc = 1;

            if (fastTime) {
                tc++;
            }

            // 120 is half the 240-pixel width, so the camera keeps the squirrel horizontally
            // centred.
            if ((squirrelPosXPx[selectedSquirrel] - screenEdgeStepRef) < scrollX) {
                scrollX -= tc;
                // An extra pixel of scroll when squirrelDir is 0 and the squirrel is still off
                // centre after the first step.
                if (squirrelDir[selectedSquirrel] == 0) {
                    if ((squirrelPosXPx[selectedSquirrel] - screenEdgeStepRef) < scrollX) {
                        scrollX--;
                    }
                }
            }
            if ((squirrelPosXPx[selectedSquirrel] + screenEdgeStepRef) > (scrollX + 240)) {
                scrollX += tc;
                if (squirrelDir[selectedSquirrel] == 1) {
                    if ((squirrelPosXPx[selectedSquirrel] + screenEdgeStepRef) > (scrollX + 240)) {
                        scrollX++;
                    }
                }
            }
            if ((squirrelPosYPx[selectedSquirrel] - screenEdgeStepRefY) < scrollY) {
                scrollY -= tc;
            }
            // The downward check adds the sprite height and measures against 320, not the 286 used
            // by the scroll clamps.
            if (((squirrelPosYPx[selectedSquirrel] + sprSquirrelHeight[selectedSquirrel]
                    + (screenEdgeStepRefY)) > (scrollY + 320))) {
                scrollY += tc;
            }
            checkLimitScrollValues();

            // Handled before the state checks, so deselecting works whatever the squirrel is
            // doing.
            if (key_num0) { // deselect, leaving the selector at the squirrel
                selectorToSelectedSquirrel();
                invalidateSquirrelSelection();
                invalidateKeys();
                return;
            }
            // Abilities are applied only while both squirrelState and squirrelPState are 0.
            if (squirrelState[selectedSquirrel] != 0) {
                return;
            }
            if (squirrelPState[selectedSquirrel] != 0) {
                return;
            }

            if (key_num1) {
                // Key n spends squirrelAbility[n-1]. With no charges left the method returns
                // before invalidateKeys, so key flags are not cleared on that path.
                if (squirrelAbility[0] > 0) {
                    squirrelAbility[0]--;
                    intCheckLimitSelectorValues = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];
                    squirrelPState[selectedSquirrel] = 1;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num2) {
                if (squirrelAbility[1] > 0) {
                    squirrelAbility[1]--;
                    intCheckLimitSelectorValues = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];
                    squirrelPState[selectedSquirrel] = 2;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num3) {
                if (squirrelAbility[2] > 0) {
                    squirrelAbility[2]--;
                    intCheckLimitSelectorValues = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];
                    squirrelState[selectedSquirrel] = 8;
                    setSquirrelSpr(selectedSquirrel);
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num4) {
                if (squirrelAbility[3] > 0) {
                    squirrelAbility[3]--;
                    intCheckLimitSelectorValues = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];
                    squirrelPState[selectedSquirrel] = 4;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num5) {
                if (squirrelAbility[4] > 0) {
                    squirrelAbility[4]--;
                    int tx = squirrelPosXPx[selectedSquirrel];
                    // For non-negative tx, tx / 20 * 20 never exceeds tx, so the result is always
                    // the cell start plus 10: 47 becomes 50 and 60 becomes 70. Java division
                    // truncates toward zero, so -7 snaps to 0 and then to -10.
                    int txOffset = tx % 20;

                    // Snap to the 20 pixel grid, then move half a cell
                    squirrelPosXPx[selectedSquirrel] = tx / 20;
                    squirrelPosXPx[selectedSquirrel] *= 20;
                    if (tx < squirrelPosXPx[selectedSquirrel]) {
                        squirrelPosXPx[selectedSquirrel] -= 10;
                    } else {
                        squirrelPosXPx[selectedSquirrel] += 10;
                    }

                    // Subpixel coordinates are pixel coordinates times 8. Both must be updated
                    // together or the next move reverts the snap.
                    squirrelPosX[selectedSquirrel] = (squirrelPosXPx[selectedSquirrel]) << 3;

                    // The squirrel is moved down 2 pixels before entering state 5.
                    squirrelPosYPx[selectedSquirrel] += 2;
                    squirrelPosY[selectedSquirrel] = (squirrelPosYPx[selectedSquirrel]) << 3;

                    squirrelState[selectedSquirrel] = 5;

                    setSquirrelSpr(selectedSquirrel);

                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();

                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num6) {
                if (squirrelAbility[5] > 0) {
                    squirrelAbility[5]--;
                    intCheckLimitSelectorValues = squirrelPosXPx[selectedSquirrel] - sprSquirrelWidth2[selectedSquirrel];
                    squirrelPState[selectedSquirrel] = 6;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            invalidateKeys();
            return;
        }

// Move selector:
        checkLimitSelectorValues();

        if (selectorSpdX != 0) {
            selectorPosX += selectorSpdX;
            if (selectorPosX < 0) {
                selectorPosX = 0;
            }

            if (selectorPosX + imgSelectorWidth > levelWidthPx) {
                selectorPosX = levelWidthPx - imgSelectorWidth;
            }
            if (selectorPosX + imgSelectorWidth > levelWidthPx) {
                selectorPosX = levelWidthPx - imgSelectorWidth;
            }

            // Speed decays by 1 toward zero each tick after moving, so released motion coasts to a
            // stop. A speed of 5 moves 5, 4, 3, 2, 1 pixels.
            if (selectorSpdX < 0) {
                selectorSpdX++;
            } else {
                selectorSpdX--;
            }
        }
        if (selectorSpdY != 0) {
            selectorPosY += selectorSpdY;
            if (selectorPosY < 0) {
                selectorPosY = 0;
            }
            if (selectorPosY + imgSelectorHeight > levelHeightPx) {
                selectorPosY = levelHeightPx - imgSelectorHeight;
            }

            if (selectorSpdY < 0) {
                selectorSpdY++;
            } else {
                selectorSpdY--;
            }
        }

        int amplitude = 2;
        // Acceleration is 2 per tick after the decay. Holding a direction gives moves of 0, 2, 3,
        // 4, 5, 6, 7, and then speed settles between 6 and 7 pixels per tick.
        if (selectorMovingLeft && selectorSpdX > -6) {
            selectorSpdX -= amplitude;
        }
        if (selectorMovingRight && selectorSpdX < 6) {
            selectorSpdX += amplitude;
        }
        if (selectorMovingUp && selectorSpdY > -6) {
            selectorSpdY -= amplitude;
        }
        if (selectorMovingDown && selectorSpdY < 6) {
            selectorSpdY += amplitude;
        }
        if (selectorActivating) {
            // getSquirrelAtCursor returns -1 when no squirrel is there. The press is consumed
            // either way.
            int tmp = getSquirrelAtCursor();
            if (tmp != -1) {
                invalidateSquirrelSelection();
                squirrelSelected[tmp] = 1;
                refreshStatus = true;
                selectedSquirrel = tmp;
            }
            keyStates = 0;
            invalidateKeys();
        }
    }

    final void processGame() {
        if (hintVisible) {
            return; // the game is paused while a hint is visible
        }
        // Modes 4 and 19 freeze all updates, like a visible hint.
        if (mode == 4) {
            return;
        }
        if (mode == 19) {
            return;
        }

        // The selector runs before the squirrels, so abilities chosen this tick take effect in the
        // same tick's updateSquirrels.
        updateSelector();
        updateSquirrels();
        updateBonuses();
        updateActions();
        updateParticles();

        updateLevel();

        // Fast time runs the simulation twice per tick
        if (fastTime) {
            // The second pass leaves out updateSelector, so input is read once per tick. Running
            // updateLevel again doubles the time drain to 80 per tick. If the first pass ended the
            // level, mode is no longer 5 and this updateLevel returns at once.
            updateSquirrels();
            updateBonuses();
            updateActions();
            updateParticles();
            updateLevel();
        }
    }
}
