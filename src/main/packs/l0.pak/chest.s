9blow=1,empty
x/boom.s
4箱子里有炸弹！在碎石旁按*键放置。,2000
8blow=1
;
empty:
4箱子是空的。,1000
