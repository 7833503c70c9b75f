#!/usr/bin/env python3
"""Regenerates the binary data under src/main (run from the repo root): flat-colour PNG
placeholders, short MIDI files, the tables g.arm/g1.arm/g.spr/g.ski and the maps *.m. The
outputs are committed; the build only packs them (tools/mkpak.py). Text data (scripts *.s,
string tables *.ars/*.sps/*.sks) is edited by hand in src/main/packs."""
import struct, zlib
R = 'src/main/'
P = R + 'packs/'

def png(path, w, h, colors, fw=None):
    """Flat colours; frame i (fw px wide bands) gets colors[i % len]."""
    fw = fw or w
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = colors[(x // fw) % len(colors)]
            row += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])
        rows.append(bytes(row))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)

def midi(path, notes, prog=0):
    ev = bytes([0, 0xC0, prog])
    for n in notes:
        ev += bytes([0, 0x90, n, 0x50, 0x60, 0x80, n, 0x40])
    ev += bytes([0, 0xFF, 0x2F, 0])
    open(path, 'wb').write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)

def table(path, rows, stride):
    b = struct.pack('>h', len(rows))
    for r in rows:
        assert len(r) == stride
        b += struct.pack('>%dh' % stride, *r)
    open(path, 'wb').write(b)

# tile codes: value drawn is |v|-1; negative = blocked
TILE = {'.': 1, '#': -2, ',': 3, 'R': -4, 'S': 5, 'C': 6, 'D': 7, 'K': 8, '~': -9, 'G': 6}

def mapfile(path, rows, triggers):
    h, w = len(rows), len(rows[0])
    assert all(len(r) == w for r in rows), [len(r) for r in rows]
    b = struct.pack('>bbbb', w, h, 16, 16)
    for r in rows:
        for ch in r:
            b += struct.pack('>bb', TILE[ch], 0)
    cells = [(c, r, n) for (cs, rs, n) in triggers for c in cs for r in rs]
    b += struct.pack('>b', len(cells))
    for c, r, n in cells:
        assert rows[r][c] not in '#R~'
        b += struct.pack('>hB', r * w + c, len(n)) + n.encode('ascii')
    open(path, 'wb').write(b)

# ---- JAR root
png(R + 'resources/mo.i', 120, 60, [0x303060])
midi(R + 'resources/bg.o', [60, 64, 67, 72])
midi(R + 'resources/ft.o', [57, 57, 60, 57], 30)
open(R + 'resources/sms.txt', 'wb').write(b'0000')

# ---- ma.pak
m = P + 'ma.pak/'
png(m + 'ma.i', 176, 224, [0x1a2a5a])
png(m + 'me.i', 176, 48, [0x7a1a1a])
png(m + 'ad.i', 8, 6, [0xe0c020])
png(m + 'm8.i', 64, 32, [0x504060])
png(m + 'ti.i', 120, 24, [0x805020])
png(m + 'm1.i', 120, 60, [0x802020])
png(m + 'm2.i', 120, 60, [0x206030])
png(m + 'm3.i', 120, 60, [0x402060])
items = [  # col1 kind, col2 who (9 any), col4 level, col5 hp, col6 mp, col7 atk, col8 def, col9 speed
    (0,9,1,0,0,0,3,0), (0,9,5,0,0,0,6,0), (0,9,10,0,0,0,10,0),
    (1,9,1,30,0,0,0,0), (1,9,5,60,0,0,0,0), (1,9,10,100,0,0,0,0),
    (2,0,1,0,0,5,0,0), (2,0,5,0,0,10,0,0), (2,0,10,0,0,20,0,0),
    (2,1,1,0,0,5,0,0), (2,1,5,0,0,10,0,0), (2,1,10,0,0,20,0,0),
    (2,2,1,0,10,3,0,0), (2,2,5,0,20,6,0,0), (2,2,10,0,40,10,0,0),
    (3,9,1,0,0,0,3,0), (3,9,5,0,0,0,6,0), (3,9,10,0,0,0,10,0),
    (4,9,1,0,0,0,0,1), (4,9,5,0,0,0,0,2), (4,9,10,0,0,0,0,3),
    (5,9,0,50,0,0,0,0), (5,9,0,100,0,0,0,0), (5,9,0,300,0,0,0,0),
    (6,9,0,0,20,0,0,0), (6,9,0,0,50,0,0,0), (6,9,0,0,100,0,0,0),
    (7,9,0,200,50,0,0,0), (7,9,0,999,999,0,0,0), (8,9,0,0,0,0,0,0), (8,9,0,0,0,0,0,0)]
table(m + 'g.arm', [(i, k, who, 0, lv, hp, mp, atk, df, sp) for i, (k, who, lv, hp, mp, atk, df, sp) in enumerate(items)], 10)
open(m + 'g1.arm', 'wb').write(struct.pack('>h', 31))
body = (16, 24, 0, 0, 4, 2, 16, 12, 7)      # w, h, offX, offY, speed, hitbox x y w h
slow = (16, 24, 0, 0, 2, 2, 16, 12, 7)
hero = (0, 40, 300, 50, 5, 100, 0, 40, 10) + body
ally1 = (0, 30, 250, 80, 5, 100, 0, 30, 8) + body
ally2 = (0, 25, 200, 200, 5, 100, 0, 25, 6) + body
villager = (0, 5, 50, 3, 3, 100, 0, 5, 5) + slow
monster = (0, 15, 60, 3, 1, 100, 0, 15, 5) + slow
wolf = (0, 12, 40, 3, 1, 100, 0, 12, 3) + slow
field_wolf = (0, 12, 40, 3, 1, 100, 0, 60, 3) + slow  # map1.s: fought alone, again after each win (hurt.s leaves it); attack 60 = experience a win
bomb = (5, 0, 1, 0, 1, 100, 0, 0, 0, 16, 16, 0, 0, 2, 2, 8, 12, 7) # col 0 kind 5: ages out on the map, then explodes
spr = [hero, ally1, ally2, villager, monster, wolf, field_wolf] + [monster] * 13 + [bomb] + [monster] * 15 + [bomb]
assert len(spr) == 37
table(m + 'g.spr', spr, 18)
ski = [(8, 80), (10, 40), (12, 50), (15, 40), (15, 60), (10, 45), (20, 50), (25, 60), (18, 55), (20, 70), (10, 40), (25, 90), (30, 100)]
table(m + 'g.ski', [(i, 0, c, p, 0, 0) for i, (c, p) in enumerate(ski)], 6)

# ---- co.pak
c = P + 'co.pak/'
for name, w, h, cols, fw in [
        ('al.i', 8, 8, [0xe0c020], 0), ('r.i', 24, 24, [0x8a5a2a], 8), ('ad.i', 8, 6, [0xe0c020], 0),
        ('la.i', 6, 12, [0xc03020], 0), ('i.i', 85, 21, [0xd08020, 0xc07010], 17),
        ('ib.i', 52, 30, [0x404040, 0x806020], 26), ('arm.png', 80, 96, [0x208080], 16),
        ('role.i', 48, 15, [0x2050d0, 0x20a0a0, 0x20a0a0], 16), ('arm.i', 128, 64, [0x208080], 16),
        ('mo.i', 12, 10, [0xe0c020], 0), ('st.i', 20, 84, [0x606060], 0), ('p.i', 60, 60, [0x2050d0], 0),
        ('ar.i', 6, 8, [0xe0c020], 0), ('num.i', 66, 8, [0xdddddd], 0),
        ('r0.i', 96, 24, [0x2050d0], 16), ('r1.i', 96, 24, [0x20a0a0], 16), ('r2.i', 96, 24, [0x30a030], 16),
        ('mk.i', 32, 32, [0x000000], 0), ('q.i', 6, 6, [0xd02020], 0),
        ('mg81.i', 4, 4, [0x80a0e0], 0), ('mg82.i', 4, 4, [0x6080c0], 0),
        ('snow1.i', 4, 4, [0xe0e0e0], 0), ('snow2.i', 4, 4, [0xc0c0c0], 0),
        ('b1.i', 4, 4, [0xe08020], 0), ('b2.i', 4, 4, [0xe0c020], 0), ('b3.i', 4, 4, [0xd02020], 0),
        ('h1.i', 4, 4, [0xd02020], 0), ('h2.i', 4, 4, [0x902020], 0),
        ('1.i', 10, 10, [0xe0c020], 0), ('2.i', 10, 10, [0x30a030], 0), ('3.i', 10, 10, [0xd02020], 0),
        ('hp.i', 20, 10, [0x202020], 0), ('fight.i', 80, 16, [0xc03020, 0x2050d0, 0x808080, 0x30a030, 0xe0c020], 16),
        ('a1.i', 16, 24, [0x4070f0], 0), ('a2.i', 16, 24, [0x40c0c0], 0), ('a3.i', 16, 24, [0x40c0c0], 0),
        ('hero.i', 96, 24, [0x2050d0], 16), ('ally.i', 96, 24, [0x20a0a0], 16),
        ('npc.i', 96, 24, [0x30a030], 16), ('mon.i', 96, 24, [0xa02080], 16), ('bm.i', 96, 16, [0x202020], 16)]:
    png(c + name, w, h, cols, fw or None)
for i, name in enumerate('mg00 mg01 mg02 mg3 mg41 mg42 mg5 mgh1 mgh2 mg6 mg7 mg71 mg9 mg11 mg12'.split()):
    png(c + name + '.i', 32, 32, [[0xe04020, 0xe0a020, 0x40a0e0, 0xa040e0, 0xe0e040][i % 5]])

# ---- level packs: tiles 1 grass, 2 wall, 3 path, 4 rock, 5 save stone, 6 chest, 7 door, 8 switch, 9 water
l0, l1 = P + 'l0.pak/', P + 'l1.pak/'
png(l0 + 't.i', 144, 16, [0x3a8a3a, 0x505050, 0xb09060, 0x7a5a3a, 0x60a0e0, 0xc0a030, 0x8040a0, 0xd03030, 0x3050b0], 16)
png(l1 + 't.i', 144, 16, [0x4a4a3a, 0x282828, 0x806850, 0x5a4a3a, 0x60a0e0, 0xc0a030, 0x8040a0, 0xd03030, 0x203060], 16)
for p in (l0, l1):
    png(p + 'bomb.i', 100, 25, [0xe08020, 0xe0c020, 0xd02020, 0x805020], 25)
png(l0 + 'key.i', 52, 14, [0xd03030, 0x808080], 26)
png(l0 + 'x.i', 112, 16, [0xd03030, 0xe08020, 0xe0c020, 0x30a030, 0x3050b0, 0x8040a0, 0x808080], 16)
png(l0 + 'ball.i', 10, 10, [0xe0c020])
png(l0 + 'fire.i', 20, 17, [0xe08020, 0xd02020], 10)
midi(l0 + 'm.o', [62, 66, 69, 66])
midi(l1 + 'm.o', [50, 53, 57, 53], 48)

map0 = [
    "########################",
    "###########DD###########",
    "#..........DD.....######",
    "#..........,,.....#...##",
    "#..SS......,,.....RR.GG#",
    "#..SS......,,.....RR.GG#",
    "#..........,,.....#...##",
    "#..........,,.....######",
    "#,,,,,,,,,,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,,,,,,,,,,#",
    "#......................#",
    "#......................#",
    "#.CC......~~~~.........#",
    "#.CC......~~~~.........#",
    "#......................#",
    "#......................#",
    "#......................#",
    "#......................#",
    "#......................#",
    "########################"]
mapfile(l0 + '0.m', map0, [((3, 4), (4, 5), 'save.s'), ((2, 3), (12, 13), 'chest.s'),
                           ((21, 22), (4, 5), 'gem.s'), ((11, 12), (1, 2), 'to1.s')])
map1 = ["##DD######################"] + ["#.DD.....................#"] + \
    ["#........................#"] * 6 + \
    ["#...........,,,,,,,,,,,,,#"] * 2 + ["#........................#"] * 6 + \
    ["#...............K........#", "#...............K........#"] + \
    ["#........................#"] * 2 + ["#......................EE#", "#......................EE#",
                                          "##########################"]
map1 = [r.replace('E', 'D') for r in map1]
mapfile(l0 + '1.m', map1, [((2, 3), (0, 1), 'to0.s'), ((23, 24), (20, 21), 'to5.s')])
map5 = ["##############"] + ["#............#"] * 12 + ["#.....DD.....#", "#.....DD.....#", "##############"]
map5[3] = "#..~~....~~..#"
mapfile(l1 + '5.m', map5, [((6, 7), (13, 14), 'back.s')])
