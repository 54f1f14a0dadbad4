The squirrels walk on their own. Lead every one of them into the trap before the time runs out.
Arrows or 2 4 6 8 move the selector, 1 3 7 9 move it diagonally.
Press 5 over a squirrel to select it, then give it an ability:
#0 1: build a ledge
#1 2: a moving platform
#2 3: bash
#3 4: climb
#4 5: dig down
#5 6: dig sideways
0 lets the squirrel go.
* makes the time run fast.
Down and up turn these pages, 5 closes them.
