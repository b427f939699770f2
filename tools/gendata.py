#!/usr/bin/env python3
"""Writes the game's resources (placeholder art and data) into src/main/resources/.

Layouts: ../shared/notes/DATA.md (from the project root). Deterministic: running it again gives identical files.
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ALL_STAGES = 0x1FF          # stage bits 0..8 (w2 bits 16..24)
MAX_CHUNKS = 29             # handleLoadingScreen: 30 updates = free pass + 29 chunks

# ---------------------------------------------------------------- sprites (DATA.md §3, §4)
# Text colours by palette index (fonts); other sprites use the same colours in all 16 palettes.
PAL = [0xFFFFFF, 0xFFE040, 0xFF5050, 0x60FF60, 0xA0A0A0, 0x60C0FF, 0xFF80FF, 0xFFA040,
       0x40FFFF, 0xC0C0FF, 0xFFC0C0, 0xC0FFC0, 0x808080, 0xFFFF80, 0x80FFFF, 0xFF8080]
T = None                    # transparent module colour
PORTRAIT = [0xC08040, 0x4080C0, 0x80C040, 0xC04080, 0x40C0C0, 0xC0C040, 0x8040C0, 0xC06060,
            0x60C060, 0x6060C0, 0xA0A0A0, 0xE0A060]                  # story actors 0..11


def S(nf, na, mods, at='c', frames=None, anims=None):
    """nf frames, na animations (animation a shows frame a for 1 tick unless in anims);
    mods [(w, h, rgb or T)]; a frame shows module 0 placed by `at` ('c' centred, 'tl' top left,
    'bc' bottom centre, or (dx, dy)) unless in frames {f: [(module, dx, dy), ...]}.
    Frame bounds are the rectangle of the frame's first anchor."""
    return dict(nf=nf, na=na, mods=mods, at=at, frames=frames or {}, anims=anims or {})


def rows(m, x, y0, dy, n=8):
    return [(m, x, y0 + dy * i) for i in range(n)]


# state 8 objects (sprites[10]): modules, and frames by object type (GAMES.md, DATA.md §8.3)
RUNNER_MODS = [(16, 16, 0xFF6020), (10, 10, 0xC08040), (28, 10, 0x8040C0), (48, 6, 0x40A040),
               (10, 10, 0xFFE040), (12, 4, 0xFF2020), (12, 6, 0x40C0FF), (12, 6, 0xFF40FF),
               (4, 30, 0xFFFFFF), (12, 16, 0x40FFFF), (10, 8, 0xE0C060), (6, 3, 0xA0A0A0),
               (16, 40, T), (6, 40, 0x40FF40), (6, 6, 0xFF0000), (8, 8, T)]


def runner_frames():
    """Obstacle 0/1, platform 26 (x - 8 .. x + 40: the ride must end before the object is
    finished 48 px behind the player), effect 27 (dust at the feet), pickups 30/31,
    signs 32/33, hazard 34/35, spring 38/39, low bar 40/41, trick flag 42, mash spring 43/44,
    turn sign 45, carried stack 46..126 (upright 46-48 for 3/2/1 items, then bands of 13 tilt
    steps: right 3 49, left 3 62, right 2 75, left 2 88, right 1 101, left 1 114; the last left
    steps 74, 100, 126 are also what a duck shows, so they stand upright), fallen stack
    127 right / 128 left, dropped item 129/130, arm 132..143 (none), mash marker 148/149, goal
    151 (box at the object, post drawn 150 px right by the code)."""
    f = {0: [(1, -5, -10)], 1: [(1, -5, -10)], 26: [(3, -8, 0)], 27: [(11, -14, -3)],
         30: [(4, -5, -10)], 31: [(4, -5, -10)], 32: [(9, -6, -16)], 33: [(9, -6, -16)],
         34: [(5, -6, -4)], 35: [(5, -6, -4)], 38: [(6, -6, -6)], 39: [(6, -6, -6)],
         40: [(2, -14, -10)], 41: [(2, -14, -10)], 42: [(8, -2, -30)], 43: [(7, -6, -6)],
         44: [(7, -6, -6)], 45: [(9, -6, -16)], 129: [(10, -5, -8)], 130: [(10, -5, -8)],
         148: [(14, 0, 0)], 149: [(14, 0, 0)], 151: [(12, -8, -40), (13, -153, -40)]}
    for a in range(132, 144):
        f[a] = [(15, 0, 0)]

    def stack(n, lean):             # drawn at player x + 13, feet y - 32: base on the head
        return [(10, -18 + lean * (k + 1) // 2, -8 * k) for k in range(n)]
    for n, up, right, left in [(3, 46, 49, 62), (2, 47, 75, 88), (1, 48, 101, 114)]:
        f[up] = stack(n, 0)
        for step in range(13):
            f[right + step], f[left + step] = stack(n, step), stack(n, -step)
    for n, duck in [(3, 74), (2, 100), (1, 126)]:   # also the duck frames: shown upright
        f[duck] = stack(n, 0)
    f[127] = [(10, 5 + 11 * k, -8) for k in range(3)]
    f[128] = [(10, -15 - 11 * k, -8) for k in range(3)]
    return f


CELLS = [(24, 48), (64, 48), (104, 48), (24, 82), (64, 82), (104, 82), (64, 116)]  # state 10

SPRITES = {
    # state 6 rhythm (code 1). Sprite 0: anim b = note of button b (module b: up red, down
    # blue, left green, right yellow, fire white), 5+b power note (outlined), 10+b hit flash (cyan),
    # 15/16/17 target ring idle/hit/miss; frames 13/19/25/31 are the held-note tail segments.
    0: S(40, 18, [(10, 10, 0xFF3030), (10, 10, 0x3070FF), (10, 10, 0x30E030), (10, 10, 0xFFE020),
                  (10, 10, 0xFFFFFF), (14, 14, 0xFFFFFF), (8, 8, 0xA0A0A0)] +
         [(w, h, c) for c in (0x909090, 0x40FF40, 0xFF4040) for w, h in ((16, 2), (2, 16))] +
         [(16, 16, 0x80FFFF)],
         frames=dict([(b, [(b, -5, -5)]) for b in range(5)] +
                     [(5 + b, [(5, -7, -7), (b, -5, -5)]) for b in range(5)] +
                     [(32 + b, [(13, -8, -8)]) for b in range(5)] +
                     [(f, [(6, -4, -4)]) for f in (13, 19, 25, 31)] +
                     [(15 + k, [(7 + 2 * k, -8, -9), (7 + 2 * k, -8, 7), (8 + 2 * k, -9, -8),
                                (8 + 2 * k, 7, -8)]) for k in range(3)]),
         anims=dict([(10 + b, [(32 + b, 2)]) for b in range(5)] + [(16, [(16, 3)]),
                    (17, [(17, 3)])])),                                   # notes, target
    1: S(9, 9, [(20, 30, 0x00C0FF)], 'bc'),                               # character
    2: S(12, 12, [(14, 24, 0x40FF40)], 'bc'),                             # dancer
    3: S(28, 10, [(8, 8, T)]),                                            # background
    4: S(12, 12, [(14, 24, 0xFF40FF)], 'bc'),                             # dancer
    # state 5 paddle (code 0): blocks and the UFO stand on their collision line; sprite 6 frames
    # 0/1 (gone) blank, 2 flash, 14-16 shot trail, block type 2 red, 3 orange, 8 magenta (dark
    # once hit), UFO white; sprite 7 shot, capsules 9-12, enemy shots 22-25; 8 bullets frame 9
    5: S(8, 8, [(16, 5, 0x00FFFF), (16, 5, 0xFF4040)], (-8, -5), frames={4: [(1, -8, -5)]}),
    6: S(62, 62, [(10, 8, 0xFF4040), (10, 8, 0xFFA040), (10, 8, 0xFF40FF), (10, 8, 0x902020),
                  (10, 8, 0x905010), (10, 8, 0x902090), (16, 6, 0xFFFFFF), (3, 3, 0xFFFF80),
                  (14, 10, 0xFFFF00), (1, 1, T)], (-5, -8),
         frames=dict([(f, [(m, -5, -8)]) for m, fs in [(1, (18, 20, 22, 25)), (2, (39, 41, 43, 46)),
                      (3, (10, 12, 17)), (4, (19, 21, 26)), (5, (40, 42, 47))] for f in fs] +
                     [(f, [(6, -8, -6)]) for f in (8, 57, 60, 61)] +
                     [(f, [(7, -1, -1)]) for f in (14, 15, 16)] +
                     [(0, [(9, 0, 0)]), (1, [(9, 0, 0)]), (2, [(8, -7, -10)])]),
         anims={0: [(2, 2)], 2: [(2, 2)], 13: [(9, 1)], 14: [(10, 2)], 15: [(10, 2)],
                16: [(9, 2)], 17: [(10, 2)], 23: [(19, 2)], 24: [(19, 2)], 44: [(40, 2)],
                45: [(40, 2)]}),
    7: S(27, 27, [(4, 4, 0xFFFF00), (7, 7, 0x40FF40), (2, 6, 0xFF8080)],
         frames=dict([(f, [(1, -3, -3)]) for f in range(9, 13)] +
                     [(f, [(2, -1, -3)]) for f in range(22, 26)])),
    8: S(10, 10, [(40, 10, 0xC080FF), (4, 8, 0xFFFFFF)], frames={9: [(1, 2, 0)]},
         anims={5: [(5, 8)]}),
    34: S(1, 1, [(128, 160, 0x000018)], 'tl'),                           # background
    # state 8 runner (code 3): frame bounds are collision boxes; 15 duck, 56 shadow
    9: S(57, 26, [(14, 24, 0x2080FF), (14, 3, 0x404040), (14, 12, 0x2080FF)], 'bc',
         frames={15: [(2, -7, -12)], 56: [(1, -7, -3)]},
         anims={3: [(3, 6)], 4: [(4, 6)], 10: [(10, 3)], 11: [(11, 6)], 15: [(15, 4)],
                25: [(25, 8)]}),                                          # player
    10: S(152, 152, RUNNER_MODS, 'bc', frames=runner_frames(),
          anims={127: [(127, 8)], 128: [(128, 8)], 129: [(129, 4)], 149: [(149, 6)]}),
    11: S(3, 3, [(8, 8, T), (200, 150, 0x80B0E0), (200, 24, 0x806040), (4, 20, 0x608060)],
          frames={1: [(1, 200 * i, 0) for i in range(4)] + [(2, 200 * i, 150) for i in range(4)] +
                  [(3, 96 * i, 130) for i in range(8)]}),  # 1: strip >= 769 px; the buffer is
    # never cleared, so sky and ground cover all 160 rows (drawn 14 px up)
    # state 7 stamping (code 2): frames placed by their top left, as the code places them
    12: S(2, 2, [(4, 4, 0x402040), (8, 8, T)], (4, 4), frames={1: [(1, 0, 0)]}),  # 0 stamped
    13: S(18, 18, [(14, 24, 0x60C060), (120, 6, 0x808080), (10, 6, 0xFFFFFF),
                   (10, 6, 0xFF4040), (8, 8, T), (16, 36, 0x304030), (2, 2, 0xFFFFFF)], 'tl',
          frames=dict([(f, [(4, 0, 0)]) for f in (7, 8, 9, 10, 13)] +
                      [(4, [(1, 0, -3)]), (5, [(1, 0, -3)]), (6, [(5, 0, -5)]),
                       (11, [(6, -6, 4)]), (12, [(6, -6, 4)]), (14, [(2, 2, 31)]),
                       (15, [(3, 2, 31)]), (16, [(2, 2, 31)]), (17, [(3, 2, 31)])]),
          anims=dict((a, [(a, 3)]) for a in (14, 15, 16, 17))),   # 2 station, 4/5 lanes, 6 hatch
    14: S(3, 3, [(8, 8, T), (22, 3, 0xFFE040)], 'tl', frames={1: [(1, 63, 126)]},
          anims={1: [(1, 4)]}),                                   # check box lid
    15: S(18, 18, [(8, 8, T), (2, 2, 0xFFFFFF)] + [(8, 8, c) for c in (  # type colours
                   0xFF4040, 0xFFE040, 0x40E0FF, 0xFF60FF, 0xFF9020, 0x80FF80, 0xFFFFFF, 0)], 'tl',
          frames=dict([(k, [(1, 2 + 4 * (i % 3), 1 + 3 * (i // 3)) for i in range(k)] or
                        [(0, 0, 0)]) for k in range(10)] +
                      [(10 + t, [(2 + t, 3, 13)]) for t in range(8)])),  # k dots = key k
    16: S(19, 17, [(12, 12, 0xFFA0FF), (10, 10, 0x40FF40), (4, 4, 0x40FF40),
                   (10, 10, 0xFF2020), (4, 4, 0xFF2020), (3, 3, 0xFFE040),
                   (3, 3, 0x40E0FF)], 'tl',
          frames={9: [(6, 8, 1)], 10: [(6, 8, 1)], 11: [(5, 1, 1)], 12: [(5, 1, 1)],
                  15: [(3, 1, 1)], 16: [(1, 1, 1)], 17: [(4, 4, 4)], 18: [(2, 4, 4)]},
          anims={13: [(13, 4)], 14: [(14, 6)], 15: [(15, 4), (17, 1)],
                 16: [(16, 4), (18, 1)]}),                        # items; 15/16 fail/done
    17: S(7, 7, [(14, 24, 0x60A0FF), (14, 24, 0x4878C0), (14, 24, 0x305080),
                 (14, 24, 0x505050), (10, 6, 0xFFFFFF), (10, 6, 0xFF4040)], 'tl',
          frames={1: [(1, 0, 0)], 2: [(2, 0, 0)], 3: [(3, 0, 0)], 4: [(5, 2, 31)],
                  5: [(4, 2, 31)]},
          anims={4: [(4, 3)], 5: [(5, 3)]}),                      # stations 4..7, 3 = locked
    18: S(5, 5, [(12, 12, 0x909090), (12, 12, 0xD0D0D0), (12, 12, 0x40FF40),
                 (12, 12, 0xFF4040)], 'tl',
          frames={1: [(1, 0, 0)], 3: [(2, 0, 0)], 4: [(3, 0, 0)]},
          anims={1: [(1, 2)], 3: [(3, 12)], 4: [(4, 12)]}),       # turners; 3 won, 4 lost
    19: S(3, 3, [(24, 12, 0x40C040), (24, 12, 0xC04040), (24, 12, 0xE0E0A0)], 'tl',
          frames={1: [(1, 0, 0)], 2: [(2, 0, 0)]}, anims={0: [(0, 4)], 1: [(1, 4)]}),
    20: S(3, 3, [(24, 12, 0x40C040), (24, 12, 0xC04040), (24, 12, 0xE0E0A0)], 'tl',
          frames={1: [(1, 0, 0)], 2: [(2, 0, 0)]}, anims={0: [(0, 4)], 1: [(1, 4)]}),
    21: S(3, 3, [(24, 12, 0x40C040), (24, 12, 0xC04040), (24, 12, 0xE0E0A0)], 'tl',
          frames={1: [(1, 0, 0)], 2: [(2, 0, 0)]}, anims={0: [(0, 4)], 1: [(1, 4)]}),
    # state 9 crane (code 4): block size = frame of animation 18 (width >= 26); frames 25 crane
    # top, 28 cable link, 27 hook (drawn at the hook centre), 21 landing flash, 22/23 miss
    # splash, 29..32 / 33..36 the steps of the left / right topple animations 19 / 20
    22: S(37, 29, [(30, 14, 0xFFB040), (16, 6, 0x404040), (2, 2, 0x202020), (10, 4, 0x606060),
               (30, 3, 0xFFFF40), (20, 8, 0xFF4040)], 'tl',
          frames=dict([(25, [(1, -8, 0)]), (28, [(2, -1, 0)]), (27, [(3, -5, -4)]),
                       (21, [(4, 0, -3)]), (22, [(5, -10, -8)]), (23, [(5, -10, -8)])] +
                      [(28 + k, [(0, -7 * k, 8 * k)]) for k in range(1, 5)] +
                      [(32 + k, [(0, 7 * k, 8 * k)]) for k in range(1, 5)]),
          anims={19: [(29 + k, 1) for k in range(4)], 20: [(33 + k, 1) for k in range(4)],
                 21: [(21, 6)], 22: [(22, 8)], 23: [(23, 8)]}),
    # backdrop over the sky: 0..6 far pieces (a cloud each, transparent around it), 20/21
    # middle layer (girder left), 19/24 near layer (girder right), 7 the base 50 x 10
    23: S(25, 25, [(8, 8, T), (24, 8, 0xF0F8FF), (8, 189, 0x708090), (6, 189, 0x405060),
                   (50, 10, 0x707070)], 'tl',
          frames=dict([(k, [(1, 8 + 37 * k % 96, 12 + 23 * k % 70)]) for k in range(7)] +
                      [(20, [(2, 0, 0)]), (21, [(2, 0, 0)]), (19, [(3, 122, 0)]),
                       (24, [(3, 122, 0)]), (7, [(4, 0, 0)])])),
    # state 10 cells (code 5): frame 9+p = layout of cell p, frame 66+a = cell animation a
    # drawn at its cell (grey when down, green when up), frames 101+c / 108+c the strike
    # (animation 41+3c) and the attack (43+3c) on cell c; 37 must show frame 52, attacks must
    # reach frame 18
    24: S(115, 66, [(16, 24, 0xFF2060), (20, 16, 0x60FF20), (8, 8, T), (20, 16, 0x505050),
                    (12, 12, 0xFFFFFF), (24, 4, 0xFF0000)], (2, 124),
          frames=dict([(9 + p, [(2, x, y)]) for p, (x, y) in enumerate(CELLS)] +
                      [(66 + a, [(3 if a % 5 == 0 else 1, CELLS[a // 5][0] - 10,
                                  CELLS[a // 5][1] - 8)]) for a in range(35)] +
                      [(101 + c, [(4, x - 6, y - 6)]) for c, (x, y) in enumerate(CELLS)] +
                      [(108 + c, [(5, x - 12, y - 12)]) for c, (x, y) in enumerate(CELLS)]),
          anims=dict([(a, [(66 + a, 1)]) for a in range(35)] + [(37, [(37, 2), (52, 2)])] +
                     [(41 + 3 * c, [(101 + c, 2)]) for c in range(7)] +
                     [(43 + 3 * c, [(108 + c, 4), (18, 4)]) for c in range(7)])),
    25: S(2, 2, [(8, 8, 0x2060FF)]),                                      # cell marks
    27: S(9, 9, [(8, 8, 0xFFFF80)]),                                      # key icons
    # shared in-game
    35: S(57, 21, [(8, 8, T)], frames={5: [(0, 14 + 20 * i, 0) for i in range(8)]}),  # hub
    37: S(1, 1, [(100, 30, 0x203080)]),                                   # result backdrop
    45: S(3, 3, [(8, 8, 0xFFFF00)], (-4, 30)),                            # win animation
    # front end and story
    26: S(16, 16, [(8, 8, T), (128, 160, 0x102818)],                      # 1: background
          frames={1: [(1, 0, 0)], 2: [(0, 24 + 40 * i, 120) for i in range(3)],
                  3: [(0, 16 + 32 * i, 120) for i in range(4)]},         # 2/3: actor points
          anims={0: [(1, 1)]}),                                          # state 10 background
    32: S(24, 5, [(8, 8, T), (14, 7, 0x80C0FF), (128, 3, 0x4080FF), (5, 5, 0xFFFF00),
                  (6, 6, 0xFF4040), (6, 6, 0x505050)],
          frames={15: [(1, 0, -7)], 16: [(1, -14, -7)], 19: [(2, 0, 0)], 17: [(3, -2, -2)],
                  18: [(3, -2, -2)], 21: [(3, 0, 1)], 22: [(4, 0, 2)], 23: [(5, 0, 2)]},
          anims={0: [(21, 1)], 3: [(17, 1)], 4: [(18, 1)]}),             # interface
    33: S(10, 6, [(48, 36, 0x80FFFF)]),                                   # level pictures
    36: S(7, 2, [(8, 8, T), (6, 4, 0xFFFF00)], frames={0: [(1, -3, -2)]},
          anims={0: [(0, 4), (2, 4)]}),                                   # panels; 0 story "go on"
    38: S(1, 1, [(8, 8, 0xFF0000)]),                                      # menu badge
    39: S(12, 1, [(20, 30, c) for c in PORTRAIT],
          frames={f: [(f, -10, -30)] for f in range(12)}),                # portraits
    40: S(4, 1, [(44, 10, 0x404040)]),                                    # name boxes
    41: S(1, 1, [(8, 8, T)]),                                             # unused
    42: S(35, 10, [(8, 8, T), (6, 6, 0xFFFF00), (74, 14, 0x304080), (74, 14, 0x5070D0),
                   (12, 12, 0x408040), (12, 12, 0x80FF80), (46, 14, 0x304080),
                   (46, 14, 0x5070D0), (6, 6, 0x000000), (128, 160, 0x182838),
                   (36, 6, 0xF0D060)], 'tl',                             # menus, story map:
          frames={0: [(9, 0, 0)],                                        # background
                  1: rows(0, 27, 28, 18), 2: rows(0, 27, 40, 18),        # list rows
                  3: rows(0, 2, 30, 20),                                 # story map rows
                  4: [(5, 0, 0)], 8: [(1, 34, -3)], 9: [(1, 34, -3)],    # unlock, cursor
                  10: [(2, 0, 0)], 11: [(3, 0, 0)], 15: [(10, -18, -3)],  # row, selected, label
                  26: [(8, 3, 3)], 28: [(4, 0, 0)], 29: [(5, 0, 0)],     # lock, cells
                  30: [(4, 0, 0)], 31: [(6, 0, 0)], 32: [(7, 0, 0)],     # cell, plates
                  6: [(1, 3, -7)], 7: [(1, 3, 3)],                       # story cell cursor
                  20: [(1, -3, 2)], 21: [(1, -3, -4)]},                  # list arrows
          anims=dict([(0, [(20, 1)]), (2, [(21, 1)]),                    # (not frame 0, the
                      (4, [(4, 6)]), (5, [(5, 6)]), (9, [(7, 1)])] +    # screen); 9 confirmed
                     [(a, [(6, 4), (5, 2)]) for a in (6, 7, 8)])),       # 6..8 cursor, blinks
    43: S(3, 1, [(128, 160, 0x102030), (8, 8, T)], 'tl',
          frames={1: [(1, 0, 0)], 2: [(1, 0, 0)]}, anims={0: [(2, 6)]}),  # tile; overlay ends
    44: S(7, 1, [(128, 160, 0x301020)], 'tl'),                            # press-key background
    46: S(2, 2, [(80, 30, 0xFF8040)], anims={0: [(0, 12)]}),              # title
    47: S(2, 2, [(60, 8, 0x40C0FF)], (-30, 30), anims={0: [(0, 12)]}),
}
# fonts: glyph w, h, advance, line height; frame 0 = space (no anchor), 159 frames
FONTS = {28: (3, 6, 5, 9), 29: (3, 6, 5, 9), 30: (2, 4, 3, 6), 31: (3, 6, 5, 9)}


def rle(n, k, idx):
    """n pixels of colour index idx (of k) in encoding 0x64F0: (run - 1) << shift | idx."""
    shift = (k - 1).bit_length()
    maxrun = ((0xFF & ~((1 << shift) - 1)) >> shift) + 1
    out = b''
    while n > 0:
        r = min(n, maxrun)
        out += bytes([((r - 1) << shift) | idx])
        n -= r
    return out


def bsprite(mods, frames, bounds, anims, pals):
    """mods [(w, h)], frames [[(m, dx, dy)]], bounds [(x, y, w, h)], anims [[(f, ticks)]],
    pals 16 lists of ARGB (colour i = module i)."""
    anchors, firsts = [], {}
    for fr in frames:                                   # equal anchor lists are stored once
        if fr and tuple(fr) not in firsts:
            firsts[tuple(fr)] = len(anchors)
            anchors += fr
    b = struct.pack('<HI', 991, 0x01000400)             # pixel section, s16 anchor offsets
    b += struct.pack('<H', len(mods)) + b''.join(struct.pack('<BB', w, h) for w, h in mods)
    b += struct.pack('<H', len(anchors))
    b += b''.join(struct.pack('<BhhB', m, dx, dy, 0) for m, dx, dy in anchors)
    b += struct.pack('<H', len(frames))
    b += b''.join(struct.pack('<BBH', len(fr), 0, firsts.get(tuple(fr), 0)) for fr in frames)
    b += b''.join(struct.pack('<bbBB', *bd) for bd in bounds)
    b += struct.pack('<H', sum(map(len, anims)))
    b += b''.join(struct.pack('<BBbbB', f, t, 0, 0, 0) for an in anims for f, t in an)
    b += struct.pack('<H', len(anims))
    first = 0
    for an in anims:
        b += struct.pack('<BBH', len(an), 0, first)
        first += len(an)
    b += struct.pack('<HBB', 0x8888, len(pals), len(mods))
    b += b''.join(struct.pack('<I', c) for pal in pals for c in pal)
    b += struct.pack('<H', 0x64F0)
    for i, (w, h) in enumerate(mods):
        px = rle(w * h, len(mods), i)
        b += struct.pack('<H', len(px)) + px
    return b


def clamp_bounds(x, y, w, h):
    return (max(-128, min(127, x)), max(-128, min(127, y)), min(255, w), min(255, h))


def sprite_file(spec):
    mods = spec['mods']
    at = spec['at']
    w0, h0 = mods[0][0], mods[0][1]
    at = {'c': (-(w0 // 2), -(h0 // 2)), 'tl': (0, 0), 'bc': (-(w0 // 2), -h0)}.get(at, at)
    frames = [spec['frames'].get(f, [(0, at[0], at[1])]) for f in range(spec['nf'])]
    bounds = [clamp_bounds(fr[0][1], fr[0][2], mods[fr[0][0]][0], mods[fr[0][0]][1])
              for fr in frames]
    anims = [spec['anims'].get(a, [(a, 1)]) for a in range(spec['na'])]
    argb = [0 if c is T else 0xFF000000 | c for _, _, c in mods]
    return bsprite([(w, h) for w, h, _ in mods], frames, bounds, anims, [argb] * 16)


def font_file(gw, gh, adv, lh):
    frames = [[]] + [[(0, 0, 0)]] * 158                 # anchor 0 must exist (drawText)
    bounds = [(0, 0, adv - 1, lh)] + [(0, 0, adv, lh)] * 158
    return bsprite([(gw, gh)], frames, bounds, [[(0, 1)]], [[0xFF000000 | c] for c in PAL])


def all_sprites():
    out = []
    for i in range(48):
        out.append(font_file(*FONTS[i]) if i in FONTS else sprite_file(SPRITES[i]))
    return out


# ---------------------------------------------------------------- sounds (DATA.md §5)
SILENT_MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000460FF2F00')


# ---------------------------------------------------------------- game tables (DATA.md §8)
def rhythm_tables():
    """§8.1: mapData[0] (21 bytes per stage) and note tables noteTables[0..8] (type 5:
    u16 LE count, then count s32 LE = triples {time ms, direction 0..3, distance}).
    Stage s: 8 + 2s notes, 900 - 50s ms apart, from stage 1 every fifth held (a longer gap
    follows it); later stages are faster (3..7 px/tick), denser, with longer holds, a higher
    target, a bigger health loss and a slower power bar. A perfect run without power scores
    110 + 40 (N - 7) (10 per hit, 20 from the 4th in a row, 40 from the 8th); the target is
    at most 44% of it: two misses spread over the stage still win (one in stage 2)."""
    t0 = b''
    for s in range(9):
        r = bytearray(21)
        r[0] = 2 if s >= 5 else 0       # layout: B (target mid-screen, notes from 4 sides)
        r[10] = 6 + s                   # note speed b*128/240 px/tick: 3,3,4,4,5,5,6,6,7
        r[14], r[15] = 1 + s, 2 + s     # grade thresholds x100 (set, read by nothing)
        r[16] = [1, 2, 2, 3, 3, 4, 5, 6, 7][s]  # target 50*b points
        r[18] = 25 - 2 * s              # power gain per hit: full after 4 hits .. 12 hits
        r[19] = 5 - s // 3              # health gain per hit (health starts at 50)
        r[20] = 10 + s                  # health loss per miss
        t0 += bytes(r)
    notes = []
    for s in range(9):
        n, gap, hold = 8 + 2 * s, 900 - 50 * s, 6 + s // 2     # notes, ms apart, held ticks
        dirs = [0, 1, 2, 3] if s >= 5 else [0, 3, 1]           # layout A: none from below
        # triple 0: the clock starts at its time and note 1 spawns at once; note k >= 2 spawns
        # when the clock reaches the time of its own triple k
        t, tr = 1000, [1000, 0, 0]
        for k in range(1, n + 1):
            held = s >= 1 and k % 5 == 2 and k < n
            tr += [t, dirs[k % len(dirs)], 90 * hold if held else 0]
            t += gap + (hold * 90 if held else 0)                 # a held note: a longer gap
        notes.append(struct.pack('<H', len(tr)) + b''.join(struct.pack('<i', v) for v in tr))
    return {0: t0}, notes


def paddle_tables():
    """§8.2: mapData[1] (16 bytes per stage + bytes 144, 145) and animationData[0..8]
    (one block: 2 unused bytes, cols, rows, cols*rows tiles; row 0 is the UFO lane).
    Per stage: formation rows ('1' block type 2, '2' type 3, '7' type 8 that also fires at
    random, '.' none), damage per hit to a 100-hp block, descent step px, formation speed min
    px/frame and max b*128/240."""
    stages = [
        (['.111111.'], 100, 4, 1, 4),
        (['.222222.', '.111111.'], 100, 4, 1, 5),
        (['22222222', '11711711'], 100, 4, 1, 6),
        (['.222222.', '11711711', '.111111.'], 100, 4, 1, 6),
        (['22222222', '11711711', '11111111'], 100, 4, 1, 7),
        (['22722722', '11111111', '.111111.'], 50, 4, 1, 7),
        (['22722722', '17111171', '11111111'], 50, 4, 1, 8),
        (['27222272', '11711711', '11111111'], 50, 5, 1, 8),
        (['27222722', '11711711', '11117111'], 50, 5, 1, 9),
    ]
    t1, blocks = b'', []
    for rows, damage, descent, vmin, vmax in stages:
        r = bytearray(16)
        r[0], r[1], r[2] = 2, 8, 1              # paddle speed, max speed (4 px), acceleration
        r[3], r[4], r[5] = 20, 20, 3            # bonus and normal shot speed px, hop velocity
        r[10], r[12], r[13], r[15] = damage, descent, vmin, vmax
        t1 += bytes(r)
        tiles = [8] * 8 + [0 if c == '.' else int(c) for row in rows for c in row]
        block = bytes([0, 0, 8, 10] + tiles + [0] * (80 - len(tiles)))
        blocks.append(bytes([1]) + struct.pack('>H', len(block)) + block)
    t1 += bytes([0, 6])                         # 144 unused, 145 aim spread (degrees)
    return {1: t1}, blocks


# runner objects: (type, spacing byte, height byte); spacing b moves (10b + 1) * 128 / 240 px.
# Spacing rules: after a view turn (18 frames without control) 30; after a spring 25; after the
# mash spring 80 (about 80 frames of sub-game); low bars 16 high (duck), air pickups 28.
def R(t, gap=22, h=0):
    return (t, gap, h)


O, D, G, TURN, MIRROR = R(0), R(15, 22, 16), R(18), 30, 30
AIR = R(6, 10, 28)                                          # pickup to jump for, after an obstacle


RUNNER_STAGES = [   # record: speed, parallax, sub-game, tilt, drift, dead zone, push, limit, factor,
    # arm, accel; speed byte 8 = 4 px, 10 = 5 px, 12 = 6 px a frame; drift 0..3 = 0..5 tilt a frame
    ([8, 8, 10, 100, 0, 10, 4, 10, 20, 0, 4],
     [R(0, 25), O, D, R(5, 14), G]),
    ([8, 8, 10, 100, 1, 10, 4, 10, 20, 0, 4],
     [R(0, 25), R(7, 20, 35), R(0, 24), R(10, 20), R(15, 25, 16), O, AIR, G]),
    ([10, 10, 10, 100, 1, 10, 4, 10, 20, 0, 4],
     [R(13, 20), R(17, 8), R(0, 90), R(9), AIR, D, O, G]),
    ([10, 10, 10, 100, 1, 10, 4, 10, 20, 0, 4],
     [R(21, 20), R(0, TURN), D, O, R(20), R(0, TURN), G]),
    ([10, 10, 10, 100, 1, 10, 4, 10, 20, 0, 4],
     [R(31, 20), R(0, MIRROR), D, AIR, O, R(30), R(0, MIRROR), G]),
    ([10, 10, 10, 100, 2, 10, 4, 10, 20, 0, 4],
     [R(22, 20), R(0, TURN), D, R(23), R(15, TURN, 16), R(9), R(20), R(16, TURN), O, G]),
    ([10, 10, 10, 100, 2, 10, 4, 10, 20, 0, 4],               # mirrored in all four turns
     [R(31, 20), R(0, 40), R(0, 30), D, R(21), R(15, TURN, 16), O, R(22), R(0, TURN), D, R(23),
      R(15, TURN, 16), O, R(20), R(30, TURN), R(18, TURN)]),
    ([12, 12, 10, 100, 2, 10, 4, 10, 20, 0, 4],
     [R(0, 20), R(16, 18), O, R(13, 18), R(17, 8), R(0, 80), R(21), R(15, TURN, 16), R(31),
      R(0, MIRROR), R(7, 22, 35), R(20), R(30, TURN), R(9, TURN), G]),
    ([12, 12, 10, 100, 3, 10, 4, 10, 20, 0, 4],
     [R(0, 20), R(16, 18), O, R(22), R(15, TURN, 16), AIR, R(31), R(0, MIRROR), R(23),
      R(15, TURN, 16), R(7, 22, 35), R(13), R(17, 8), R(0, 80), R(20), R(30, TURN), R(9, TURN),
      D, G]),
]


def runner_tables():
    """§8.3: mapData[2] (11 bytes per stage) and animationData[9..17] (4 blocks: 4 header bytes,
    then per object: type / spacing / height / layer value, 0)."""
    t2, blocks = b'', []
    for rec, objs in RUNNER_STAGES:
        assert len(rec) == 11 and len(objs) <= 42 and objs[-1][0] == 18
        t2 += bytes(rec)
        cols = [[o[k] for o in objs] for k in range(3)] + [[0] * len(objs)]
        bl = [bytes(4) + bytes(c) for c in cols]
        blocks.append(bytes([len(bl)]) + b''.join(struct.pack('>H', len(x)) + x for x in bl))
    return {2: t2}, blocks


def stamp_tables():
    """§8.4: mapData[3]: target masks (bit t = station type t), byte 12 = mask count, then a
    32-byte record per stage at 13+32L. Stations: slots 0-2 on lane 0, 3-5 on lane 1, 6 on
    lane 2, keys 1 2 3 / 4 5 6 / 8 as on the keypad; types 4-6 wear down on empty presses.
    Lane width 114 px: divisor 57 gives 2 px a frame, 38 gives 3."""
    masks = [0x01, 0x02, 0x03, 0x08, 0x09, 0x0A, 0x04, 0x0C, 0x10, 0x15, 0x60, 0x2B]
    t3 = bytes(masks + [0] * (12 - len(masks)) + [len(masks)])
    stages = [  # divisor, spawn frames, spread %, goal, % bit 7, misses, types, masks used
        (57, 40, 10, 3, 0, 3, [0, 1], range(3)),
        (57, 40, 20, 4, 0, 3, [0, 1, -1, 3], range(6)),
        (57, 38, 20, 5, 0, 3, [0, 1, 2, 3], range(8)),
        (38, 38, 20, 6, 0, 3, [0, 1, 2, 3, 4], range(10)),
        (38, 36, 25, 7, 0, 3, [0, 1, 2, 3, 4, 5], list(range(10)) + [11]),
        (38, 36, 25, 8, 0, 2, [0, 1, 2, 3, 4, 5, 6], range(12)),
        (38, 34, 25, 9, 10, 2, [0, 1, 2, 3, 4, 5, 7], list(range(10)) + [11]),
        (38, 32, 25, 10, 20, 2, [0, 1, 2, 3, 4, 5, 7], list(range(10)) + [11]),
        (38, 30, 30, 12, 30, 2, [0, 1, 2, 3, 4, 5, 7], list(range(10)) + [11]),
    ]
    for div, spawn, spread, goal, bit7, misses, types, used in stages:
        types = [t & 0xFF for t in types] + [0xFF] * (7 - len(types))
        assert all(m & ~sum(1 << t for t in types if t < 8) == 0 for m in
                   [masks[i] for i in used] + [0x80] * (bit7 > 0))
        assert spawn * (100 - spread) // 100 > 4 and 1 <= misses <= 3   # anim 13; 3 icons
        t3 += bytes([div, spawn, spread, goal, bit7, misses] + types + [1, 2, 3, 4, 5, 6, 8] +
                    [1 if i in used else 0 for i in range(12)])
    return {3: t3}


def crane_tables():
    """§8.5: mapData[4]: backdrop values 0-3 (count at 4), flags 5-8 (count at 9), 8 bytes per
    stage at 10+8L: unused, full energy, min energy, misses, blocks, unused, sway, period."""
    t4 = bytes(10)                      # no backdrop values (read by nothing)
    for s in range(9):                  # crane deg/frame, energy 3/1, misses, blocks, 0, sway, period
        t4 += bytes([min(6, 3 + s // 2), 3, 1, 3, 5 + 2 * s, 0, 28 + 2 * s, 14 - s // 2])
    for r in (t4[10 + 8 * s:18 + 8 * s] for s in range(9)):  # hook 64 +- sway stays on screen
        assert 0 < r[2] <= r[1] and 1 <= r[3] <= 3 and r[4] > 0 and r[7] and r[6] <= 64 - 15
    return {4: t4}


def cell_tables():
    """§8.6: animationData[18..26] (4 blocks; blocks 1..3: 4 header bytes, then per cell:
    position (= cell), key type 1..9, 127 = inactive) and mapData[5], read by runCellGame: 17 bytes
    per stage: hits to win, seconds, longest and shortest spawn delay (ticks), most cells up at
    once, then 3 rows {ticks up, ticks down, 1 = the cell attacks, cumulative percent}."""
    keys = [1, 2, 3, 4, 5, 6, 8]
    blocks, t5 = [], b''
    for s in range(9):
        active = min(7, 3 + s // 2)
        bl = [bytes(4), bytes(4) + bytes(range(7)), bytes(4) + bytes(keys),
              bytes(4) + bytes([1 if c < active else 127 for c in range(7)])]
        blocks.append(bytes([len(bl)]) + b''.join(struct.pack('>H', len(x)) + x for x in bl))
        up, down = 30 - 2 * s, 12 - s // 2
        t5 += bytes([10 + s, 50 - s, 24 - 2 * s, 12 - s, 1 + s // 3,
                     up, down, 0, 40,
                     up - 4, down, 1 if s >= 3 else 0, 60,
                     up + 4, down, 0, 100])
    return {5: t5}, blocks


# Story cast: per column, the names (indices into the column's name row, NAME_ROWS) its
# scripts show; actor 0 is the hero in every chapter.
CAST = [['Mika', 'Boss Ro', 'Dee'], ['Mika', 'Rook', 'Tam'], ['Mika', 'Olga', 'Pip'],
        ['Mika', 'Vex', 'Lou'], ['Mika', 'Zed', 'Ana'], ['Mika', 'Boss Ro', 'Zed']]
# Game records per column and row: game ids 0 stamp, 1 runner, 2 rhythm, 3 crane, 4 cells,
# 7 paddle; the last row of a chapter chains two games (three in the last chapter).
CHAINS = [[[2], [7], [2, 7]], [[0], [1], [0, 1]], [[3], [4], [3, 4]],
          [[2], [0], [2, 0]], [[1], [3], [1, 3]], [[7], [4], [7, 4, 2]]]


def story_scripts():
    """§8.7: storyScripts[col]: section0 FF row0 FF row1 FF row2 FF column-end. Records:
    DD actor kind name (kind 7 slides actor 0 in fast, 5 actor 6 and 2 actor 9 slowly,
    0 shows a name, 1 hops, 6 slides out; name FF = none, column-end only), EE game and
    its 1-based stage for the choices easy/normal/hard; the column end has no EE."""
    def dd(a, k, n):
        return [0xDD, a, k, n]

    out = []
    for c in range(6):
        rows = [dd(0, 7, 0) + dd(5, 0, 1),                   # hero slides in, a host waits
                dd(6, 5, 2) + dd(0, 7, 0) + dd(0, 1, 0),     # a guest slides in, the hero hops
                dd(0, 7, 0) + dd(9, 2, 1)]                   # hero and host slide in
        sec = [0xFF]
        for r in range(3):
            easy = min(7, 1 + c + r // 2)                    # stages rise with chapter and row
            sec += rows[r] + [b for g in CHAINS[c][r] for b in (0xEE, g, easy, easy + 1,
                                                               easy + 2)] + [0xFF]
        sec += dd(0, 0, 0) + dd(5, 0, 1) + dd(0, 1, 0xFF) + dd(5, 6, 1) + dd(0, 0, 0)
        out.append(bytes(sec))
        parts = out[-1].split(b'\xff', 4)                   # the raw scan of findScriptOffset
        assert len(parts) == 5 and all(b'\xee' in p for p in parts[1:4])
        assert b'\xee' not in parts[4]                       # a column end starts no game
    return out


def cosine_table():
    """§6: mapData[6]: 92 big-endian shorts round(4096 cos d)."""
    return b''.join(struct.pack('>h', round(4096 * math.cos(math.radians(d)))) for d in range(92))


# ---------------------------------------------------------------- texts (DATA.md §2)
TEXTS_MENU = {
    6: 'Story', 7: 'Free play', 9: 'Link', 10: 'Options', 11: 'Help', 12: 'About', 13: 'Exit',
    14: 'Choose', 15: 'Reset data', 16: 'Reset', 17: 'Erase all saved data?', 18: 'Data erased',
    21: 'Resume', 23: 'Sound on', 24: 'Sound off', 28: 'Restart', 29: 'Main menu', 30: 'Yes',
    31: 'No', 32: 'Quit to the main menu?', 34: 'Restart this round?', 35: 'Exit the game?',
    36: 'Enable sound?', 40: 'Stage', 42: 'Press 5', 43: 'Link',
    45: 'You win', 46: 'You lose', 47: 'Well done', 48: 'Great', 49: 'Perfect',
    50: 'Try again', 51: 'Too bad', 52: 'So close', 56: 'Run complete', 57: 'Last chance',
    61: 'Score', 67: 'Placeholder data', 68: 'Version X.X.X', 69: 'Open the link page?',
    70: 'Open', 71: 'Skip', 98: 'Ready', 115: 'Lives', 149: 'More on the link page.',
    152: 'Press 5', 153: 'New best', 154: 'Best', 155: 'Time bonus', 156: 'Total',
    157: 'Streak', 158: 'Run total',
}
TEXTS_PADDLE = {77: 'Blocks', 87: 'Move with 4 and 6.|Shoot with 5.', 301: 'Blocks',
                133: 'Special', 134: 'Hit', 135: 'Bonus shots', 136: 'Beam', 137: 'Push back'}
TEXTS_RHYTHM = {78: 'Rhythm', 88: 'Press the key of a note|as it meets the ring:|'
                'red 2, blue 8, green 4,|yellow 6, white 5.|Hold long notes.|Full power: press 0.',
                302: 'Rhythm', 111: 'Good', 112: 'Great', 113: 'Super', 114: 'Miss',
                116: 'Power', 151: 'Full power'}
TEXTS_STAMP = {79: 'Stamping', 89: 'Stamp each item at the|stations shown on top|as it comes out: keys'
                                   '|1 2 3 top, 4 5 6 middle,|8 bottom (dots = key).',
               303: 'Stamping', 159: 'Delivered'}
TEXTS_RUNNER = {80: 'Runner', 90: 'Balance the stack with|4 and 6. Jump with 2,|duck with 8, mash 5.',
                304: 'Runner', 147: 'Turned', 148: 'Mash'}
TEXTS_CRANE = {81: 'Crane', 91: 'Drop the blocks with 5|and stack them.|Centred drops score more.',
               305: 'Crane'}
TEXTS_CELL = {82: 'Cells', 92: 'Press the key of a cell|when it pops up.', 306: 'Cells',
              53: 'Get ready'}
NAME_ROWS = [range(162, 186), range(186, 211), range(211, 232), range(232, 257),
             [i for i in range(257, 282) if i != 265], range(282, 301)]
TEXTS_STORY = dict([(37, 'Easy'), (38, 'Normal'), (39, 'Hard'), (161, 'Chapter')] +
                   list(zip(range(311, 317), ['First shift', 'Night market', 'High rise',
                                              'Off the map', 'Long road', 'Final show'])) +
                   [(NAME_ROWS[c][n], name) for c, cast in enumerate(CAST)
                    for n, name in enumerate(cast)])
TEXT_GROUPS = [TEXTS_MENU, TEXTS_PADDLE, TEXTS_RHYTHM, TEXTS_STAMP, TEXTS_RUNNER, TEXTS_CRANE,
               TEXTS_CELL, TEXTS_STORY]


def texts_file():
    texts = {}
    for group in TEXT_GROUPS:
        assert not set(group) & set(texts), set(group) & set(texts)
        texts.update(group)
    assert all(0 <= i < 318 for i in texts) and 'X.X.X' in texts[67] + texts[68]
    out = b''
    for i in range(318):
        s = texts.get(i, '').encode('ascii')           # ASCII = modified UTF-8
        out += struct.pack('>H', len(s)) + s
    return out


# ---------------------------------------------------------------- /CONFIG (DATA.md §1)
# Packs (w1 bits): 0 boot, 1 front end, level code c -> loadPackFor(c).
LEVEL_PACK = {0: 9, 1: 7, 2: 2, 3: 5, 4: 3, 5: 6}
BOOT = dict(s=[28, 32, 46, 47])
FRONT = dict(s=[26, 28, 29, 30, 31, 32, 33, 36, 38, 39, 40, 42, 43, 44], m=[0, 1, 2],
             c=range(6))
SHARED = dict(s=[28, 29, 30, 32, 33, 35, 37, 43, 45], m=[1, 2, 3, 4, 5], t=[6])
GAMES = {   # per level code; 'b' (blocks) and 'n' (note tables) are per stage
    0: dict(s=[5, 6, 7, 8, 34], m=[6, 7, 8, 13, 14], t=[1], b=range(0, 9)),         # state 5
    1: dict(s=[0, 1, 2, 3, 4, 26], m=[13], t=[0], n=range(0, 9)),                   # state 6
    2: dict(s=list(range(12, 22)) + [26], m=[0, 9, 10, 12], t=[3]),                 # state 7
    3: dict(s=[9, 10, 11, 31, 36], m=[14, 16], t=[2], b=range(9, 18)),              # state 8
    4: dict(s=[22, 23], m=[11, 12], t=[4]),                                         # state 9
    5: dict(s=[24, 25, 26, 27, 36], m=[7, 8, 12, 13, 14], t=[5], b=range(18, 27)),  # state 10
}
# kind -> (type, file prefix, slot count)
KINDS = dict(s=(0, 's%02d', 48), m=(2, 'm%02d', 17), t=(3, 't%d', 7), b=(4, 'b%02d', 27),
             n=(5, 'n%d', 9), c=(6, 'c%d', 6))


def masks():
    """(kind, slot) -> [pack mask, stage mask]."""
    m = {(k, i): [0, ALL_STAGES] for k in KINDS for i in range(KINDS[k][2])}
    for pack, group in [(0, BOOT), (1, FRONT)]:
        for k, ids in group.items():
            for i in ids:
                m[k, i][0] |= 1 << pack
    for code, game in GAMES.items():
        for k, ids in list(SHARED.items()) + list(game.items()):
            for i in ids:
                m[k, i][0] |= 1 << LEVEL_PACK[code]
        for k in 'bn':                  # per-stage: block base+stage, note table = stage
            for stage, i in enumerate(game.get(k, [])):
                m[k, i][1] = 1 << stage
    return m


def build():
    sprites = all_sprites()
    tables, blocks, notes = {6: cosine_table()}, [None] * 27, None
    t, notes = rhythm_tables()
    tables.update(t)
    t, blocks[0:9] = paddle_tables()
    tables.update(t)
    t, blocks[9:18] = runner_tables()
    tables.update(t)
    tables.update(stamp_tables())
    tables.update(crane_tables())
    t, blocks[18:27] = cell_tables()
    tables.update(t)
    data = dict(s=sprites, m=[SILENT_MIDI] * 17, t=[tables[i] for i in range(7)], b=blocks,
                n=notes, c=story_scripts())
    files, entries, mk = [], [], masks()
    for k, (typ, fmt, count) in KINDS.items():     # one file per entry, all offsets 0
        assert len(data[k]) == count
        for i in range(count):
            pack, stages = mk[k, i]
            entries.append((typ, pack, len(files) | stages << 16, 0))
            files.append((fmt % i, data[k][i]))
    cfg = struct.pack('>b', len(files))
    cfg += b''.join(struct.pack('>H', len(n)) + n.encode('ascii') for n, _ in files)
    cfg += b''.join(struct.pack('>i', len(d)) for _, d in files)
    cfg += struct.pack('>h', len(entries)) + b''.join(struct.pack('>4i', *e) for e in entries)
    files += [('CONFIG', cfg), ('TEXTS', texts_file())]
    return files


# ---------------------------------------------------------------- self-check
def parse_config(cfg, sizes_by_name):
    """Reads /CONFIG like loadConfig; returns entries with their slot and byte size like
    processLoadQueue/loadChunk."""
    p = 0
    nf = struct.unpack_from('>b', cfg, p)[0]
    p += 1
    names = []
    for _ in range(nf):
        n = struct.unpack_from('>H', cfg, p)[0]
        names.append(cfg[p + 2:p + 2 + n].decode())
        p += 2 + n
    fsize = struct.unpack_from('>%di' % nf, cfg, p)
    p += 4 * nf
    count = struct.unpack_from('>h', cfg, p)[0]
    words = [struct.unpack_from('>4i', cfg, p + 2 + 16 * e) for e in range(count)]
    assert p + 2 + 16 * count == len(cfg)
    slots, out = {}, []
    for e, (w0, w1, w2, w3) in enumerate(words):
        typ = w0 & 0xFF
        assert w0 == typ and typ in (0, 2, 3, 4, 5, 6), (e, w0)   # no type 1, no loaded bit
        f = w2 & 0xFFFF
        assert fsize[f] == sizes_by_name[names[f]] and w3 == 0
        nxt = words[e + 1] if e + 1 < count else None
        size = fsize[f] - w3 if nxt is None or nxt[3] == 0 else nxt[3] - w3
        assert e == 0 or f != words[e - 1][2] & 0xFFFF      # never two entries in one file
        out.append(dict(type=typ, slot=slots.get(typ, 0), pack=w1, stages=w2 >> 16,
                        name=names[f], size=size))
        slots[typ] = slots.get(typ, 0) + 1
    assert slots == {0: 48, 2: 17, 3: 7, 4: 27, 5: 9, 6: 6}, slots
    return out


def simulate(entries, loaded, pack, stage):
    """One load of processLoadQueue: free pass, then the number of chunks it needs."""
    def wanted(e):
        return e['pack'] >> pack & 1 and (stage is None or e['stages'] >> stage & 1)
    kept = {i for i in loaded if wanted(entries[i])}
    need = [i for i, e in enumerate(entries) if wanted(e) and i not in kept]
    return kept | set(need), len(need)


def parse_sprite(b):
    """Counts of a BSprite file written by bsprite() (long anchors, frame bounds)."""
    p = 6
    nm = struct.unpack_from('<H', b, p)[0]
    mods = [struct.unpack_from('<BB', b, p + 2 + 2 * i) for i in range(nm)]
    p += 2 + 2 * nm
    na = struct.unpack_from('<H', b, p)[0]
    anchors = [struct.unpack_from('<BhhB', b, p + 2 + 6 * i) for i in range(na)]
    p += 2 + 6 * na
    nf = struct.unpack_from('<H', b, p)[0]
    frames = [struct.unpack_from('<BBH', b, p + 2 + 4 * i) for i in range(nf)]
    p += 2 + 4 * nf
    bounds = [struct.unpack_from('<bbBB', b, p + 4 * i) for i in range(nf)]
    p += 4 * nf
    ne = struct.unpack_from('<H', b, p)[0]
    entries = [struct.unpack_from('<BBbbB', b, p + 2 + 5 * i) for i in range(ne)]
    p += 2 + 5 * ne
    nn = struct.unpack_from('<H', b, p)[0]
    anims = [struct.unpack_from('<BBH', b, p + 2 + 4 * i) for i in range(nn)]
    npal = b[p + 2 + 4 * nn + 2]
    for c, _, first in frames:
        assert first + c <= na and all(anchors[first + j][0] < nm for j in range(c))
    assert all(e[0] < nf for e in entries) and all(a[2] + a[0] <= ne for a in anims)
    seq = [[entries[a[2] + j][0] for j in range(a[0])] for a in anims]
    return dict(mods=mods, anchors=anchors, frames=frames, bounds=bounds, anims=seq, pals=npal)


def check(files):
    data = dict(files)
    entries = parse_config(data['CONFIG'], {n: len(d) for n, d in files})
    # sprites: counts and the special needs of DATA.md §3.1
    sp = {e['slot']: parse_sprite(data[e['name']]) for e in entries if e['type'] == 0}
    for i, spec in SPRITES.items():
        assert len(sp[i]['frames']) >= spec['nf'] and len(sp[i]['anims']) >= spec['na'], i
    for i in FONTS:
        assert len(sp[i]['frames']) >= 159 and sp[i]['anchors'] and sp[i]['pals'] >= 5, i
    for i, f, n in [(42, 1, 6), (42, 2, 6), (42, 3, 6), (26, 2, 3), (26, 3, 4), (35, 5, 6)]:
        assert sp[i]['frames'][f][0] >= n, (i, f)
    assert 52 in sp[24]['anims'][37]
    assert all(18 in sp[24]['anims'][43 + 3 * c] for c in range(7))
    assert sp[22]['bounds'][sp[22]['anims'][18][0]][2] >= 26
    c, _, first = sp[11]['frames'][1]
    assert max(a[1] + sp[11]['mods'][a[0]][0] for a in sp[11]['anchors'][first:first + c]) >= 769
    # game tables: sizes the code indexes (DATA.md §8); blocks and note tables parse exactly
    by = {(e['type'], e['slot']): data[e['name']] for e in entries}
    for slot, n in {0: 189, 1: 146, 2: 99, 3: 301, 4: 82, 6: 184}.items():
        assert len(by[3, slot]) >= n, ('table', slot)
    for slot in range(27):
        b, p = by[4, slot], 1
        for _ in range(b[0]):
            p += 2 + struct.unpack_from('>H', b, p)[0]
        assert p == len(b) and b[0] >= (1 if slot < 9 else 4), ('blocks', slot)
    for slot in range(9):
        n = struct.unpack_from('<H', by[5, slot])[0]
        assert len(by[5, slot]) == 2 + 4 * n and n % 3 == 0 and n >= 6, ('notes', slot)
    assert all(by[6, col].count(0xFF) >= 4 for col in range(6))
    # texts: exactly 318 readUTF strings
    t, p = data['TEXTS'], 0
    for _ in range(318):
        p += 2 + struct.unpack_from('>H', t, p)[0]
    assert p == len(t)
    # loads: boot, menu after the title, each level from the menus and back (pause menu)
    loaded, n = simulate(entries, set(), 0, None)
    assert n <= MAX_CHUNKS, ('boot', n)
    front, n = simulate(entries, loaded, 1, None)
    assert n <= MAX_CHUNKS, ('menu', n)
    worst = n
    for code, pack in LEVEL_PACK.items():
        for stage in range(9):
            level, n = simulate(entries, front, pack, stage)
            assert n <= MAX_CHUNKS, ('level', code, stage, n)
            _, m = simulate(entries, level, 1, None)
            assert m <= MAX_CHUNKS, ('back to menu', code, stage, m)
            worst = max(worst, n, m)
    return worst


def main():
    files = build()
    worst = check(files)
    os.makedirs(OUT, exist_ok=True)
    for name, d in files:
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(d)
    print('%d files, largest load %d chunks' % (len(files), worst))


if __name__ == '__main__':
    main()
