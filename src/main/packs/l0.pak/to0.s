6/map0.s
