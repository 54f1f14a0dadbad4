Dig through soft ground.
#4 Key 5: dig down
#5 Key 6: dig sideways
