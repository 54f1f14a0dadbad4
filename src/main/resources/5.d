Either soft key opens the menu: continue, restart, options or main menu.
