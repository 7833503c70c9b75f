n6
