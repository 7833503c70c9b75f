9ping=1,none
O30,true
8ping=1
none:
S21,4
S22,4
S21,5
S22,5
