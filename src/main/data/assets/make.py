#!/usr/bin/env python3
"""Builds the game's asset files in src/main/resources from the readable sources beside this
script: /levels (levels.txt), /outfits and /images (images.txt), /audio (sounds.txt), /$check,
and the placeholder PNG files. Run from anywhere: python3 src/main/data/assets/make.py
The byte layouts are the loaders' (GameMidlet.loadLevels/loadLevel, loadOutfitData,
loadNextImage, loadSounds, buildCheckReport); the README describes them."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', '..', 'resources'))


def lines(name):
    """The lines of a source file that are neither blank nor comments ("# " in the first column;
    map rows may start with the wall sign #)."""
    with open(os.path.join(HERE, name)) as f:
        for line in f:
            line = line.rstrip()
            if line and not line.startswith('# ') and line != '#':
                yield line


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(w, h, rgb=None):
    """A plain PNG of w x h: one colour (RRGGBB string), or fully transparent when rgb is None."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    pixel = bytes.fromhex(rgb) + b'\xff' if rgb else b'\0\0\0\0'
    raw = (b'\0' + pixel * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def ids(spec):
    a, _, b = spec.partition('-')
    return range(int(a), int(b or a) + 1)


# /levels: sections of a 2-byte length and the data, ended by a length of 0 (loadResourceSection).
CELL = {'.': (0, 0), '#': (21, 0), 'P': (0, 1), 'G': (0, 15), 'C': (0, 16), 'A': (0, 17),
        'B': (0, 18), 'D': (0, 19), 'M': (0, 36), 'e': (0, 32), 'E': (0, 31),
        '>': (0, 6), 'v': (0, 8), '<': (0, 10), '^': (0, 12), '*': (0, 25), '$': (0, 42)}
# markers 35-39 under the digits 5-9
CELL.update((str(d), (0, 30 + d)) for d in range(5, 10))


def make_levels():
    chapters = []          # missions per chapter
    missions = []          # [requirement, levels]
    levels = []            # [type, rows]
    for line in lines('levels.txt'):
        word = line.split()
        if word[0] == 'chapter':
            chapters.append(0)
        elif word[0] == 'mission':
            req = 0
            if word[1] != '-':
                for m in word[2:]:
                    req |= 1 << int(m)
                if word[1] == 'all':
                    req |= 0x10000000
            chapters[-1] += 1
            missions.append([req, 0, len(levels)])
        elif word[0] == 'level':
            missions[-1][1] += 1
            levels.append([int(word[1]), []])
        else:
            levels[-1][1].append(line.strip())
    head = bytes([len(chapters), len(missions), len(levels)])
    head += bytes(t for t, _ in levels)
    head += bytes(chapters)
    head += bytes(m[1] for m in missions)
    head += bytes(m[2] for m in missions)
    head += b''.join(struct.pack('>i', m[0]) for m in missions)
    sections = [head]
    for _, rows in levels:
        w, h = len(rows[0]), len(rows)
        assert all(len(r) == w for r in rows) and w * h <= 2916
        cells = [CELL[c] for r in rows for c in r]
        sections.append(bytes([w, h]) + bytes(t for t, _ in cells) + bytes(k for _, k in cells))
    write('levels', b''.join(struct.pack('>H', len(s)) + s for s in sections) + b'\0\0')


# /outfits and /images. Each image record (animation) holds one image, its own outfit, which is
# a group of its own with one PNG chunk in /images. Outfits 3, 7-9 and 306-308 are the ones
# loadNextImage replaces or drops; 3 is record 3's (/title.png), 306 record 15's (/word.png).
ANCHOR = {'C': 3, 'B': 33, 'T': 20}
OUTFITS = 309


def make_images():
    records = {}
    for line in lines('images.txt'):
        spec, size, anchor, colour = line.split()[:4]
        w, h = (int(v) for v in size.split('x'))
        anchor, _, offset = anchor.partition('@')
        dx, dy = (int(v) for v in (offset or '0,0').split(','))
        for i in ids(spec):
            records[i] = (w, h, ANCHOR[anchor], None if colour == '-' else colour, dx, dy)
    assert sorted(records) == list(range(len(records)))
    free = [o for o in range(OUTFITS) if o not in (3, 7, 8, 9, 306, 307, 308)]
    outfit_of = {3: 3, 15: 306}
    for i in sorted(records):
        if i not in outfit_of:
            outfit_of[i] = free.pop(0)
    owner = dict((o, i) for i, o in outfit_of.items())
    # Outfits no record uses form runs of one group each, sharing one 1x1 chunk.
    groups, chunks = [], []
    for o in range(OUTFITS):
        if o in owner and o not in (3, 306):
            w, h, _, colour = records[owner[o]][:4]
            chunks.append(png(w, h, colour))
        elif o == 0 or (o - 1) in owner:
            chunks.append(png(1, 1))
        groups.append(len(chunks) - 1)
    out = b'\0\0\0' + struct.pack('>H', OUTFITS)
    out += b''.join(b'\0' + struct.pack('>H', g) for g in groups)
    out += struct.pack('>H', len(records)) + b'\0'
    for i in sorted(records):
        w, h, anchor, _, dx, dy = records[i]
        # header: 2 free bytes, anchor, frame speed, x and y offset, width, height; no frame
        # table; one image index
        out += struct.pack('>BBBBbbBBB', 0, 0, anchor, 1, dx, dy, w, h, 0) + struct.pack('>HH', 1, outfit_of[i])
    out += struct.pack('>H', 0)
    write('outfits', out)
    write('images', b'\0' * 5 + b''.join(struct.pack('>H', len(c)) + c for c in chunks))
    return records


# /audio: 3 header bytes, the entry count, then per entry an exists flag, loop, priority,
# channel, volume, repeat, alias (-1: own data, a 4-byte length and the data).
def silent_wav(samples=400, rate=8000):
    data = b'\x80' * samples
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def make_audio():
    entries = [[int(v) for v in line.split()[:6]] for line in lines('sounds.txt')]
    out = b'\0\0\0' + bytes([len(entries)])
    wav = silent_wav()
    for sid, channel, priority, volume, loop, repeat in entries:
        out += bytes([1, loop, priority, channel, volume, repeat])
        if sid == 0:
            out += b'\xff' + struct.pack('>i', len(wav)) + wav
        else:
            out += b'\0'
    write('audio', out)


# /$check: records of a string id, a page count and per page align, width and a font byte
# (plus one byte when align is not 0), ended by string id -1. It checks the chapter names and
# the mission label of the level menu.
def make_check():
    out = b''
    for sid in (357, 358, 359, 360):
        out += struct.pack('>hb', sid, 1) + bytes([0, 200, 1])
    write('$check', out + struct.pack('>h', -1))


def make_pngs(records):
    # The splash screens are drawn centred on the 240x320 screen (drawSplash); /title.png is
    # record 3's image, /word.png record 15's, the story heading drawn centred in the 174 pixel
    # wide text column (updateStory).
    write('cmcc.png', png(240, 320, '000000'))
    write('splash1.png', png(240, 320, '102040'))
    write('splash2.png', png(240, 320, '204010'))
    write('splash3.png', png(240, 320, '401020'))
    for name, i in (('title.png', 3), ('word.png', 15)):
        w, h, _, colour = records[i][:4]
        write(name, png(w, h, colour))


if __name__ == '__main__':
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    make_levels()
    records = make_images()
    make_audio()
    make_check()
    make_pngs(records)
