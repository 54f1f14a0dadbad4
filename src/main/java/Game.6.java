import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

class Game extends GameCanvas implements Runnable {

	/**
	 * Array slots whose x holds -1979 are free; every loop over actions or squirrels skips them,
	 * and getFreeSquirrelIdx looks for that value.
	 */
	static Sprite sprites[] = null;


	// action variables

	static int imgSelectorWidth;
	static int imgSelectorHeight;

	static int actionX[];
	static int actionY[];
	/**
	 * Start x of a moving platform, recorded when it starts so its track can be drawn and written
	 * into the collision map.
	 */
	static int actionX1[]; // refers to the special actions
	/**
	 * Lower end of a protrusion's pole. It starts at the sprite's bottom and grows 6 px per
	 * update.
	 */
	static int actionY2[];
	static byte actionDir[]; // 0-left, 1-right
	static char actionType[];

	static byte actionSwitch[]; // animation counter
	static byte actionState[]; // general action switch

	static Sprite sprAction[];
	static byte sprActionWidth[];
	static byte sprActionHeight[];
	

	// ---- squirrel variables


	// Global x,y refrence in 8th resolution

	static int squirrelPosX[]; //fixed point global position
	/**
	 * Fixed point with 3 fraction bits: a pixel x of 25 is stored as 200. Keep it equal to the
	 * pixel value shifted left by 3 whenever the pixel position is set directly.
	 */
	static int squirrelPosY[];
	
	
	// "Real" x,y positions. Used only for drawing and collision detection
	static int squirrelPosXPx[];
	static int squirrelPosYPx[];
	static byte squirrelSpdX[]; //horizontal speed
	static byte squirrelVelX[]; //temporary variable for acceleration/deceleration
	static byte squirrelSpdY[]; //vertical speed
	static int squirrelAnimOffs[]; //animation state offset
	static byte squirrelDir[]; // 0-left, 1-right
	static int squirrelObject[]; //interactive object squirrel is in contact with
	
	
	static byte squirrelState[]; //general squirrel state
	static byte squirrelPState[]; //previous state
	static byte squirrelSelected[];// squirrel is selected on the screen with the pointing tool

	// squirrel sprites

	static byte sprSquirrelWidth[];
	static byte sprSquirrelWidth2[];
	static byte sprSquirrelHeight[];
	static Sprite sprSquirrel[];
	
	// selected squirrel
	static int selectedSquirrel; //-1 if none

	
	static int partLife[]; //life time into frames
	static Sprite partSprite[]; //particle sprite

	// selector
	static int selectorPosX; //selector position
	static int selectorPosY; //selector position
	static boolean refreshStatus;
	
	static int scrollX;
	static int scrollY;
	
	
	final int interactWithActions(int squirrelIdx)
	{
		// Left and top edge of the squirrel. The pixel x is its centre and the pixel y is its
		// bottom.
		int squirrelX=squirrelPosXPx[squirrelIdx]-sprSquirrelWidth2[squirrelIdx];
		int squirrelY=squirrelPosYPx[squirrelIdx]-sprSquirrelHeight[squirrelIdx];
		
		int sqWidth=sprSquirrelWidth[squirrelIdx];
		int sqHeight=sprSquirrelHeight[squirrelIdx];
		
		int maxDistance=sqWidth/3;
		
		for (int i=actionX.length-1; i>=0; i--)
		{
			if (actionX[i]==-1979) continue;
            
			// x position check, horizontally we have to check 
			// whether the distance is between 0 and sprite width
			
			int diffX=squirrelX+sqWidth-actionX[i]; 
  	  	  
		  	// diffX is the squirrel's right edge minus the action's left edge. With a squirrel 12
		  	// wide and an action 20 wide at x 100, the boxes overlap only while the squirrel's
		  	// left edge is between 88 and 120.
		  	if (diffX<0)  continue;
		  	if  (diffX>sprActionWidth[i]+sqWidth) continue;
		  		
		  	// y position check
		  	int diffY=squirrelY+sqHeight-actionY[i];
		  	
		  	if (diffY<0) continue;
		  	if (diffY>sprActionHeight[i]+(sqHeight)) continue;
	  	  
		  	int actionType0=actionType[i];
		  	int actionType1=actionState[i];
		  	
		  	if (actionType0=='$' )
		  	{ 
		  		// '$' pushes the squirrel 1 px away from the action's x and turns it to face away,
		  		// in any action state. Only one of the two branches runs, because the first one
		  		// moves the squirrel further below actionX.
		  		if (squirrelPosXPx[squirrelIdx]<actionX[i])
		  		{
		  			if (squirrelDir[squirrelIdx]==1) changeSquirrelDirection(squirrelIdx);
		  			squirrelPosXPx[squirrelIdx]--;
		  			squirrelPosX[squirrelIdx]=squirrelPosXPx[squirrelIdx]<<3;		  			
		  		}
		  		
		  		if (squirrelPosXPx[squirrelIdx]>=actionX[i])
		  		{
		  			if (squirrelDir[squirrelIdx]==0) changeSquirrelDirection(squirrelIdx);
		  			squirrelPosXPx[squirrelIdx]++;
		  			squirrelPosX[squirrelIdx]=squirrelPosXPx[squirrelIdx]<<3;		  			
		  		}
		  		
		  		continue;	
		  	}
		  		  	
		  	
		  	// From here on only actions in state 1 count, and the moving platform '"' never does.
		  	if (actionType1==1) // only actions in state 1 interact with the squirrel
		  	{
		  		if (actionType0=='"') continue;
		  	}
		  	else continue; // otherwise skip to next action		  		  	
		  		  			  								
		  	// if control passed, it means we found an action which is active
		  	// Now lets change the squirrel state according to that action		  		  			
		  			  			  
		  	if (actionType0=='\24')
		  	{
		  		 //right side press
		  		if (squirrelDir[squirrelIdx]!=1) continue;

		  		// States 9 and above are set by actions below, so a squirrel already busy with one
		  		// is not caught by another.
		  		if (squirrelState[squirrelIdx]>=9) continue;
		  		
		  		 //if squirrel hit the handle from its bottom part
		  		if (squirrelPosXPx[squirrelIdx]-(actionX[i]+9)>=0)
		  		{
  	               // The squirrel is at least 9 px right of the handle's left edge. Resetting to
  	               // state 0 makes updateActions replay the handle animation.
  	               actionState[i]=0;
  	               actionSwitch[i]=0;
                   squirrelState[squirrelIdx]=9;
	   	  		   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);
		  		}	  		  			  			 
		  	}
			  	 
		  	else if(actionType0=='\25')
		  	{
		  		// button press
		  		if (squirrelState[squirrelIdx]>=9) continue;
		  		// The squirrel's centre must be within ±2 px of the button's centre: for x 100 and
		  		// width 20, that is x 108 to 112.
		  		if (squirrelPosXPx[squirrelIdx]-(actionX[i]+sprActionWidth[i]/2)>=-2
		  				&& squirrelPosXPx[squirrelIdx]-(actionX[i]+sprActionWidth[i]/2)<=2)
		  		{
                   squirrelState[squirrelIdx]=10;
	   	  		   squirrelAnimOffs[squirrelIdx]=0;
	   	  		   setSquirrelSpr(squirrelIdx);
		  		}
             } 
		  	else if(actionType0=='\26')
		  	{
		  		// machine press
		  		if (squirrelState[squirrelIdx]>=9) continue;
		  		
		  		int offSet=Game.getRandomInt(5);
		  		int widthRand=getRandomUInt(10);
		  		
		  		int particle=createParticle(squirrelPosXPx[squirrelIdx], squirrelPosYPx[squirrelIdx]-sprSquirrelHeight[squirrelIdx]
		  			 , offSet*(widthRand/3), -60, (offSet<=0?-1:1)*getRandomUInt(2), 10, 2+getRandomUInt(3), 0); 
		  		
                // When no particle slot is free, an existing one is taken over rather than
                // skipping the effect.
                if (particle==-1) particle=forceParticleIdx();
                partLife[particle]=14+getRandomUInt(5);
                partSprite[particle]=sprites[10];	                
		  		
                squirrelState[squirrelIdx]=11;
   	  		    squirrelAnimOffs[squirrelIdx]=0;
   	  		    setSquirrelSpr(squirrelIdx);
             }
   	  	     else if(actionType0=='\27')
   	  	     {
   	  	    	 // The squirrel must reach the top two thirds of the action's height. Integer
   	  	    	 // division comes first, so a height of 20 gives 20/3*2 = 12.
   	  	    	 if (squirrelState[squirrelIdx]>=9) continue;
   	  	    	 
		  		 //bees
		  		if (diffY<=sprActionHeight[i]/3*2)
		  		{
                   squirrelState[squirrelIdx]=12;
                   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);  				
		  		}
		  				
   	  	     }
   	  	    else if(actionType0=='\30')
   	  	    {
   	  	    	// child press
   	  	    	 if (squirrelState[squirrelIdx]>=9) continue;
   	  	    	 
		  		 int offSet;
		  		// Matches only within ±2 px of the point 25 px right of the action's left edge.
		  		if ((offSet=squirrelPosXPx[squirrelIdx]-(actionX[i]+25))>=-2 &&
		  		    offSet<=2)
		  		{
                   squirrelState[squirrelIdx]=13;
                   squirrelAnimOffs[squirrelIdx]=0;
	   	  		   setSquirrelSpr(squirrelIdx);
		  		}		  				
   	  	    }
            else if(actionType0=='\31')
            {
		  		//nut
   	  	    	if (squirrelState[squirrelIdx]>=9) continue;

		  		// The squirrel must lie inside the nut box with a margin of sqWidth/3 on each
		  		// side. For a squirrel 12 wide and a box 30 wide, its left edge must be from
		  		// actionX+4 to actionX+14. Setting actionSwitch to 2 starts the nut animation
		  		// partway.
		  		if (diffX>=sqWidth+maxDistance &&
		  			diffX<=sprActionWidth[i]-maxDistance)
		  		{
		  	        actionState[i]=0;
		  	        actionSwitch[i]=2;
                    squirrelState[squirrelIdx]=14;
                    squirrelAnimOffs[squirrelIdx]=0;
                    setSquirrelSpr(squirrelIdx);
		   	  }
            	
            }
  	        else if(actionType0==26)
            {
		  		//lamp
                if (squirrelDir[squirrelIdx]!=1) continue;

                if (squirrelState[squirrelIdx]>=9) continue;

                // The lamp needs the squirrel facing right and its right edge at least 7 px past
                // the lamp's left edge.
                if (diffX>=7)
                {                    
                   squirrelState[squirrelIdx]=15;
                   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);
		   	  }
            	
            }
            else if(actionType0=='\33')
            {
                if (squirrelState[squirrelIdx]>=9) continue;	
            	//bird nest
		  		if (diffY<=sprActionHeight[i]/3*2)
		  		{                	 
                   squirrelState[squirrelIdx]=16;
                   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);
		   	  }

            }
            else if(actionType0=='#' )
            {
            	// side hit protrusion
            		squirrelPosXPx[squirrelIdx]= actionX[i]+sprActionWidth[i]+5;
            		// The squirrel is snapped 5 px outside the protrusion, on the side given by
            		// actionDir, and the protrusion index is stored in squirrelObject.
            		if (actionDir[i]==0) squirrelPosXPx[squirrelIdx]= actionX[i]-5;
            		
            		squirrelPosX[squirrelIdx]=squirrelPosXPx[squirrelIdx]<<3;
            		
	                squirrelState[squirrelIdx]=7;
	                squirrelObject[squirrelIdx]=i;
	                setSquirrelSpr(squirrelIdx);

            }
  	  	      		  	
	    }
		
		return -1979;
	}
	
	
	
	
	final void updateActions()
	{
		int actionType0;
		
		for (int i=actionX.length-1; i>=0; i--)
		{
			if (actionX[i]==-1979) continue;
			
			actionType0=actionType[i];
			
			if (actionType0=='\25')
			{
	    		// The counter runs -3..3 and wraps. paintActions shows abs(switch/2), which gives
	    		// frames 1,1,0,0,0,1,1.
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}
			if (actionType0=='\26')
			{
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}
			if (actionType0=='\27')
			{
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}
       	 
			if (actionType0==26)
			{
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}

			
			if (actionType0=='$' )
			{ 
				// Stays inactive for 8 updates while frames 0 to 3 play, then becomes active
				// (state 1).
				if (actionSwitch[i]<7) actionSwitch[i]++; // make animation
				else actionState[i]=1; 		
				continue;	
			}
			
		  		
		  	if (actionType0=='"' )
		  	{ 
		  		//moving platfrom		  			  		
		  	   	if (actionState[i]==0) // initialize the special action
		  		{
		  			actionX1[i]=actionX[i];
		  			actionState[i]=2; // start the action
		  		}
		  	   	else if (actionState[i]==2)
		  		{
		  			int movingPlatformDir = actionDir[i];
		  			// The collision map uses 20 px cells. The platform moves 6 px per update while
		  			// the cell at its position is 0.
		  			byte collision=getCollision(actionX[i]/20, actionY[i]/20);
		  				  			
		  			if (collision==0) // make platform to move
		  			{
		  				if (movingPlatformDir==1) actionX[i]+=6;
		  				else actionX[i]-=6;
		  			}
		  			else // stop action on collision
		  			{
		  			    if (collision==10) // if the collision was water
		  			    {
		  			    	// Running into water removes the platform. The return also skips the
		  			    	// lower-index actions for this update.
		  			    	actionX[i]=-1979;
		  			    	return;
		  			    }
		  			    
		  			  // make track in the collision map 
		  				if (movingPlatformDir==1)
		  				{		  				
		  				    // Stepping 10 px over 20 px cells visits every cell along the path.
		  				    // Cells already 2 are kept, and the rest of the track becomes 4.
		  				    for (int x=actionX1[i];x<actionX[i];x+=10)
		  					   if (getCollision(x/20,(actionY[i]+2)/20)!=2) 
		  					   modifyCollision(x/20,(actionY[i]+2)/20, (byte)4);
		  				
		  				   // Both ends of the track are set to 2.
		  				   modifyCollision(actionX[i]/20,(actionY[i]+2)/20, (byte)2);	  				
		  				 modifyCollision((actionX1[i]-6)/20,(actionY[i]+2)/20, (byte)2);
		  			    
                           removeCollision((actionX[i]-6)/20,(actionY[i]-2)/20);
		  				}
		  			   if (movingPlatformDir==0)
		  			   {
		  				    for (int x=actionX1[i];x>actionX[i];x-=10)
		  					 if (getCollision(x/20,(actionY[i]+2)/20)!=2) 
		  					   modifyCollision(x/20,(actionY[i]+2)/20, (byte)4);
		  	    		   
		  				   modifyCollision(actionX[i]/20,(actionY[i]+2)/20, (byte)2);	  				
		  				 modifyCollision((actionX1[i]+6)/20,(actionY[i]+2)/20, (byte)2);
		  			   
		  				 removeCollision((actionX[i]+6)/20,(actionY[i]-2)/20);
		  				 
		  			   }		  			   
	
		  			 removeCollision((actionX1[i]/20),(actionY[i]-2)/20);
		  			 
		  		     actionState[i]=1;	// finish action
	
		  			}
		  		}
		  	}
		  		
            if (actionType0==35) 
            {
            	// protrusion
            	if (actionState[i]==0)
            	{
            		actionState[i]=2; // start the action
            		// The pole starts at the sprite's bottom edge.
            		actionY2[i]=actionY[i]+sprActionHeight[i];
	  			}
            	else if (actionState[i]==2)
		  		{
            		int xT=actionX[i]+sprActionWidth[i]-2;
            		if (actionDir[i]==0) xT=actionX[i]+2;
            		
            		int yT=actionY[i]+sprActionHeight[i];
            		
            		// The pole grows downward at its edge column (2 px in from the side given by
            		// actionDir) until it reaches a non-empty cell.
            		if (getCollision(xT/20,actionY2[i]/20)==0) // make platform to move
                    {
            			//move downwards
            			actionY2[i]+=6;
                    }
		  			else //stop the action
                    {
		  				actionState[i]=1;	// finish action                	
                    }
	  	        }
	  	    }
                
		  		
		  	if (actionType0=='\24')
		  	{
		  		//handle
		  		if (actionState[i]==0 ) 
		  		{
	  			      // The handle counts 0..3, jumps to -3, then counts back to 0 before becoming
	  			      // active. Frames go 0,0,1,1 and then back 1,1,0,0.
	  			      if (actionSwitch[i]<3) actionSwitch[i]++;
	  			      else 
	  			      {
	  			    	actionSwitch[i]=-3;
	  			    	actionState[i]=2;
	  			      }
		  		}
	  			else if (actionState[i]==2)
		  		{
	  				if (actionSwitch[i]<0) actionSwitch[i]++;
	  				else actionState[i]=1;
		  		}

		  		
                	
            }
            if (actionType0=='\31')
            {
               //nut
            	if (actionState[i]==0)
            	{
	  			      if (actionSwitch[i]<5) actionSwitch[i]++;
	  			      else 
	  			      {
	  			    	actionSwitch[i]=-5;
	  			    	actionState[i]=2;
	  			      }
            	}
            	else if (actionState[i]==2)
	  			{
            		if (actionSwitch[i]<0) actionSwitch[i]++;
            		else actionState[i]=1;
            		
	  			}
            } 
   	  	}
	}
			
   final void paintActions(Graphics g)
   {
		Graphics g0=null;
		
		
		
		for (int i=actionX.length-1; i>=0; i--)
	      {
			if (actionX[i]==-1979) continue;
			int x0=actionX[i];
			int y0=actionY[i];
			
			int type0=actionType[i];
			
			// Moving platforms and protrusions are always drawn, because their track or pole
			// reaches beyond the sprite box used by isVisible.
			if (type0=='#' || type0=='"' || isVisible(x0,y0,sprActionWidth[i],sprActionHeight[i]))
			{
				 sprAction[i].setPosition(x0-scrollX,y0-scrollY);
			
			if (type0=='$') 
		  		sprAction[i].setFrame(actionSwitch[i]/2);
				
			if (type0=='\24')
			   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
			
			if (type0=='\25')
				   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
			
			if (type0=='\26')
				   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
				
				
			if (type0=='\27')
			   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
				
            if (type0=='\31')
                	  sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
            
            if (type0==26)
          	  sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
            
			if (type0=='"' )
			{	
			    if (actionState[i]==2 || actionState[i]==1)
			    {
			    	int yl=actionY[i]-scrollY;
			    	g.setColor(0x653C13);
			    	g.drawLine(actionX1[i]-scrollX,yl,
				    				   actionX[i]-scrollX, yl);			    					    	
			    }
			    // The moving platform's frame is its direction, 0 or 1.
			    sprAction[i].setFrame(actionDir[i]);
			}
		 	 	
		 	sprAction[i].paint(g);
		 	 
		 	if (type0=='#')
		 	{
		 		if (actionState[i]==2 || actionState[i]==1)
		 	    {
		 			int x1=actionX[i]+sprActionWidth[i]-2-scrollX;
	            	if (actionDir[i]==0) x1=actionX[i]+2-scrollX;            		
	            		
	            	int y1=actionY[i]+sprActionHeight[i]-scrollY;
	            		  		
	    	     	int y2=actionY2[i]-scrollY;            		
		    	
		    	
	            	g.setColor(0x653C13);
	            	g.drawLine(x1,y1,x1,y2);
	            	// The pole is drawn 2 px wide, from the sprite's bottom down to actionY2.
	            	g.fillRect(x1,y1,2,y2-y1);	            		
		 	    }
			}
			}
		 	 
	}

}
	
	/**
	 * Get index of a free squirrel. Returns -1 if no free slots found.
	 */
	static final int getFreeSquirrelIdx()
	{
		for (int i=squirrelPosX.length-1; i>=0; i--)
		{ 
			if (squirrelPosX[i]==-1979) return i;
		} 
		
		return -1;
	}
	
	
	static final void invalidateSquirrelSelection()
	{
	  selectedSquirrel=-1;
	  for (int i=squirrelPosX.length-1; i>=0; i--)
      	if (squirrelPosX[i]!=-1979)  squirrelSelected[i]=0;
  	  
	  refreshStatus=true;
	}
	
	static final int getActiveSquirrels()
	{	
		return intsInArray(squirrelPosX);	  
	}
	
	/**
	 * returns the index of the squirrel "under" the specified screen
	 * coordinate or -1 if not found.
	 */
	static final int getSquirrelAtPos(int x0, int y0)
	{  
		// A squirrel matches only if the point lies within the selector width of its centre x and
		// within the selector height of its vertical middle.
		int closestX=imgSelectorWidth+1;
		int closestY=imgSelectorWidth+1;
		
		int idx=-1;
		for (int i=squirrelPosX.length-1; i>=0; i--)
		{
		  if (squirrelPosX[i]==-1979) continue;
		  
		  // horizontal position
		  int diff0=x0-squirrelPosXPx[i];
		  if (Math.abs(diff0)> imgSelectorWidth) continue;
		  
		  // vertical position
		  int diff1=y0-(squirrelPosYPx[i]-sprSquirrelHeight[i]/2);
		  // squirrelPosYPx is the squirrel's bottom, so half the height is subtracted to get its
		  // middle.
		  if (Math.abs(diff1)> imgSelectorHeight) continue;
		  
		  // better try to find a squirrel which is as close as possible to the target
		  if (diff0<closestX || diff1<closestY)
		  {
			  closestX=diff0;
			  closestY=diff1;
			  idx=i;
		  }
		}
	
		return idx;
	}
	
	/**
	 * Returns the squirrel under the centre of the selector or -1 if none.
	 */
	static final int getSquirrelAtCursor()
	{
		return getSquirrelAtPos(selectorPosX+Game.imgSelectorWidth/2 ,selectorPosY+Game.imgSelectorHeight/2);
	}	

	
	/**
	 * Set the squirrel sprite matching its state and also update the sprite's width and height.
	 * @param idx Squirrel array index.
	 */
	static final int setSquirrelSpr(int idx)
	{		
		// States 1 and 3 have no case, so the squirrel keeps its current sprite.
		switch (squirrelState[idx])
    	{
    	    case 0:
   	           sprSquirrel[idx]=sprites[2];
  	        break;
  	    	case 2:
      	    	sprSquirrel[idx]=sprites[7];
      	    break;
          	case 4:
          		sprSquirrel[idx]=sprites[3];
          	break;
          	case 5:
          		sprSquirrel[idx]=sprites[8];
          	break;
          	case 6:
          		sprSquirrel[idx]=sprites[5];
          	break;	
          	case 7:
          		sprSquirrel[idx]=sprites[4];
          	break;
          	case 8:
          		sprSquirrel[idx]=sprites[6];
          	break;
          	case 9:
          		sprSquirrel[idx]=sprites[15];
          	break;
          	case 10:
          		sprSquirrel[idx]=sprites[11];
          	break;
          	case 11:
          		sprSquirrel[idx]=sprites[12];
          	break;
          	case 12:
          		sprSquirrel[idx]=sprites[13];
          	break;
          	case 13:
          		sprSquirrel[idx]=sprites[9];
          	break;
          	case 14:
          		sprSquirrel[idx]=sprites[15];
          	break;
          	case 15:
          		sprSquirrel[idx]=sprites[16];
          	break;
          	case 16:
          		sprSquirrel[idx]=sprites[14];
          	break;
    	}
    
		
		// Sizes are stored as bytes, so sprite widths and heights above 127 wrap around. This also
		// resets the animation offset.
		sprSquirrelWidth[idx]=(byte)sprSquirrel[idx].getWidth();
		sprSquirrelWidth2[idx]=(byte)(sprSquirrelWidth[idx]/2);
		sprSquirrelHeight[idx]=(byte)sprSquirrel[idx].getHeight();
		
		squirrelAnimOffs[idx]=0;
		
		return -1;
	}
	
	static final void createSquirrel(int idx,int x, int y)
	{
		squirrelPosXPx[idx]=x;
		squirrelPosYPx[idx]=y;
		
		// The fixed-point copies are kept in step with the pixel positions: 8 units per pixel.
		squirrelPosX[idx]=x<<3;
		squirrelPosY[idx]=y<<3;
		
		squirrelSpdX[idx]=8;
		squirrelVelX[idx]=0;
		squirrelSpdY[idx]=0;
		squirrelState[idx]=0;
		squirrelPState[idx]=0;
		squirrelSelected[idx]=0;
		squirrelDir[idx]=1;
	    setSquirrelSpr(idx);
	}
	
	
	final void changeSquirrelDirection(int idx)
	{		
		if (squirrelDir[idx]==1){
			squirrelDir[idx]=0;
			// The sign of the speed always matches squirrelDir: 8 to the right, -8 to the left.
			squirrelSpdX[idx]=-8;
		}
		else{
			squirrelDir[idx]=1;
			squirrelSpdX[idx]=8;
		}
	}
	
	final void setSquirrelPos(int idx,int x,int y)
	{
		setSquirrelPos(idx,x,y,false);
	}

}
