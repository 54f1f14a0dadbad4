Press * to make the time run fast, and * again for normal time.
