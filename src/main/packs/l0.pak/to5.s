M/l1.pak
6/map5.s
