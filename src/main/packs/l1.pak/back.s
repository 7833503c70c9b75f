M/l0.pak
6/map1.s
