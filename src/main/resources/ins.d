The squirrels walk on their own. Lead each of them into the trap before the time runs out; when none is left, the level is completed. When the time runs out, the level has failed and starts again.

Arrows or 2 4 6 8 move the selector, 1 3 7 9 move it diagonally.
5 or fire over a squirrel selects it.
With a squirrel selected:
#0 1: build a ledge
#1 2: a moving platform
#2 3: bash
#3 4: climb
#4 5: dig down
#5 6: dig sideways
0 lets it go.
A squirrel walking over a bonus adds its charges to that ability.
* makes the time run fast, and * again makes it normal.

Either soft key opens the menu: continue, restart the level, options, or go to the main menu, which saves the game for Continue.
In the options, up and down pick music or volume, left, right and 5 change it; the right soft key saves, the left one cancels.
