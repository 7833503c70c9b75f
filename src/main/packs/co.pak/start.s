8R1=2
M/l0.pak
6/map0.s
