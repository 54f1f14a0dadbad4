The squirrels walk on their own. Lead each of them into the trap before the time runs out; when none is left, the level is completed.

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
* makes the time run fast.
Either soft key opens the menu.
