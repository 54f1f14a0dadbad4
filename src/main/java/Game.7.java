import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Per-squirrel data lives in parallel static arrays indexed by slot, and a slot is free when
 * squirrelPosX holds -1979. Positions are kept in eighths of a pixel (pixel = value >> 3), and the
 * collision grid uses 20 px tiles.
 */
class Game extends GameCanvas 
implements Runnable {
    /** FTL object **/
    FTL ftl;

    /** Action bottom Y positions **/
    static int[] actionY2;

    // -- Squirrel attributes --
    /** Squirrel's X/Y position **/
    static int[] squirrelPosX, squirrelPosY;

    /** Squirrel's X/Y position, in pixels **/
    static int[] squirrelPosXPx, squirrelPosYPx;

    /** Squirrel's X/Y speed **/
    static byte[] squirrelSpdX, squirrelVelX, squirrelSpdY;

    /** Squirrel's animation offset **/
    static int[] squirrelAnimOffs;
    
    /** Squirrel's direction **/
    static byte[] squirrelDir;

    /** Squirrel's object/action index **/
    static int[] squirrelObject;

    /** Squirrel's state **/
    static byte[] squirrelState;

    /** Squirrel's previous state **/
    static byte[] squirrelPState;
    
    /** Selection flag of each squirrel **/
    static byte[] squirrelSelected;

    /** Flag that indicates whether a squirrel is colliding on the X axis **/
    static boolean[] squirrelCollX;
    
    /** Flag that indicates whether a squirrel is colliding on the Y axis **/
    static boolean[] squirrelCollY;
    
    /** Sprite width offset of a squirrel **/
    static byte[] sprSquirrelWidth2;

    /** Height of a squirrel **/
    static byte[] sprSquirrelHeight;

    /** Selected squirrel index **/
    static int selectedSquirrel;

    /** Spawn X position **/
    static int spawnPosX;

    /** Spawn Y position **/
    static int spawnPosY;

    /** Squirrel spawn delay **/
    static int spawnDelay;

    /** Spawn frame **/
    static int spawnFrame;

    /** The number of squirrels left to create **/
    static int squirrelsToCreate;


    /** The number of squirrels that need to be saved **/
    static int squirrelsToSave;

    /** Squirrel's abilities **/
    static int[] squirrelAbility;

    /** Level height, in pixels **/
    static int levelHeightPx;

    /** Refresh status flag **/
    static boolean refreshStatus;

    
    
    /** Sets squirrel's position **/
    final void setSquirrelPos(int idx, int x, int y, boolean checkBlocksBelow)
    {
        squirrelCollX[idx] = false;

        // Collisions
        int collX = x >> 3;
        // x and y are in eighths of a pixel. The horizontal probe sits 10 px ahead of the new
        // position in the facing direction, and a probe pixel of zero or less maps to tile -1.
        int collY = y >> 3;
        if(squirrelDir[idx] == 1)
            collX += 10;
        else
            collX -= 10;

        // The horizontal probe uses the new X with the old pixel Y, and the vertical probe uses
        // the old pixel X with the new Y, so each axis is tested on its own.
        byte spikesX = getCollision(collX > 0? (collX / 20) : -1, squirrelPosYPx[idx] / 20);
        byte spikesY = getCollision(squirrelPosXPx[idx] / 20, collY > 0? (collY / 20) : -1);

        boolean pitX = isPit(collX > 0? (collX / 20) : -1, squirrelPosYPx[idx] / 20);
        
        // Y collision
        if(spikesY == 1 || spikesY == 2 || spikesY == 4)
        {
            // Hits to the ground
            squirrelSpdY[idx] = 0;
            // Snapping and setting the flag happen only when moving down. When the target is not
            // lower, the vertical speed is still zeroed but squirrelCollY keeps its earlier value.
            if(y > squirrelPosY[idx])
            {
                squirrelCollY[idx] = true;
                
                // Reset Y position
                int modY = squirrelPosYPx[idx] % 20;
                if(modY < 10)
                {
                    // Moves the pixel Y onto the last row of the tile above. For example, 43 has
                    // remainder 3 and becomes 39, which is row 19 of tile 1. Remainders of 10 or
                    // more are left as they are.
                    squirrelPosYPx[idx] -= modY + 1;
                    squirrelPosY[idx] = squirrelPosYPx[idx] << 3;
                }
                
                // The vertical step is discarded, and only the stored Y (snapped or not) is kept.
                y = squirrelPosY[idx]; // Y not changed
            }
        }
        else
            squirrelCollY[idx] = false;

        // Falls in a pit
        if(!squirrelCollY[idx] && checkBlocksBelow && pitX)
        {
            // squirrelPState holds a queued action that becomes the current state only when its
            // trigger is met: 2 at a pit, 1 or 2 at a code 3 block, 6 or 4 at a code 1 or 2 block.
            // A promotion here returns without storing the new position.
            if(squirrelPState[idx] == 2)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 2;
                        
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr(idx);
                return;
            }
        }
        
        // X collision
        if(spikesX == 3)
        {
            if(squirrelPState[idx] == 1)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 1;

                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr(idx);
    
                return;
            }
            
            if(squirrelPState[idx] == 2)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 2;
                        
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr(idx);
                
                return;
            }
            
            // Change direction
            changeSquirrelDirection(idx);
            // After turning, the horizontal step is dropped by taking X from the stored position
            // as changeSquirrelDirection leaves it.
            x = squirrelPosX[idx];
            
            squirrelCollX[idx] = true;
        }
        else if(spikesX == 10)
        {
            // Change direction
            changeSquirrelDirection(idx);
            x = squirrelPosX[idx];
            
            squirrelCollX[idx] = true;
        }
        else if(spikesX == 1 || spikesX == 2)
        {
            if(squirrelPState[idx] == 6)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 6;
                setSquirrelSpr(idx);
                
                // Adjust X position
                if(squirrelDir[idx] == 0)
                    squirrelPosX[idx] -= 2;
                else
                    squirrelPosX[idx] += 2;
                
                squirrelCollX[idx] = false;
            }
            else if(squirrelPState[idx] == 4)
            {
                // Climb
                squirrelPState[idx] = 0;
                // Climbing keeps the horizontal step and clears the X collision flag, since the
                // squirrel does not turn.
                squirrelState[idx] = 4;
                setSquirrelSpr(idx);
                
                squirrelCollX[idx] = false;
            }
            else
            {
                // Change direction
                changeSquirrelDirection(idx);
                x = squirrelPosX[idx];
                
                squirrelCollX[idx] = true;
            }
        }
        
        // Store positions
        squirrelPosX[idx] = x;
        squirrelPosY[idx] = y;
        
        // Convert to pixel coords
        squirrelPosXPx[idx] = squirrelPosX[idx] >> 3;
        squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
    }
    
    /** Saves squirrels **/
    static final void saveSquirrels(DataOutputStream o)
    {
        // The field order must match loadSquirrels exactly. All 30 slots are written, free ones
        // included, and each slot takes 19 bytes. The animation offset is written as a byte, so
        // only its low 8 bits are kept; offsets stay below 12. Any stream exception ends writing
        // silently and leaves partial output.
        try
        {
            // Selected squirrel
            o.writeInt(selectedSquirrel);
            
            // Squirrels to create
            o.writeInt(squirrelsToCreate);
            
            // Squirrels to save
            o.writeInt(squirrelsToSave);
            
            // Squirrel abilities
            for(int i = 0; i < squirrelAbility.length; i++)
                o.writeInt(squirrelAbility[i]);
            
            // Number of squirrels
            final int nSquirrels = intsInArray(squirrelPosX);
            o.writeInt(nSquirrels);
            
            // Save specific info about each squirrel
            for(int i = 0; i < 30; i++)
            {
                // Position
                o.writeInt(squirrelPosX[i]);
                o.writeInt(squirrelPosY[i]);
                
                // Speed
                o.writeByte(squirrelSpdX[i]);
                o.writeByte(squirrelVelX[i]);
                o.writeByte(squirrelSpdY[i]);
                
                // Animation offset
                o.writeByte(squirrelAnimOffs[i]);
                
                // Direction
                o.writeByte(squirrelDir[i]);
                
                // Object index
                o.writeInt(squirrelObject[i]);
                
                // State, previous state
                o.writeByte(squirrelState[i]);
                o.writeByte(squirrelPState[i]);
            }
        }
        catch(Exception e)
        {}
    }
    
    /** Loads squirrels **/
    static final void loadSquirrels(DataInputStream i)
    {
        // Reads fields in the order saveSquirrels writes them, and all 30 slot records are read
        // whatever count was stored. An exception stops loading silently and leaves the fields
        // read so far in place.
        try
        {
            // Selected squirrel
            selectedSquirrel = i.readInt();
            
            // Squirrels to create
            squirrelsToCreate = i.readInt();
            
            // Squirrels to save
            squirrelsToSave = i.readInt();
            
            // -1 means no squirrel was selected. The flag is set before any slot data is read.
            if(selectedSquirrel != -1)
                squirrelSelected[selectedSquirrel] = 1;
            
            // Squirrel abilities
            for(int ii = 0; ii < squirrelAbility.length; ii++)
                squirrelAbility[ii] = i.readInt();
            
            // Clean array
            resetIntsArray(squirrelPosX);
            
            // Number of squirrels (not used)
            i.readInt();
            
            // Load specific info about each squirrel
            for(int ii = 0; ii < 30; ii++)
            {
                // Squirrel index
                int idx = getFreeSquirrelIdx();
                
                // Position
                squirrelPosX[idx] = i.readInt();
                squirrelPosY[idx] = i.readInt();
                
                squirrelPosXPx[idx] = squirrelPosX[ii] >> 3;
                squirrelPosYPx[idx] = squirrelPosY[ii] >> 3;
                
                // Speed
                squirrelSpdX[idx] = i.readByte();
                squirrelVelX[idx] = i.readByte();
                squirrelSpdY[idx] = i.readByte();
                
                // Animation offset
                squirrelAnimOffs[idx] = i.readByte();
                
                // Direction
                squirrelDir[idx] = i.readByte();
                
                // Object index
                squirrelObject[idx] = i.readInt();
                
                // State, previous state
                squirrelState[idx]  = i.readByte();
                squirrelPState[idx] = i.readByte();
                
                // Set squirrel sprite based on state
                setSquirrelSpr(idx);
            }
        }
        catch(Exception e)
        {}
    }

    /**
     * Sets cell (x, y) of layer 0 to tile 0. The screen buffer must be marked stale, or the
     * removed block keeps being drawn.
     */
    final void resetTile(int x, int y)
    {
        // Reset tile
        ftl.setCell(0, x, y, 0);
        
        // Invalidate screen image
        ftl.iBufReady = false;
    }

    /**
     * Runs one step for all squirrels. spawnFrame cycles through 0 to 6, and slots are walked from
     * the highest index down, skipping those whose X is -1979.
     */
    final void updateSquirrels()
    {
        // Update spawn frame
        if(spawnFrame < 6)
            spawnFrame++;
        else
            spawnFrame = 0;
        
        // Create squirrels
        if(squirrelsToCreate > 0)
        {
            // The spawn countdown drops by 40 per update and restarts at 1000 plus a random
            // multiple of 500. A delay of 1000 lasts 25 updates.
            if(spawnDelay <= 0)
            {
                // The new squirrel and its effect appear offset by 13 and 27 from the spawn point.
                int x = spawnPosX + 13;
                int y = spawnPosY + 27;
                
                // Create squirrel
                int idx = getFreeSquirrelIdx();
                createSquirrel(idx, x, y);
                
                // Create effect
                createExplosion(x, y, 0xFFE559, 20);
                
                // Update squirrels to create
                squirrelsToCreate--;
                
                // Reset spawn delay
                spawnDelay = 1000 + getRandomUInt(4) * 500;
            }
            else
                spawnDelay -= 40;
        }
        
        // Update each squirrel
        for(int i = squirrelPosX.length - 1; i >= 0; i--)
        {
            if(squirrelPosX[i] != -1979)
            {
                final byte prevState = squirrelState[i];
                
                // Interact with actions
                interactWithActions(i);
    
                // Interact with bonuses
                interactWithBonuses(i);
                
                // The state is read after the action and bonus interactions, so anything those
                // calls set drives this update's animation and movement.
                final byte state = squirrelState[i];
                
                // ANIMATION
                {
                    final byte width2 = sprSquirrelWidth2[i];
                    int animLength = 0;
                    
                    // Offsets run from 0 to animLength - 1. States not listed, including 1 and 3,
                    // get length 0, so their animation ends on the first update.
                    switch(state)
                    {
                        case 0:
                            animLength = 8;
                            break;
                        
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 14:
                            animLength = 4;
                            break;
                        
                        case 8:
                        case 13:
                            animLength = 8;
                            break;
                        
                        case 11:
                        case 12:
                            animLength = 12;
                            break;
                        
                        case 15:
                            animLength = 9;
                            break;
                            
                        case 16:
                            animLength = 8;
                    }
                    
                    // Animation iterations
                    if(squirrelAnimOffs[i] < animLength - 1)
                    {
                        squirrelAnimOffs[i]++;
                        
                        // Blood
                        if(squirrelState[i] == 9)
                            createBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 20);
                        
                        // Ash
                        if(squirrelState[i] == 10)
                            createAsh(squirrelPosXPx[i], squirrelPosYPx[i], 20);
                        
                        // Headless
                        if(squirrelState[i] == 11)
                            createBlood(squirrelPosXPx[i] + sprSquirrelWidth2[i] - 2, squirrelPosYPx[i] - sprSquirrelHeight[i] + 1, 0xFF0000, 5);
                        
                        // Acid
                        if(squirrelState[i] == 12)
                            createAcidSplash(squirrelPosXPx[i], squirrelPosYPx[i] + 2, 8);
                        
                        // Electrocution
                        if(squirrelState[i] == 13)
                            createElectricAsh(squirrelPosXPx[i], squirrelPosYPx[i], 10);
                        
                        // Blood splash
                        if(squirrelState[i] == 14)
                            createBloodSplash(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 20);
                        
                        // Squirrel blood
                        if(squirrelState[i] == 15)
                            createBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 10);
                        
                        // Spiked
                        if(squirrelState[i] == 16)
                            createSpikesBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 5);
                    }
                    else
                    {
                        // States 9 and above are deaths. When their animation ends the slot is
                        // freed, and if it held the selection the selection is moved.
                        if(squirrelState[i] >= 9)
                        {
                            // Set out of bounds
                            squirrelPosX[i] = -1979;
                            
                            // Was selected, select another
                            if(squirrelSelected[i] == 1)
                            {
                                selectorToSelectedSquirrel();
                                invalidateSquirrelSelection();
                            }
                            
                            continue;
                        }
                        
                        // Reset animation
                        squirrelAnimOffs[i] = 0;
                        
                        // Bash
                        if(state == 8)
                        {
                            // Bash probes 15 px ahead and 2 px below the pixel Y. The bash action
                            // is created 17 px above the squirrel, and only if that tile has code
                            // 1 or 2.
                            int x = squirrelPosXPx[i];
                            
                            if(squirrelDir[i] == 1)
                                x += 15;
                            
                            if(squirrelDir[i] == 0)
                                x -= 15;
                            
                            // Only when there is a block in front
                            byte blockBash = getCollision(x / 20, (squirrelPosYPx[i] + 2) / 20);
                            if(blockBash == 1 || blockBash == 2)
                                // Add bash effect
                                createAction(x, squirrelPosYPx[i] - 17, '$', squirrelDir[i]);
                            
                            // Change state
                            squirrelPState[i] = 0;
                            squirrelState[i]  = 0;
                            
                            // Set animation offset
                            squirrelAnimOffs[i] = 0;
                            
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                            
                            continue;
                        }
                        else if(state == 1)
                        {
                            // Facing right the action starts 4 px ahead of the squirrel, and
                            // facing left it starts 16 px behind.
                            int x = squirrelPosXPx[i] + 4;
                            
                            if(squirrelDir[i] == 0)
                                x = squirrelPosXPx[i] - 16;
                            
                            createAction(x, squirrelPosYPx[i] - 6, '#', squirrelDir[i]);
                            
                            // Change state
                            squirrelPState[i] = 0;
                            squirrelState[i]  = 0;
                            
                            // Set animation offset
                            squirrelAnimOffs[i] = 0;
                            
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                            
                            continue;
                        }
                        else if(state == 2)
                        {
                            // The action is placed 11 px ahead and 1 px lower, and the squirrel
                            // turns around afterwards.
                            int x = squirrelPosXPx[i] + 10 + 1;
                            
                            if(squirrelDir[i] == 0)
                                x = squirrelPosXPx[i] - 10 - 1;
                            
                            createAction(x, squirrelPosYPx[i] + 1, '\"', squirrelDir[i]);
                            
                            // Change state
                            squirrelPState[i] = 0;
                            squirrelState[i]  = 0;
                            
                            // Set animation offset
                            squirrelAnimOffs[i] = 0;
                            
                            changeSquirrelDirection(i);
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                            
                            continue;
                        }
                    }
                }
                
                // States 9, 10 and 14 stay in place, while 15 and 12 keep moving with forced
                // speeds.
                if(squirrelState[i] == 9 || squirrelState[i] == 10 || squirrelState[i] == 14)
                    continue; // Dying squirrels don't move
                
                if(squirrelState[i] == 15)
                    squirrelSpdX[i] = 12;
                
                if(squirrelState[i] == 12)
                    squirrelSpdY[i] = 4;
                
                // This uses the state from before the animation step, so squirrels in states 8 and
                // 2 do not move while their animation plays.
                if(state == 8 || state == 2)
                    continue;
                
                // Horizontal digging through blocks
                if(state == 6)
                {
                    // Create sparkles effect
                    if(squirrelAnimOffs[i] == 0)
                        createSparkles(squirrelPosXPx[i] + (squirrelDir[i] == 1 ? sprSquirrelWidth2[i] : -sprSquirrelWidth2[i]), squirrelPosYPx[i], squirrelDir[i], 5);
                    
                    // Move forward
                    if(squirrelDir[i] == 0)
                        squirrelPosX[i]--;
                    else
                        squirrelPosX[i]++;
                    
                    // Convert to pixel coords
                    squirrelPosXPx[i] = squirrelPosX[i] >> 3;
                    
                    // Horizontal digging advances 1/8 px per update, with the probe 10 px ahead of
                    // the pixel X.
                    int x = squirrelPosXPx[i];
                    if(squirrelDir[i] == 1)
                        x += 10;
                    else
                        x -= 10;
                    
                    byte collX = getCollision(x / 20, squirrelPosYPx[i] / 20);
                    
                    // Stop digging
                    if(collX != 1)
                    {
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        // Step back
                        if(collX != 0)
                        {
                            // When stopped by a tile that is neither empty (0) nor code 1, the
                            // squirrel steps back 24 px. Empty space stops it in place.
                            if(squirrelDir[i] == 0)
                                squirrelPosXPx[i] += 24;
                            else
                                squirrelPosXPx[i] -= 24;
                            
                            squirrelPosX[i] = squirrelPosXPx[i] << 3;
                        }
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                    // Dig out block at its edge
                    else if(squirrelDir[i] == 0 && x % 20 == 0 || squirrelDir[i] == 1 && x % 20 == 19)
                    {
                        // Reached when the probe is on the far column of the tile (column 0 facing
                        // left, 19 facing right). The tile is removed, and if the next tile is
                        // also code 1 the squirrel moves 1 px on.
                        removeCollision(x / 20, squirrelPosYPx[i] / 20);
                        resetTile(x / 20, squirrelPosYPx[i] / 20);
                        
                        if(squirrelDir[i] == 0)
                        {
                            if(getCollision((x - 1) / 20, squirrelPosYPx[i] / 20) == 1)
                                squirrelPosXPx[i]--;
                        }
                        else if(getCollision((x + 1) / 20, squirrelPosYPx[i] / 20) == 1)
                            squirrelPosXPx[i]++;
                        
                        // Brings the sub-pixel X in line with the pixel X changed above, dropping
                        // its fraction.
                        squirrelPosX[i] = squirrelPosXPx[i] << 3;
                    }
                }
                // DIG
                else if(state == 5)
                {
                    // Create dig effect
                    if(squirrelAnimOffs[i] == 0)
                        createDig(squirrelPosXPx[i], squirrelPosYPx[i] + sprSquirrelHeight[i] / 2, 5);
                    
                    // Move down
                    squirrelPosY[i] += 2;
                    
                    // Convert to pixel coords
                    squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                    
                    // Digging down moves 1/4 px per update.
                    if(squirrelPosYPx[i] > levelHeightPx)
                    {
                        // Remove squirrel
                        squirrelPosXPx[i] = -1979;
                    }
                    else
                    {
                        // Digging continues only while the tile at the pixel position has code 1.
                        byte collY = getCollision(squirrelPosXPx[i] / 20, squirrelPosYPx[i] / 20);
                        
                        // Stop digging
                        if(collY != 1)
                        {
                            squirrelState[i] = 0;
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                        }
                        else
                        {
                            // Dig out block
                            if(squirrelPosYPx[i] % 20 == 19)
                            {
                                // When the pixel Y reaches row 19, the last row of the tile, the
                                // tile is removed and the squirrel drops 2 px into the next tile.
                                removeCollision(squirrelPosXPx[i] / 20, squirrelPosYPx[i] / 20);
                                resetTile(squirrelPosXPx[i] / 20, squirrelPosYPx[i] / 20);
                                
                                // Reset position
                                squirrelPosYPx[i] += 2;
                                squirrelPosY[i] = squirrelPosYPx[i] << 3;
                            }
                        }
                    }
                }
                // CLIMB
                else if(state == 4)
                {
                    // Climbing rises 10 sub-units, 1.25 px, per update.
                    squirrelPosY[i] -= 10;
                    
                    // Convert to pixel coords
                    squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                    
                    // Probes the tile above the head, and the tiles one tile to either side at a
                    // third of the height below the pixel Y.
                    byte collXUp = getCollision(squirrelPosXPx[i] / 20, (squirrelPosYPx[i] - sprSquirrelHeight[i]) / 20);
                    byte collXL	 = getCollision((squirrelPosXPx[i] - 20) / 20, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 20);
                    byte collXR  = getCollision((squirrelPosXPx[i] + 20) / 20, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 20);
                    
                    // Block above
                    if(collXUp == 1 || collXUp == 2)
                    {
                        // Every stop below sets the horizontal velocity toward the facing
                        // direction (dir 0 is left, so negative), which carries the squirrel onto
                        // the ledge. More than one stop can fire in an update with the same
                        // result.
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        squirrelVelX[i] = 16;
                        if(squirrelDir[i] == 0)
                            squirrelVelX[i] = -16;
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                    
                    // Left side is free
                    if(squirrelDir[i] == 0 && collXL == 0)
                    {
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        squirrelVelX[i] = -16;
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                    
                    // Right side is free
                    if(squirrelDir[i] == 1 && collXR == 0)
                    {
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        squirrelVelX[i] = 16;
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                }
                // CLIMB 2
                else if(state == 7)
                {
                    // Move down until the action's bottom
                    if(squirrelPosYPx[i] + 2 < actionY2[squirrelObject[i]])
                    {
                        // Climbing down moves 1.25 px per update until the pixel Y plus 2 reaches
                        // the bottom of the action indexed by squirrelObject.
                        squirrelPosY[i] += 10;
                        
                        // Convert to pixel coords
                        squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                    }
                    else
                    {
                        // Back to normal
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                }
                // Everything else
                else
                {
                    // Check if out of bounds
                    if( ((squirrelPosY[i] + squirrelSpdY[i]) >> 3) == levelHeightPx)
                    {
                        // The test is an exact match: only a step that lands on levelHeightPx
                        // counts.
                        squirrelPosXPx[i] = -1979;
                        continue;
                    }
                    
                    // Update position, checking collisions
                    setSquirrelPos(i, squirrelPosX[i] + squirrelVelX[i], squirrelPosY[i] + squirrelSpdY[i]);
                    
                    // Apply gravity while falling
                    if(!squirrelCollY[i])
                    {
                        // Gravity adds 4 per update while the speed is below 20, so it can go past
                        // 20. Starting from 1 after landing it runs 1, 5, 9, 13, 17, 21 and then
                        // stays at 21, about 2.6 px per update.
                        if(squirrelSpdY[i] < 20)
                            squirrelSpdY[i] += 4;
                    }
                    // Squirrel collided, reset Y velocity
                    else
                    {
                        // Reset Y velocity, set Y position
                        squirrelSpdY[i] = 1;
                        // A landed squirrel keeps a downward speed of 1 so the next update still
                        // tries to move down. setSquirrelPos only sets squirrelCollY when the
                        // target Y is below the current one, so a speed of 0 would read as
                        // falling.
                        squirrelVelX[i] = 0;
                        
                        // The walking step is a second call that uses the squirrel's own speed and
                        // the Y already settled. Only this call asks for the pit check, so pits
                        // are tested while walking on ground, not during the push or a fall.
                        setSquirrelPos(i, squirrelPosX[i] + squirrelSpdX[i], squirrelPosY[i], true);
                    }
                }
            }
        }
    }
    
    
}
