#!/usr/bin/env python3
"""Writes the game's data files and placeholder art beside this script: python3 make_data.py

Every byte is made here, from the tables below, in the formats that the loaders read:
a.bin (Sprite.load), p.bin (PrinceCanvas.loadLevelTiles), c.bin (Level.load, Actor.load),
s.bin (loadHintStrings) and sound.bin (loadSounds). The art is blank placeholders.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))

# ---- Art: one flat colour a file (the level tiles: a flat tile each for the room, the wall, the marked column) ----
ART = {  # name: (width, height, colours)
    'gameloft.png': (96, 48, [(90, 90, 90)]),
    'ubilogo.png': (64, 20, [(120, 120, 160)]),
    'menu.png': (176, 100, [(70, 40, 20)]),
    'splash.png': (176, 108, [(40, 24, 12)]),
    'story.png': (176, 208, [(30, 20, 40)]),
    'icon.png': (16, 16, [(200, 170, 90)]),
    'misc.png': (128, 128, [(210, 190, 60)]),
    'prince.png': (16, 48, [(240, 230, 210)]),
    'sandman.png': (48, 48, [(200, 50, 50)]),
    'fire.png': (32, 32, [(250, 130, 20)]),
    'water.png': (32, 32, [(60, 120, 230)]),
    'level1_tile.png': (48, 16, [(40, 40, 60), (150, 130, 100), (90, 110, 150)]),
    'level2_tile.png': (48, 16, [(30, 50, 40), (110, 140, 110), (60, 120, 160)]),
    'level3_tile.png': (48, 16, [(50, 30, 30), (160, 110, 90), (120, 90, 170)]),
}


def png(width, height, colours):
    row = b''.join(bytes(colours[x * len(colours) // width]) for x in range(width))
    raw = b''.join(b'\0' + row for _ in range(height))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---- Sprites (a.bin): one per actor type, its animations indexed by the actor's state ----
# An animation: (frames, ticks a frame, piece, hit box, attack box, frames with the attack box, motion)
# piece: (x, y, w, h) in the image, drawn at (dx, dy) from the actor's position (its feet);
# boxes: (left, top, right, bottom) from the position; motion: (velX, velY, accelX, accelY)
# in 1/256 pixel a tick, set by setState (None: that one is kept as it was).
STOP = (0, 0, 0, 0)
PRINCE = (0, 0, 12, 40, -6, -39)
HANG = (0, 0, 12, 40, -6, 0)
BODY = (-5, -39, 5, 0)
SWORD = (5, -30, 28, -16)
DAGGER = (0, -16, 64, 0)
GUARD = (0, 0, 14, 44, -7, -43)
GBODY = (-6, -43, 6, 0)
LYING = (0, 0, 40, 8, -20, -7)
LBODY = (-20, -8, 20, 0)
BLOW = (6, -32, 40, -20)
SPRITES = {
    0: (-1, []),
    1: (-1, []),
    2: (32, [  # gate: a floor plate, down while someone stands on it
        (1, 1, (0, 0, 16, 4, -8, -3), (-8, -4, 8, 0), None, (), STOP),
        (1, 1, (0, 0, 16, 2, -8, -1), (-8, -4, 8, 0), None, (), STOP)]),
    3: (32, [  # falling trap: shakes, falls, crashes, rests at its home until set off again
        (3, 2, (0, 0, 16, 10, -8, -9), (-8, -10, 8, 0), (-4, -5, 4, 0), (), STOP),
        (3, 2, (0, 0, 16, 6, -8, -5), (-8, -6, 8, 0), None, (), STOP),
        (1, 1, (0, 0, 16, 10, -8, -9), (-8, -10, 8, 0), None, (), STOP),
        (1, 1, (0, 0, 16, 10, -8, -9), (-8, -10, 8, 0), (-4, -5, 4, 0), (0,), (0, 0, 0, 256))]),
    4: (31, [  # moving blade: left, right, up, down, stopped by a chest
        (2, 1, (0, 0, 8, 24, -4, -23), (-4, -24, 4, 0), (-2, -12, 2, 0), (0, 1), (-512, 0, 0, 0)),
        (2, 1, (0, 0, 8, 24, -4, -23), (-4, -24, 4, 0), (-2, -12, 2, 0), (0, 1), (512, 0, 0, 0)),
        (2, 1, (0, 0, 8, 24, -4, -23), (-4, -24, 4, 0), (-2, -12, 2, 0), (0, 1), (0, -512, 0, 0)),
        (2, 1, (0, 0, 8, 24, -4, -23), (-4, -24, 4, 0), (-2, -12, 2, 0), (0, 1), (0, 512, 0, 0)),
        (2, 2, (0, 0, 8, 12, -4, -11), (-4, -12, 4, 0), None, (), STOP)]),
    5: (31, [  # spikes
        (2, 2, (0, 0, 16, 8, -8, -7), (-8, -8, 8, 0), (-4, -4, 4, 0), (0, 1), STOP)]),
    6: (30, [  # guards, bowmen and the arrow
        (4, 2, GUARD, GBODY, BLOW, (2,), STOP),                       # 0 strike
        (4, 2, GUARD, GBODY, BLOW, (3,), STOP),                       # 1 heavy strike
        (1, 1, GUARD, GBODY, None, (), STOP),                         # 2 on guard
        (1, 1, GUARD, GBODY, None, (), STOP),                         # 3 waiting
        (4, 1, GUARD, GBODY, None, (), (512, 0, 0, 0)),               # 4 walk
        (4, 2, GUARD, GBODY, None, (), STOP),                         # 5 falls
        (1, 1, LYING, LBODY, None, (), STOP),                         # 6 down
        (4, 2, LYING, LBODY, None, (), STOP),                         # 7 finished off
        (2, 2, GUARD, GBODY, None, (), STOP),                         # 8 bowman aims
        (4, 4, GUARD, GBODY, None, (), STOP),                         # 9 bowman draws and shoots
        (4, 2, GUARD, GBODY, None, (), STOP),                         # 10 bowman falls
        (1, 1, LYING, LBODY, None, (), STOP),                         # 11 bowman down
        (4, 2, LYING, LBODY, None, (), STOP),                         # 12 bowman finished off
        (1, 1, (0, 0, 10, 2, -5, -1), (-5, -2, 5, 0), (-5, -2, 5, 0), (0,), (1536, 0, 0, 0)),  # 13 arrow
        (2, 1, (0, 0, 6, 2, -3, -1), (-3, -2, 3, 0), None, (), STOP),  # 14 arrow breaks
        (2, 2, LYING, LBODY, None, (), STOP),                         # 15 vanishes
        (3, 2, GUARD, GBODY, None, (), STOP),                         # 16 bowman gets up
        (3, 2, GUARD, GBODY, None, (), STOP)]),                       # 17 gets up
    7: (29, [  # the Prince, states 0 to 24 as Player.update uses them
        (1, 1, PRINCE, BODY, None, (), (0, 0, 0, 256)),               # 0 stand, feeling for the floor
        (4, 1, PRINCE, BODY, None, (), (768, 0, 0, 0)),               # 1 walk
        (8, 1, PRINCE, BODY, None, (), (0, -2048, 0, 256)),           # 2 jump up
        (6, 1, PRINCE, BODY, None, (), (1024, -1280, 0, 128)),        # 3 jump forward
        (1, 1, PRINCE, BODY, None, (), STOP),                         # 4 hold a chest
        (2, 1, PRINCE, BODY, None, (), STOP),                         # 5 land
        (4, 1, PRINCE, BODY, SWORD, (1, 2), STOP),                    # 6 strike
        (3, 1, PRINCE, BODY, None, (), (1536, 0, 0, 0)),              # 7 dash
        (2, 1, PRINCE, BODY, None, (), STOP),                         # 8 dash start
        (1, 1, HANG, BODY, None, (), STOP),                           # 9 hang
        (4, 2, HANG, BODY, None, (), (0, 256, 0, 0)),                 # 10 climb up, feeling for the floor
        (4, 1, PRINCE, BODY, None, (), (0, -768, 0, 0)),              # 11 run up the marked column
        (4, 1, PRINCE, BODY, None, (), (512, 0, 0, 0)),               # 12 push
        (4, 1, PRINCE, BODY, None, (), (-512, 0, 0, 0)),              # 13 pull
        (3, 1, PRINCE, BODY, None, (), STOP),                         # 14 dagger
        (3, 2, PRINCE, BODY, DAGGER, (0, 1, 2), STOP),                # 15 dagger strikes
        (2, 1, PRINCE, BODY, None, (), (None, 0, 0, 256)),           # 16 fall
        (3, 2, PRINCE, BODY, None, (), STOP),                         # 17 hurt
        (1, 1, PRINCE, BODY, None, (), STOP),                         # 18
        (4, 2, PRINCE, BODY, None, (), (0, 0, 0, 256)),               # 19 die
        (4, 2, HANG, BODY, None, (), STOP),                           # 20 climb down
        (3, 1, PRINCE, BODY, None, (), STOP),                         # 21 flip off a wall
        (6, 1, PRINCE, BODY, None, (), (1024, -1536, 0, 160)),        # 22 jump from the wall
        (3, 2, PRINCE, BODY, None, (), STOP),                         # 23 drink, rise again
        (3, 2, PRINCE, BODY, None, (), STOP)]),                       # 24 take an item
    8: (28, [  # chests: rest, fall, break open (4 to 6 the same)
        (1, 1, (0, 0, 32, 32, -16, -31), (-16, -31, 16, 0), None, (), STOP),
        (1, 1, (0, 0, 32, 32, -16, -31), (-16, -31, 16, 0), None, (), (0, 0, 0, 256)),
        (3, 2, (0, 0, 32, 16, -16, -15), (-16, -16, 16, 0), None, (), STOP),
        (1, 1, (0, 0, 32, 32, -16, -31), (-16, -31, 16, 0), None, (), STOP)] * 2),
    9: (30, [  # bat: fly, fly fast, knocked back, hidden, appear, die, fly off
        (2, 1, (0, 0, 16, 8, -8, -7), (-8, -8, 8, 0), (-3, -3, 3, 0), (0, 1), STOP),
        (2, 1, (0, 0, 16, 8, -8, -7), (-8, -8, 8, 0), (-3, -3, 3, 0), (0, 1), STOP),
        (3, 1, (0, 0, 16, 8, -8, -7), (-8, -8, 8, 0), None, (), STOP),
        (1, 1, None, (-8, -8, 8, 0), None, (), STOP),
        (3, 1, (0, 0, 16, 8, -8, -7), (-8, -8, 8, 0), None, (), STOP),
        (3, 2, (0, 0, 16, 4, -8, -3), (-8, -4, 8, 0), None, (), STOP),
        (4, 1, (0, 0, 16, 8, -8, -7), (-8, -8, 8, 0), None, (), STOP)]),
    10: (28, [  # triggers and pickups, states 0 to 30 as Actor.updateControl reads them
        (1, 1, None, (-8, -40, 8, 0), None, (), STOP)] * 3           # 0 hint, 1-2 barriers
        + [(1, 1, (0, 0, 8, 8, -4, -47), (-8, -40, 8, 0), None, (), STOP)] * 21  # 3-23 key signs
        + [(1, 1, (0, 0, 16, 40, -8, -39), (-8, -40, 8, 0), None, (), STOP),    # 24 exit
           (1, 1, (0, 0, 4, 16, -2, -15), (-4, -40, 4, 0), None, (), STOP),     # 25 checkpoint
           (1, 1, (0, 0, 4, 16, -2, -15), (-4, -40, 4, 0), None, (), STOP),     # 26
           (2, 2, (0, 0, 8, 16, -4, -15), (-4, -40, 4, 0), None, (), STOP),     # 27 reached
           (2, 2, (0, 0, 8, 16, -4, -15), (-4, -40, 4, 0), None, (), STOP),     # 28
           (1, 1, (0, 0, 6, 10, -3, -9), (-4, -10, 4, 0), None, (), STOP),      # 29 potion
           (1, 1, (0, 0, 8, 8, -4, -7), (-5, -10, 5, 0), None, (), STOP)]),     # 30 item
}


def sprite(kind, anims):
    frames, seqs, rects = [], [], []
    for count, ticks, piece, hit, attack, attack_frames, motion in anims:
        seq = []
        for f in range(count):
            frame = (piece, hit, attack if f in attack_frames else None)
            if frame not in frames:
                frames.append(frame)
            seq.append(frames.index(frame))
        seqs.append((seq, ticks, motion))
        if piece and piece[:4] not in rects:
            rects.append(piece[:4])
    out = struct.pack('>HH', max(kind, 0), len(rects)) + b''.join(bytes(r) for r in rects)
    out += struct.pack('>H', len(frames))
    for piece, hit, attack in frames:
        pieces = struct.pack('>BBbb', rects.index(piece[:4]), 0, piece[4], piece[5]) if piece else b''
        out += bytes([0, (0x80 if hit else 0) | (0x40 if attack else 0), len(pieces) // 4]) + pieces
        out += struct.pack('>4b', *hit) if hit else b''
        out += struct.pack('>4b', *attack) if attack else b''
    out += struct.pack('>H', len(seqs))
    for seq, ticks, motion in seqs:
        mask = sum(1 << i for i, v in enumerate(motion) if v is not None)
        out += bytes([1 + 2 * len(seq) + 1 + 8, len(seq)]) + b''.join(bytes([f, ticks]) for f in seq)
        out += bytes([mask]) + struct.pack('>4h', *[v or 0 for v in motion])
    return out


# ---- Hints (s.bin): '^' between lines; 13 to 27 come in three variants, one a phone type ----
KEYS = [('5', 'up or 2'), ('any of 1 to 0', 'up, * or #'), ('7', 'up or 5')]
HINTS = [
    'Walk with left^and right.',                                          # 0
    'At a low wall,^press up^to climb it.',                               # 1
    'Under a high ledge,^press up to jump,^hang and climb.',              # 2
    'At an edge,^press down^to climb down.^Down again to drop.',          # 3
    'Potions heal.',                                                      # 4
    'Walk into a chest^to hold it, then^left and right^pull and push it.',  # 5
    'Checkpoints: you^start again here^when you fall.',                   # 6
    'Your health^grows!',                                                 # 7
    'Your energy^grows!',                                                 # 8
    'A bowman!^Get close^and strike.',                                    # 9
    'Bats fly at you:^strike them.',                                      # 10
    'Beware the plate:^it sets off^a trap.',                              # 11
    'Some chests break^open when struck.',                                # 12
] + ['The guard is down:^press %s^to finish him^with the dagger.' % k[0] for k in KEYS] \
  + ['You have a sword:^press %s^to strike.' % k[0] for k in KEYS] \
  + ['Double tap left^or right to dash;^it takes energy.' for k in KEYS] \
  + ['Jumping past a marked^column, press %s^again to run up it.' % k[1] for k in KEYS] \
  + ['Press %s^at a high wall^to flip off it.' % k[1] for k in KEYS]


def strings(texts):
    data = [t.encode('utf-8') for t in texts]
    return struct.pack('>H', len(data)) + bytes(4 * len(data)) + b''.join(struct.pack('>H', len(d)) + d for d in data)


# ---- Levels (p.bin and c.bin): 40x16 tiles of 16 pixels; '#' wall, '=' marked, '.' room, letters actors ----
# An actor stands with its feet at the bottom of its letter's tile, and comes alive when the camera is
# within 200 pixels of it. Legend: letter: (type, state, flags, args);
# flags 1 facing left, 4 kept when off screen, 8 active. Args that name an actor give its letter.
COMMON = {
    'P': (7, 0, 8, ()),                                        # the Prince's start
    'E': (10, 24, 8, ()),                                      # exit
    'k': (10, 25, 8, ()),                                      # checkpoint
    'p': (10, 29, 8, ()),                                      # potion
    's': (5, 0, 8, ()),                                        # spikes
    'g': (6, 4, 9, (-1,)),                                     # guard
    'G': (6, 2, 9, (-1,)),                                     # guard on watch
    'B': (6, 8, 9, (-1,)),                                     # bowman
    'A': (6, 13, 4, ()),                                       # the bowman's arrow
    'v': (9, 3, 8, ()),                                        # bat
    'x': (4, 0, 8, (40, 40)),                                  # blade, 40 pixels each way
    'y': (4, 2, 8, (16, 24)),                                  # blade, up and down
    'C': (8, 0, 8, (1, 0, -1, -1)),                            # chest to push and pull
}
LEVELS = [
    ({'a': (10, 0, 8, (0, 0)), 'b': (10, 0, 8, (0, 1)), 'c': (10, 0, 8, (0, 2)), 'd': (10, 0, 8, (0, 3)),
      'e': (10, 0, 8, (0, 5)), 'w': (10, 30, 8, (1, 16)), 'g': (6, 4, 9, (13,))}, [
        '########################################',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#...............p.kd...................#',
        '#.............######...................#',
        '#.............######...................#',
        '#.............######...................#',
        '#......##.....######...................#',
        '#Pa..b.##.w..c######..s.......g..eC...E#',
        '#########################..#############',
        '#########################..#############',
        '#########################ss#############']),
    ({'a': (10, 0, 8, (0, 10)), 'b': (10, 0, 8, (0, 9)), 'c': (10, 0, 8, (0, 11)), 'd': (10, 0, 8, (0, 12)),
      'z': (10, 30, 8, (4, 19)), 'q': (2, 0, 8, ('t',)), 't': (3, 2, 8, (1,)),
      'o': (8, 0, 8, (0, 1, 'i', -1)), 'i': (10, 30, 4, (6, 7))}, [
        '########################################',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#...........v..........................#',
        '#......................................#',
        '#...............................t......#',
        '#......................................#',
        '#....................................i.#',
        '#P...z..a..p..b....BA..k..x...cqq.d.o.E#',
        '########################################',
        '########################################',
        '########################################']),
]
TILES = {'#': [2, 1], '=': [4, 2]}  # flags (type 1 wall, type 2 the marked column a wall run climbs), tile
WALL, ROOM = '#' * 40, '#' + '.' * 38 + '#'
LEVELS += [
    ({'r': (10, 30, 8, (3, 25)), 'f': (10, 30, 8, (2, 22)), 'a': (10, 0, 8, (0, 2))},
     [WALL] + [ROOM] * 4 + [
        '#......................................#',
        '#..........p...........................#',
        '#.........=####........................#',
        '#.........=............................#',
        '#.........=.......#####................#',
        '#.........=.......#####................#',
        '#.........=.......#####................#',
        '#P....f...=.r...a.#####...s....G..p...E#'] + [WALL] * 3),
    ({'n': (10, 30, 8, (5, 8))},
     [WALL] + [ROOM] * 7 + [
        '#......................######..........#',
        '#......................######..........#',
        '#......................######..........#',
        '#.......##.............######..........#',
        '#P..n...##...ss...y....######.k...g...E#',
        '#########################...############',
        '#########################...############',
        '#########################sss############']),
    ({}, [WALL] + [ROOM] * 6 + [
        '#...............v......................#',
        '#......................................#',
        '#......................................#',
        '#......................................#',
        '#P....p.....x........BA........s......E#'] + [WALL] * 4),
    ({}, [WALL] + [ROOM] * 7 + [
        '#.................######...............#',
        '#.................######...............#',
        '#.................######...............#',
        '#.................######...............#',
        '#P.....g..........######.k.....G......E#',
        '#########..#############################',
        '#########..#############################',
        '#########ss#############################']),
    ({'h': (10, 30, 8, (7, 7))},
     [WALL] + [ROOM] * 10 + [
        '#P....C.....h.....s.....x......g......E#'] + [WALL] * 4),
    ({}, [WALL] + [ROOM] * 7 + [
        '#...........................v..........#',
        '#......................................#',
        '#......................................#',
        '#.......##.............................#',
        '#P......##...p.....g.....BA.....G.....E#'] + [WALL] * 3),
]
MOVERS = (3, 4, 6, 7, 8, 9)  # alive wherever the camera is, so that they are never dropped while they move
SOUNDS = 15  # one for each index playSound is called with; the Sound stand-in plays nothing


def levels():
    maps, scripts = [], []
    for legend, rows in LEVELS:
        legend = dict(COMMON, **legend)
        assert len(rows) == 16 and all(len(r) == 40 for r in rows), rows
        cells = [(c, x, y) for y, r in enumerate(rows) for x, c in enumerate(r) if c not in '#=.']
        tiles = b''.join(bytes(TILES.get(c, [0, 0])) for r in rows for c in r)
        maps.append(struct.pack('>5H', 0, 40, 16, 16, 16) + tiles)
        order = [c for c, x, y in cells]
        records = b''
        for c, x, y in cells:
            kind, state, flags, args = legend[c]
            args = [order.index(a) if isinstance(a, str) else a for a in args]
            px, py = x * 16 + 8, y * 16 + 15
            area = (0, 0, 0xFFFF, 0xFFFF) if kind in MOVERS or flags & 4 else \
                (max(px - 200, 0), max(py - 200, 0), px + 200, py + 200)
            body = struct.pack('>BBBBHH4H', kind, state, flags, len(args), px, py, *area) + struct.pack('>%db' % len(args), *args)
            records += struct.pack('>H', len(body)) + body
        scripts.append(struct.pack('>H', len(cells)) + records)
    return maps, scripts


def table(blocks):
    ends, end = b'', 0
    for b in blocks:
        end += len(b)
        ends += struct.pack('>I', end)
    return struct.pack('>H', len(blocks)) + ends + b''.join(blocks)


def main():
    for name, (w, h, colours) in ART.items():
        write(name, png(w, h, colours))
    write('a.bin', struct.pack('>H', len(SPRITES)) + b''.join(struct.pack('>H', t) + sprite(*SPRITES[t]) for t in sorted(SPRITES)))
    maps, scripts = levels()
    write('p.bin', table(maps))
    write('c.bin', table(scripts))
    write('s.bin', strings(HINTS))
    ends = struct.pack('<I', 0) + b''.join(struct.pack('<I', i + 1) for i in range(SOUNDS))
    write('sound.bin', struct.pack('<I', SOUNDS + 1) + ends + bytes(SOUNDS))


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    main()
