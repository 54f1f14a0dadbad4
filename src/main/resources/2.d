A squirrel walking over a bonus adds its charges to that ability.
#3 Key 4: climb
