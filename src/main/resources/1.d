Select a squirrel, then give it an ability with a key.
#1 Key 2: a moving platform
#2 Key 3: bash
