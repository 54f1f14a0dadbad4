Well done!

Every squirrel met its trap.
Thank you for playing.
