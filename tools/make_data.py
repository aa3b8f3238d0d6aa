#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (they land at the jar's root).

Each file is big-endian DataOutputStream output; strings are Java's modified UTF-8 (writeUTF).
Run from the project root:  python3 tools/make_data.py
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def ints(values):
    return b"".join(struct.pack(">i", v) for v in values)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# /newsin.dat: sin(i degrees) * 1024 for i = 0..90
write("newsin.dat", ints([91] + [round(math.sin(math.radians(i)) * 1024) for i in range(91)]))

# /newtan.dat: tan(i degrees) * 1024 for i = 0..45
write("newtan.dat", ints([46] + [round(math.tan(math.radians(i)) * 1024) for i in range(46)]))

# /newsqrt.dat: sqrt(i) * 2^20 for i = 0..1000
write("newsqrt.dat", ints([1001]) + b"".join(struct.pack(">q", round(math.sqrt(i) * 1048576)) for i in range(1001)))

# /dfl.dat and /dst.dat: scale, rows, columns (one per 5 degrees), then the cells: all 0, so
# every enemy within rows * 5 px fires and every bullet lives its full lifetime.
for name in ("dfl.dat", "dst.dat"):
    write(name, struct.pack(">qii", 1048576, 40, 37) + bytes(40 * 37))

# /lvldat.dat: one level. Cell types: 0 floor, 28 wall, 29 water, 30 bush, 1 and 2 laser turrets,
# 12/13/14/21 crates (health, weapon power, wider aim, artillery charge), 31 red bomb.
COLS, ROWS = 48, 84                  # reaches well past the title demo's cell (39, 75)
START = 3                           # the start on the diagonal: file cell (3, 3)
level = [[0] * COLS for _ in range(ROWS)]
for r in range(ROWS):
    for c in range(COLS):
        if r in (0, ROWS - 1) or c in (0, COLS - 1):
            level[r][c] = 28
things = {                          # (column, row): type
    (10, 3): 1, (17, 3): 2, (24, 3): 1,            # turrets, in the start's row
    (3, 8): 12, (3, 10): 13, (3, 12): 14, (3, 14): 21,  # crates, in the start's column
    (3, 17): 31,                                   # bomb
    (8, 8): 29, (9, 8): 29, (8, 9): 29, (9, 9): 29,  # water
    (8, 12): 30,                                   # bush
}
for (c, r), t in things.items():
    level[r][c] = t
cells = bytes(t for row in level for t in row)
write("lvldat.dat", ints([0, len(cells), COLS]) + cells + bytes([START, START]))

# /allstr.dat: the texts, by id. Empty ids are read nowhere.
S = {
    1: "LEVEL CLEARED", 10: ".", 12: "s", 13: ",", 14: " ", 15: "%", 16: "*", 17: "-",
    19: "LOADING", 20: "--", 21: "PRESS 5 OR FIRE", 22: "//", 23: "TANK GAME", 24: "WELCOME TO",
    25: "ERASE THE SAVED GAME?", 26: "PAUSED", 27: "SAVING", 30: "GET READY", 31: "QUIT THE GAME?",
    33: "h", 34: "m", 35: "s", 36: "/", 37: "BOMBS LEFT", 38: "RED", 39: "BLACK", 40: "BLUE",
    41: "SHIELDS DOWN", 42: "ROLL OUT", 43: "SAVED GAME", 44: "DESTROYED", 45: "NEW GAME",
    46: " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 47: "NETWORK ERROR", 48: "PLAY",
    49: "REGISTER NAME", 50: "RETRIEVE NAME BY ID", 51: "EXIT", 52: "HIGH SCORES",
    53: "0123456789", 54: "BEST TIMES", 55: "COMPLETED", 56: "YOU:",
    57: "$REGISTER$A$NAME$FIRST$TO$SEE$THE$HIGH$SCORES.", 58: "UNKNOWN ID", 59: "ID",
}
N = 60


def wrapped(text):
    """A wrapped text: words after '$', a line break where the text has a new line."""
    return "$" + "$//$".join("$".join(line.split()) for line in text.strip().split("\n"))


PAGES = [
    """GOAL:
Destroy every enemy turret on the level.
Enemies fire at you when you are near. Each hit costs ammo; with no ammo left the game is over.""",
    """KEYS:
Arrows or 2, 4, 6, 8 drive; 1, 3, 7, 9 drive diagonally.
5 or fire locks on the target ahead, or the ground ahead, and keeps firing; press again to stop.
Art: an artillery blast, once you have a charge.
Map: the map, to save or quit.
Crates: shoot them open, then drive over them.""",
]
HELP = """LEVEL CLEARED.
Your time is kept as your best time, and the next game is harder.
Press 5 or fire to return to the menu."""

blob = "".join("^" + S.get(i, "") for i in range(N))
data = ints([N]) + utf(blob) + bytes([len(PAGES)]) + b"".join(utf(wrapped(p)) for p in PAGES) + utf(wrapped(HELP))
write("allstr.dat", data)
