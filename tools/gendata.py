#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: blank placeholder art (PNG), silent sounds (WAV),
the animation tables (/anim), int arrays, strings, and each stage's map and script.
Formats: the readers in Sprite (loaders) and GameScreen (loadStep, loadScript).
Run: python3 tools/gendata.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
H = lambda v: struct.pack('>h', v)
U16 = lambda v: struct.pack('>H', v)
I32 = lambda v: struct.pack('>i', v)


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def put_id(rid, data):
    put('%08x' % rid, data)


def encode_png(w, h, raw):
    """an RGBA PNG from its filtered rows"""
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def png(w, h, argb):
    """a flat-coloured w x h image; alpha in the top byte"""
    px = bytes([argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >> 24 & 255])
    return encode_png(w, h, b''.join(b'\0' + px * w for _ in range(h)))


def wav(ms=60):
    n = 8000 * ms // 1000
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


def int_array(values):
    return I32(len(values)) + b''.join(I32(v) for v in values)


def utf(text):
    b = text.encode('utf-8')
    return U16(len(b)) + b


# ---- splash screen (SplashCanvas) ----
SPLASH = {'star.png': (24, 12, 0xffffd700), 'gameLogo.png': (120, 60, 0xff3060c0), 'soundAsk.png': (240, 320, 0xff204020),
          'bg.png': (240, 320, 0xff101030), 'logo51.png': (40, 20, 0xffc04040), 'logo52.png': (40, 20, 0xff40c040),
          'logoo.png': (60, 30, 0xffc0c0c0), 'moreGame.png': (100, 60, 0xff806020)}
for i in range(6):
    SPLASH['logo%d.png' % i] = (60, 36, 0xff000000 | (0x30 + i * 0x20) << 16 | 0x8080)

# ---- HUD and actor images loaded by id ----
IMAGES = {0x0200019F: (11, 11, 0xffff2020), 0x0200019A: (12, 12, 0xffc0c0c0), 0x0200016D: (12, 12, 0xffc0c0c0),
          0x0200011E: (240, 18, 0x60000000), 0x020001D6: (14, 14, 0xfff0f0f0), 0x0200019D: (20, 14, 0xff808080),
          0x02000136: (8, 8, 0xffff3030), 0x02000190: (8, 8, 0xffff80c0), 0x02000156: (16, 16, 0xff20a0ff),
          0x02000185: (10, 10, 0xffffd000), 0x020001A4: (16, 16, 0xffff8020), 0x020001D3: (10, 10, 0xffffd000)}
TIERS = 3
for t in range(TIERS):
    IMAGES[0x02000A00 + t] = None  # tile sheets, written below
    IMAGES[0x02000B00 + t] = (24, 24, 0xff000000 | (0x40 + t * 0x20) << 8 | 0x80 + t * 0x30)  # one sky frame
    IMAGES[0x02000C00 + t] = (240, 320, 0xff000000 | 0x18 + t * 0x10 << 16 | 0x1830)  # backdrop

TILE_COLOURS = [0xff806040, 0xffa08060, 0xff70a050, 0xffd03010]  # ground, one-way, slope, deadly


def tile_sheet(tier):
    w, h = 24 * len(TILE_COLOURS), 24
    rows = []
    for y in range(h):
        row = b'\0'
        for c in TILE_COLOURS:
            c = c ^ tier * 0x101010 if y > 1 else 0xff303030
            row += bytes([c >> 16 & 255, c >> 8 & 255, c & 255, 255]) * 24
        rows.append(row)
    return encode_png(w, h, b''.join(rows))


# ---- sounds that Sprite.playSound is called with ----
SOUNDS = [184549717, 184549731, 184549774, 184549805, 184549810, 218104230,
          184549715, 184549713, 184549714, 184549712, 184549710, 184549709, 184549708, 184549848, 184549704,
          184549705, 184549706, 184549707, 184549701, 184549700, 184549702, 184549850, 184549695,
          184549698, 184549699, 184549696, 184549697, 184549693, 184549692, 184549849]

# ---- animation tables ----
INDEX_TABLE = [3, 5, 4, 6, 9, 10, 11, 14, 7, 8, 16, 18, 17, 12, 19, 22, 21, 23, 24, 25, 13, -1, 20, 26, 27, 28, 2, 30,
               32, 3, 33, 34, 35, 36, 37, 38, 31, 39, 40, 41, 43, 45, 46, 47, 48, 49, 15, 50, -1, -1, 51, -1, 54, -1,
               -1, -1, -1, 62, 61, -1, 63, 64, 65, 66, 67, 68, -1, -1, 75, -1, 69, 70, 71, 72, 73, 74]
SETS = 76
ANIMS = 45
STEP_MS = {55: 800}  # ms a step; the lock banner stays up a while
# set -> (w, h, colour, image module or None, dx, dy of the box from the origin)
SET_LOOK = {0: (16, 30, 0xff2080ff, 0), 31: (16, 30, 0xffff8020, 1), 1: (28, 28, 0x80ffffff, None, 4, -16),
            29: (12, 12, 0xffffff40, None), 17: (16, 16, 0xffffff00, None), 55: (120, 24, 0xffc08000, None),
            57: (4, 4, 0xffffffff, None), 42: (24, 24, 0xff8080ff, None), 44: (16, 16, 0xff80ff80, None),
            52: (16, 16, 0xffc0c0c0, None), 53: (96, 24, 0xff404040, None), 60: (96, 12, 0xff60c060, None),
            43: (8, 32, 0xffffffff, None), 56: (12, 12, 0xffffffff, None)}
# kind -> map widget ref (index into Widget.animationSets), box size, colour, visible (solid) flag
KIND_LOOK = {-1: (22, 24, 24, 0xff306030), 1: (None, 48, 12, 0xffa0a0ff, 0), 2: (None, 24, 12, 0xffff00ff),
             5: (None, 24, 24, 0xffb07040), 9: (None, 12, 12, 0xffffd000), 14: (None, 24, 72, 0xff909090),
             17: (None, 12, 24, 0xffff4080), 20: (None, 24, 48, 0xff00ffff), 21: (None, 12, 36, 0xff00ff80),
             29: (None, 24, 24, 0xffff0000), 37: (None, 12, 12, 0xffff6080), 39: (None, 36, 12, 0xff8000ff),
             40: (None, 12, 12, 0xffffa000), 42: (None, 24, 24, 0xff60a0a0), 43: (None, 12, 48, 0xff606060),
             46: (None, 24, 72, 0xffa05030), 47: (None, 20, 28, 0xffc00000), 64: (61, 24, 24, 0xff508050),
             69: (None, 20, 20, 0xffe04000), 3: (None, 12, 12, 0xffd0d0d0), 6: (None, 48, 24, 0xff80c080, 1),
             7: (None, 24, 20, 0xffc08040), 8: (None, 20, 20, 0xff4040c0), 11: (None, 16, 24, 0xff40c0c0),
             12: (None, 24, 24, 0xffc0a060), 13: (None, 16, 28, 0xffffc0ff), 15: (None, 24, 48, 0xff4060a0),
             16: (None, 12, 48, 0xff6080a0), 18: (None, 24, 24, 0xff707070), 22: (None, 24, 24, 0xffa040a0),
             23: (None, 24, 12, 0xff40a040, 1), 24: (None, 24, 8, 0xffe0e000), 26: (None, 48, 48, 0xffc02060),
             27: (None, 24, 24, 0xff20c0c0), 28: (None, 16, 16, 0xffe0e0a0), 31: (None, 32, 16, 0xff805030),
             32: (None, 12, 24, 0xff905020), 33: (None, 24, 36, 0xff305030), 34: (None, 24, 24, 0xff303030),
             35: (None, 48, 8, 0xffc0c040), 36: (None, 24, 24, 0xff8040ff), 38: (None, 40, 40, 0xffff2040),
             44: (None, 36, 12, 0xff20ff80), 45: (None, 48, 12, 0xff8080ff, 1), 48: (None, 24, 24, 0xffa08040),
             49: (None, 16, 16, 0xffff40ff), 50: (None, 24, 24, 0xff606020), 56: (None, 24, 24, 0xffffe080),
             57: (None, 24, 12, 0xffff3000), 59: (None, 20, 30, 0xff800000), 60: (None, 24, 24, 0xff505080),
             61: (None, 24, 24, 0xff30ff30), 62: (None, 32, 16, 0xff603080), 63: (None, 24, 12, 0xffff8000),
             65: (None, 24, 24, 0xff405060), 66: (None, 24, 24, 0xff506040), 67: (None, 24, 24, 0xff604050),
             68: (None, 20, 20, 0xff40c040)}


def kind_refs():
    used, refs = {INDEX_TABLE[22], INDEX_TABLE[61]} | set(SET_LOOK), {}
    free = [r for r, s in enumerate(INDEX_TABLE) if s >= 0]
    for kind in sorted(KIND_LOOK):
        ref = KIND_LOOK[kind][0]
        if ref is None:
            ref = next(r for r in free if INDEX_TABLE[r] not in used)
            used.add(INDEX_TABLE[ref])
        refs[kind] = ref
    return refs


REFS = kind_refs()


def anim_file():
    looks = dict(SET_LOOK)
    for kind, (_, w, h, colour, *rest) in KIND_LOOK.items():
        looks.setdefault(INDEX_TABLE[REFS[kind]], (w, h, colour, None))
    images = [(0, 16, 30, 0, 0xff2080ff), (1, 16, 30, 0, 0xffff8020)]  # the heroes' bodies: image modules
    boxes, box_index, sets = [], {}, []

    def box(w, h, colour):
        key = (w, h, colour)
        if key not in box_index:
            box_index[key] = 1438 + len(boxes)
            boxes.append(key)
        return box_index[key]

    for s in range(SETS):
        w, h, colour, image, dx, dy = (looks.get(s, (24, 24, 0xff808080, None)) + (None, None))[:6]
        dx = -w // 2 if dx is None else dx
        dy = -h // 2 if dy is None else dy
        frames, anims = [], []
        for a in range(ANIMS):
            # part 0: the collision box (invisible); part 1: the look, a shade for each animation
            shade = colour if a == 0 else colour ^ (a * 0x0b0b0b & 0x3f3f3f)
            look = image if image is not None and a % 2 == 0 else box(w, h, shade)
            frames.append([(box(w, h, -1), dx, dy), (look, dx, dy)])
            anims.append([(a, STEP_MS.get(s, 100))] * 2)
        sets.append((frames, anims))
    data = U16(len(images)) + b''.join(U16(m) + U16(w) + U16(h) + bytes([f]) for m, w, h, f, _ in images)
    data += U16(len(boxes)) + b''.join(U16(w) + U16(h) + I32(c if c == -1 else c & 0xffffff) for w, h, c in boxes)
    data += bytes([len(sets)])
    for frames, anims in sets:
        data += bytes([len(frames)])
        for parts in frames:
            data += bytes([len(parts)]) + b''.join(U16(m) + H(x) + H(y) for m, x, y in parts)
        data += bytes([len(anims)])
        for steps in anims:
            data += bytes([len(steps)]) + b''.join(bytes([f]) + U16(ms) for f, ms in steps)
    return data, images


# ---- stages ----
# tile classes: [0] passable, [1] landable top (the only one for actors that drop through nothing), [2] slope, [3] slope factor, [4] deadly
CLASSES = [(0, 1, 0, 0, 0), (1, 1, 0, 0, 0), (1, 0, 1, 1, 0), (0, 1, 0, 0, 1)]
SKY_DIVISORS = [3, 3, 1, 1, 1, 1, 1, 1]  # GameScreen.skyDivisors: the sky scrolls at 1/n of the camera
CELL = {'#': (0, 0), '=': (1, 1), '\\': (2, 2), '^': (3, 3), '.': (-1, 255)}


class Stage:
    def __init__(self, rows):
        self.rows = rows
        self.types, self.spawns, self.entries, self.slots = [], [], [], []

    def actor(self, kind, col, row, data=b'', marker=None, rx=0, ry=0, dy=0):
        """an actor standing on the top of tile row `row` (its bottom there, dy pixels lower)"""
        key = (kind, bytes(data), rx, ry)
        if key not in self.types:
            self.types.append(key)
        if marker is not None:
            self.entries.append(bytes([1, marker]) + H(len(self.spawns)))
        self.spawns.append((self.types.index(key), col * 24 + 12, row * 24 + dy))
        return len(self.spawns) - 1

    def basics(self, checkpoint, coins, exit_col, row=13, exit_row=13):
        for c in coins:
            self.actor(9, c, row)
        self.actor(21, checkpoint, row)
        self.actor(20, exit_col, exit_row, b'\0')

    def start(self, col, row, entry=0):
        self.entries.insert(0, bytes([entry]) + H(col * 24 + 12) + H(row * 24 - 16))

    def slot(self, sid, steps, loop=False, children=()):
        self.slots.append((sid, loop, children, steps))

    def map_bytes(self, sky_divisor):
        w, h = len(self.rows[0]), len(self.rows)
        sky_w = (w * 24 // sky_divisor + 240) // 24 + 2
        data = bytes([1, sky_w, h]) + bytes(sky_w * h)
        data += bytes([len(CLASSES)]) + b''.join(bytes([len(c)]) + struct.pack('5b', *c) for c in CLASSES)
        cls = bytes((CELL[ch][0] & 255) for r in self.rows for ch in r)
        gfx = bytes(CELL[ch][1] for r in self.rows for ch in r)
        data += bytes([w, h]) + cls + bytes([w, h]) + gfx
        data += bytes([len(self.types)])
        for kind, extra, rx, ry in self.types:
            look = KIND_LOOK[kind]
            visible = look[4] if len(look) > 4 else 0
            data += bytes([kind & 127, REFS[kind], 0, len(extra) + 3, visible]) + struct.pack('bb', rx, ry) + extra
        data += H(len(self.spawns)) + b''.join(bytes([t]) + H(x) + H(y) for t, x, y in self.spawns)
        data += H(len(self.entries)) + b''.join(self.entries)
        return data

    def script_bytes(self):
        data = bytes([len(self.slots)])
        for sid, loop, children, steps in self.slots:
            data += H(sid) + bytes([loop, len(children)]) + b''.join(H(c) for c in children)
            data += bytes([len(steps)]) + b''.join(bytes([len(s)]) + s for s in steps)
        return data


def step(kind, *params, flags=0):
    return bytes([kind, flags]) + b''.join(H(p) for p in params)


def rhythm_game(col):
    """the rhythm game where the hero reaches column col: he stops first, and gets the keys back after it"""
    return [step(0, 0, col * 24, 0, 24, 16 * 24), step(17, 0, 0), step(5, 300, flags=1), step(22, 3), step(17, 1, 0)]


def ground(width, spans, height=16):
    """rows of a map: spans of (first col, last col, top row, surface char); other cells air"""
    grid = [['.'] * width for _ in range(height)]
    for first, last, top, surface in spans:
        for c in range(first, last + 1):
            grid[top][c] = surface
            for r in range(top + 1, height):
                grid[r][c] = '#'
    return grid


def stage0():
    grid = ground(90, [(0, 27, 13, '#'), (28, 29, 13, '^'), (30, 43, 13, '#'), (44, 49, 12, '#'),
                       (50, 50, 12, '\\'), (51, 59, 13, '#'), (63, 89, 13, '#')])
    for c in range(37, 41):
        grid[10][c] = '='
    s = Stage([''.join(r) for r in grid])
    s.start(3, 13)
    s.actor(-1, 2, 13, b'\0')
    s.actor(64, 5, 13, b'\0')
    for c, r in ((6, 13), (8, 13), (10, 13), (38, 10), (39, 10)):
        s.actor(9, c, r)
    s.actor(37, 12, 13)
    s.actor(21, 14, 13)
    s.actor(5, 17, 13)
    s.actor(29, 20, 8, b'\1')
    s.actor(2, 24, 13, b'\0')
    s.actor(47, 33, 13, b'\0\0')
    s.actor(39, 35, 13)
    s.actor(69, 46, 12)
    s.actor(46, 53, 13)
    s.actor(40, 55, 13, b'\1')
    s.actor(17, 57, 13, b'\0\0', marker=1)
    s.actor(14, 58, 13, marker=0)
    s.actor(1, 59, 13)
    s.actor(43, 66, 13, b'\2')
    s.actor(42, 70, 13, b'\0')
    s.actor(20, 86, 13, b'\0')
    s.slot(1, [step(5, 300, flags=1), step(17, 1, 1), step(2, 2500, 1), step(0, 0, 30 * 24, 0, 48, 16 * 24),
               step(1, 84 * 24, 10 * 24, 300), step(5, 800), step(1, -1, -1, 300), step(2, 2000, 2), step(11, 0)])
    return s


FLOAT = -1  # one pixel above the ground: actors that look for a wall at their bottom row
SPOT = -11  # a throw spot puts the hero at its own centre: level with a standing hero's


def stage1():
    """weapon select, throw and aim, balance, the cart ride; grips, tube, wall cling, launcher,
    moving platform, holder"""
    grid = ground(120, [(0, 19, 13, '#'), (20, 21, 13, '^'), (22, 44, 13, '#'), (47, 77, 13, '#'), (78, 78, 11, '#'),
                        (79, 119, 13, '#')])
    for c in range(14, 23):
        grid[5][c] = '='  # where the tube's launch lands, past the spikes
    grid[13][40] = grid[13][41] = '.'  # the elevator's shaft (its top comes down a step below the floor), open beside it
    for c in range(41, 49):
        grid[8][c] = '#'  # where the elevator's climb ends, over the pit
    s = Stage([''.join(r) for r in grid])
    s.start(2, 13)
    s.basics(30, (5, 7, 27, 100), 116)
    s.actor(3, 11, 10, b'\0')
    s.actor(15, 15, 13)
    s.actor(24, 34, 13, b'\1', dy=SPOT)
    s.actor(22, 38, 13)  # a good throw lands in it; it sends the throw up to the elevator
    s.actor(23, 40, 4, b'\0', dy=13)
    s.actor(45, 45, 13)
    s.actor(35, 52, 13)
    s.actor(16, 60, 13, b'\1')
    s.actor(44, 64, 13, b'\1')
    s.actor(7, 74, 13, b'\0', dy=FLOAT)
    s.slot(1, [step(5, 300, flags=1), step(0, 0, 24 * 24, 0, 24, 16 * 24), step(22, 0)])
    return s


def stage2():
    """the rhythm game, the orb boss with its goal, elevator, turret, thrown object, pushed object,
    a camera-bounds step"""
    grid = ground(130, [(0, 129, 13, '#')])
    grid[12][24] = '#'  # where the rolled object stops
    s = Stage([''.join(r) for r in grid])
    s.start(2, 13)
    s.basics(40, (6, 8, 45, 110), 126)
    s.actor(29, 16, 9, b'\1')
    s.actor(12, 20, 13, dy=FLOAT)
    s.actor(24, 50, 13, b'\1', dy=SPOT)
    s.actor(23, 53, 13, b'\1', dy=FLOAT)  # where a good throw lands
    s.actor(40, 66, 13, b'\4')
    s.actor(60, 70, 13, b'\5', marker=4)
    s.actor(14, 72, 13, marker=5)
    s.actor(27, 84, 13)
    s.actor(26, 88, 10, b'\6')
    s.actor(14, 95, 13, marker=6)
    s.slot(1, [step(5, 300, flags=1)] + rhythm_game(30), children=(2,))
    s.slot(2, [step(0, 0, 82 * 24, 0, 24, 16 * 24), step(7, 75, 0, 95, 16), step(22, 2)])
    return s


def stage3():
    """the second hero; vehicles, catapult, cannon with the falling object that it shoots down, pump,
    hide spot, pushable; scripted walk, shake, transition 12 and step 17"""
    s = Stage([''.join(r) for r in ground(130, [(0, 39, 13, '#'), (40, 40, 13, '\\'), (41, 89, 14, '#'),
                                                (90, 90, 14, '\\'), (91, 129, 15, '#')])])
    s.start(2, 13, entry=3)
    s.basics(20, (6, 8, 24), 126, exit_row=15)
    s.actor(33, 12, 13, b'\0')
    s.actor(48, 16, 13)
    s.actor(31, 30, 13, b'\7')
    s.actor(28, 30, 13, marker=7)
    s.actor(32, 56, 14)
    s.actor(11, 66, 14, b'\x09\0')
    s.actor(34, 72, 10, b'\0', marker=9)  # the pump drops it to the ground
    s.actor(50, 77, 9, b'\x0a')  # the cannon's mark: it falls, and takes its linked enemy down
    s.actor(49, 79, 14, marker=10)
    s.actor(62, 86, 14)
    s.actor(57, 100, 15)
    s.slot(1, [step(5, 300, flags=1), step(17, 0, 1), step(3, 5, -1), step(17, 1, 1), step(6, 600, 3, 2),
               step(12, 2), step(11, 3)])
    return s


def stage4():
    """the health-bar boss ends the stage; boulder, homing enemy, loop mover, three-state switch, 36, 28,
    sloped platform"""
    grid = ground(120, [(0, 119, 13, '#')])
    grid[12][33] = '#'  # where the boulder stops
    s = Stage([''.join(r) for r in grid])
    s.start(2, 13)
    s.basics(12, (6, 8, 40), 116)
    s.actor(40, 15, 13, b'\x0f')
    s.actor(6, 18, 13, marker=15)
    s.actor(18, 24, 13, b'\x0a')
    s.actor(14, 30, 13, marker=10)
    s.actor(49, 36, 10)
    s.actor(29, 48, 9, b'\1', marker=11)
    s.actor(63, 50, 9, b'\x0b\x0c')
    s.actor(40, 53, 13, b'\x0c')
    s.actor(36, 56, 13, marker=12)
    s.actor(40, 62, 13, b'\x0d')
    s.actor(61, 66, 12, marker=13)
    s.actor(40, 80, 13, b'\x0e')
    s.actor(38, 90, 11, marker=14)
    s.actor(57, 100, 13)
    return s


def stage5():
    """the companion and the kinds that watch it, hazards, the guard, 65, 66, 67"""
    s = Stage([''.join(r) for r in ground(120, [(0, 119, 13, '#')])])
    s.start(2, 13)
    s.basics(12, (6, 8, 70), 116)
    s.actor(40, 24, 13, b'\x10')
    s.actor(68, 28, 13, b'\x11', marker=16)
    s.actor(14, 32, 13, marker=17)
    s.actor(40, 35, 13, b'\x16')
    s.actor(13, 38, 13, marker=22)
    s.actor(40, 42, 13, b'\x12')
    s.actor(8, 46, 13, b'\x13', marker=18)
    s.actor(28, 48, 13, marker=19)
    s.actor(57, 50, 13)
    s.actor(59, 62, 13)
    s.actor(33, 63, 13, b'\0')  # inside the guard's beat: hidden there, the hero lets it go by
    s.actor(65, 76, 13)
    s.actor(66, 80, 13)
    s.actor(67, 84, 13, b'\1')
    return s


def lock_stage(rhythm):
    """the lock game: a kind 56 that an object starts, with the block that it opens"""
    s = Stage([''.join(r) for r in ground(110, [(0, 27, 13, '#'), (28, 29, 13, '^'), (30, 109, 13, '#')])])
    s.start(2, 13)
    s.basics(12, (6, 8, 60), 106)
    s.actor(40, 36, 13, b'\x14')
    s.actor(56, 40, 13, b'\x15', marker=20)
    s.actor(14, 44, 13, marker=21)
    s.actor(47, 70, 13, b'\1\0')
    s.actor(57, 80, 13)
    if rhythm:
        s.slot(1, [step(5, 300, flags=1)] + rhythm_game(50))
    else:
        s.slot(1, [step(5, 300, flags=1), step(23, 0)])
    return s


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, c) in SPLASH.items():
        put(name, png(w, h, c))
    put('soundgplus.wav', wav(300))
    anim, images = anim_file()
    put('anim', anim)
    for m, w, h, _, colour in images:
        IMAGES[0x02100000 + m] = (w, h, colour)
    for rid, look in IMAGES.items():
        put_id(rid, tile_sheet(rid & 255) if look is None else png(*look))
    for sid in SOUNDS:
        put_id(sid, wav())
    stages = [stage0(), stage1(), stage2(), stage3(), stage4(), stage5(), lock_stage(False), lock_stage(True)]
    for n, s in enumerate(stages):
        put_id(0x25000100 + n, s.map_bytes(SKY_DIVISORS[n]))
        put_id(0x25000200 + n, s.script_bytes())
    put_id(0x25420109, int_array([0x25000100 + n for n in range(8)]))
    put_id(0x25420101, int_array([0x25000200 + n for n in range(8)]))
    put_id(0x2542010A, int_array([0x02000A00 + t for t in range(TIERS)]))
    put_id(0x25420103, int_array([0x02000B00 + t for t in range(TIERS)]))
    put_id(0x2542010D, int_array([0x02000C00 + t for t in range(TIERS)]))
    put_id(0x21FF0166, utf('Score '))
    put_id(0x21000001, utf('Arrows move, up jumps, fire attacks. Hold fire for a strong blow.'))
    put_id(0x21000002, utf('The exit lies at the far right.'))


if __name__ == '__main__':
    main()
