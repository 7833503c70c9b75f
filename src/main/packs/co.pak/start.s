M/l0.pak
6/map0.s
