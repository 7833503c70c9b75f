6/map1.s
