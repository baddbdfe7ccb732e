#!/usr/bin/env python3
"""Builds the string tables and the database files of the game from their readable sources.

    python3 src/main/data/text/make.py        (from the project root)

writes src/main/resources/swcw<lang> for each strings/<lang>.txt, and db, dbgame, dbmeta from
states.txt (tables 0-3, the state machine) and marks.txt (table 8). Formats: README.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'resources')
LANGS = ['en', 'de', 'es', 'fr', 'it']
STRING_COUNT = 385          # strings[] and table 5
STATE_COUNT = 83            # table 0: states 0-82
IMAGE_COUNT = 133           # table 6: the animations countImagesToLoad walks
PAGE_COUNT = 20             # table 7: the sound pages countActivePages walks
LOAD_BITS = 1               # tables 5-7: bit 0 of startDemo's load mask 2051: load everything

# checkCondition ids ("!" before a name negates it: id + 128)
COND = {
    'link-ok': 1, 'buy-marked': 2, 'text-ready': 3, 'mid-mission': 4, 'level-finished': 5,
    'option-changed': 6, 'mission-locked': 7, 'settings-changed': 8, 'final-cleared': 9,
    'new-unlocks': 10, 'frozen': 11, 'demo-limit': 12, 'objective': 13, 'paused': 14,
    'many-languages': 15, 'won-unseen': 16, 'more-slides': 17, 'demo': 18, 'go-on': 19,
    'choose-language': 20, 'combo': 21, 'has-progress': 22, 'no-queued': 23, 'sound-on': 24,
    'has-slides': 25,
}
# runAction ids
ACTION = {
    'open-url': 1, 'fresh-game': 2, 'keep-language': 3, 'demo-note': 4, 'clear-best': 5,
    'keep-value': 6, 'mark-buy': 7, 'timer-bar': 8, 'leave-to-menu': 9, 'reset-progress': 10,
    'clear-hover': 11, 'back-link': 12, 'pause-menu': 13, 'story-start': 14,
    'close-objective': 15, 'next-slide': 16,
    'sound-toggle': 17, 'vibration-toggle': 18, 'complete-level': 19, 'reset-result': 20,
    'clear-badges': 21, 'select-current': 22, 'ask-save': 23, 'help-message': 24,
    'step-language': 25, 'unlock-summary': 26, 'start-load': 27, 'intro-slides': 28,
    'resume': 29, 'finish-menu': 30, 'option-list': 31, 'leave-refresh': 32,
    'player-action': 33, 'force-action': 34, 'drop-splash': 35, 'start-worker': 36,
    'credits-start': 37, 'quit': 38, 'reset-transition': 39, 'outro-slides': 40, 'vibrate': 42,
    'pick-mission': 43, 'result-menu': 44, 'reset-all': 45, 'quit-menu': 46,
    'store-value': 47, 'restore-value': 48, 'level-menu': 49, 'sound-on': 50, 'sound-off': 51,
    'clear-effects': 53, 'close-pages': 54, 'leave-show-best': 55, 'start-level': 56,
    'no-direct': 57, 'save': 58, 'load': 59, 'menu60': 60, 'menu61': 61,
    'request-reload': 62, 'restart-level': 63, 'menu-music': 64, 'text-top': 65,
    'reset-queue': 66, 'next-page': 67, 'stop-sounds': 68, 'ambient': 69, 'leave-delay': 70,
    'leave-level': 71, 'restart-mission': 72,
}
# keys that are not labels: -game action for the keypad, events, the built-in labels
KEYS = {'FIRE': -8, 'UP': -1, 'DOWN': -6, 'LEFT': -2, 'RIGHT': -5, 'LOADED': 74,
        'ANYKEY': 67, 'EV69': 69, 'EV73': 73, 'SELECT_BUILTIN': 63}
PLACES = {'left': 0, 'right': 1, 'fire': 5, 'item': 6, 'none': -1}
RESULTS = {'none': 0, 'stay': -3, 'replay': -2, 'quit': -1, 'back': -4}
# menus whose item count the code fixes (getCurrentLimit)
FIXED_ITEMS = {1: 5, 60: 3}


def fail(where, msg):
    sys.exit('%s: %s' % (where, msg))


def lines(name, comments=True):
    """Yields (where, text) for the non-blank, non-comment lines of a source file; with
    comments, a '#' also ends the line (the strings files use '#' in texts)."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for n, raw in enumerate(f, 1):
            text = raw.rstrip('\n')
            if text.startswith('#') or not text.strip():
                continue
            if comments:
                text = text.split('#', 1)[0].rstrip()
                if not text.strip():
                    continue
            yield '%s:%d' % (name, n), text


# --- states.txt ---------------------------------------------------------------------------

def parse_states():
    labels, states, scripts, order = {}, {}, {}, []
    current = None
    for where, text in lines('states.txt'):
        words = text.split()
        if not text[0].isspace():
            if words[0] == 'label':
                labels[words[1]] = int(words[2])
            elif words[0] == 'state':
                sid = int(words[1])
                opts = dict(w.split('=') for w in words[2:])
                current = states.setdefault(sid, {'opts': opts, 'rows': [], 'where': where})
            elif words[0] == 'script':
                current = scripts[words[1]] = {'rows': [], 'where': where}
                order.append(words[1])
            else:
                fail(where, 'unknown line')
        else:
            current['rows'].append((where, words))
    return labels, states, scripts, order


def parse_entry(where, words, labels, scripts, in_script):
    """The packed entry of 'if C do A -> R': bits 0-7 condition, 8-15 action, 16-31 result."""
    cond = action = result = 0
    i = 0
    while i < len(words):
        w = words[i]
        if w == 'if':
            name = words[i + 1]
            neg = name.startswith('!')
            if name.lstrip('!') not in COND:
                fail(where, 'unknown condition ' + name)
            cond = COND[name.lstrip('!')] + (128 if neg else 0)
            i += 2
        elif w == 'do':
            if words[i + 1] not in ACTION:
                fail(where, 'unknown action ' + words[i + 1])
            action = ACTION[words[i + 1]]
            i += 2
        elif w == '->':
            r = words[i + 1]
            if r in RESULTS:
                result = RESULTS[r]
            elif r in scripts:
                result = 83 + list(scripts).index(r)
            elif r.lstrip('-').isdigit():
                result = int(r)
                if not 0 < result < STATE_COUNT:
                    fail(where, 'no such state %d' % result)
            else:
                fail(where, 'unknown result ' + r)
            if in_script and result < 0:
                fail(where, 'a script cannot return ' + r)
            i += 2
        else:
            fail(where, 'unexpected ' + w)
    return (result << 16) | (action << 8) | cond


def build_tables():
    labels, states, scripts, order = parse_states()
    for sid, st in states.items():
        want = FIXED_ITEMS.get(sid)
        have = sum(1 for _, w in st['rows'] if w[1] == 'item')
        if want is not None and want != have:
            fail(st['where'], 'state %d needs %d items, has %d' % (sid, want, have))
    # table 0 (a row per state) and table 1 (a row per key)
    t0 = [[0, 0, 0, 0, 0] for _ in range(STATE_COUNT)]
    t1 = []
    for sid in sorted(states):
        st = states[sid]
        opts = st['opts']
        cfg = 0
        if 'box' in opts:
            source = 0
            if 'text' in opts:
                source = int(opts['text']) - 110
                if not 0 < source < 256:
                    fail(st['where'], 'text must be a string from 111 to 365')
            cfg = 1 | int(opts['box']) << 8 | source << 16
        t0[sid] = [len(t1), int(opts.get('redraw', 1)), cfg, len(st['rows']), int(opts.get('time', 0))]
        for where, words in st['rows']:
            key = words[0]
            if key in labels:
                key = labels[key]
            elif key in KEYS:
                key = KEYS[key]
            elif key.lstrip('-').isdigit():
                key = int(key)
            else:
                fail(where, 'unknown key ' + key)
            if words[1] not in PLACES:
                fail(where, 'unknown place ' + words[1])
            t1.append([key, parse_entry(where, words[2:], labels, scripts, False), PLACES[words[1]]])
    # table 2 (a row per script: its first entry) and table 3 (the entries)
    t2, t3 = [], []
    for name in order:
        rows = scripts[name]['rows']
        # runScriptFrom has no bound: the last entry must always hold
        if any(w == 'if' for w in rows[-1][1]):
            fail(rows[-1][0], 'the last entry of a script needs no condition')
        t2.append([len(t3)])
        for where, words in rows:
            t3.append([parse_entry(where, words, labels, scripts, True)])
    return labels, [
        ([2, 1, 4, 1, 4], t0),      # 0: states
        ([2, 4, 1], t1),            # 1: keys
        ([2], t2),                  # 2: scripts
        ([4], t3),                  # 3: script entries
        ([1], []),                  # 4: not read
        ([1], [[LOAD_BITS]] * STRING_COUNT),   # 5: the strings a load mask selects
        ([1], [[LOAD_BITS]] * IMAGE_COUNT),    # 6: the animations a load mask selects
        ([1], [[LOAD_BITS]] * PAGE_COUNT),     # 7: the sound pages a load mask selects
    ], [
        ([2, 2], marks()),          # 8: star marks per mission (/dbgame)
    ]


def marks():
    rows = []
    for where, text in lines('marks.txt'):
        mission, low, high = map(int, text.split())
        if mission != len(rows):
            fail(where, 'missions must run from 0 in order')
        rows.append([low, high])
    return rows


def pack_table(sizes, rows):
    """Column-wise: column k holds every row's value, each sizes[k] bytes, big-endian."""
    out = bytearray()
    for k, size in enumerate(sizes):
        for row in rows:
            out += (row[k] & ((1 << 8 * size) - 1)).to_bytes(size, 'big')
    return bytes(out)


def write_db(base, extra):
    meta = bytearray(b'\0\0\0') + bytes([len(base), len(extra)])
    for sizes, rows in base + extra:
        meta += bytes([len(sizes)]) + bytes(sizes) + struct.pack('>H', len(rows))
    write('dbmeta', meta)
    for name, tables in (('db', base), ('dbgame', extra)):
        data = bytearray(b'\0\0\0\0')
        for sizes, rows in tables:
            chunk = pack_table(sizes, rows)
            data += struct.pack('>H', len(chunk)) + chunk
        write(name, data)


# --- strings/<lang>.txt --------------------------------------------------------------------

def java_utf(s):
    """DataInput.readUTF's modified UTF-8 (of UTF-16 units, NUL as 2 bytes), with its length."""
    b = s.encode('utf-16-be')
    out = bytearray()
    for unit in struct.unpack('>%dH' % (len(b) // 2), b):
        if 0 < unit < 0x80:
            out.append(unit)
        elif unit < 0x800:
            out += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            out += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return struct.pack('>H', len(out)) + bytes(out)


def read_strings(lang, labels):
    """'ID<tab>TEXT'; ID may be @LABEL (string 44+label) or A-B (# in TEXT counts from 1)."""
    table = {}
    for where, text in lines(os.path.join('strings', lang + '.txt'), comments=False):
        ident, _, value = text.partition('\t')
        value = value.strip()
        if ident.startswith('@'):
            if ident[1:] not in labels:
                fail(where, 'unknown label ' + ident)
            ids = [44 + labels[ident[1:]]]
        elif '-' in ident:
            a, b = map(int, ident.split('-'))
            ids = range(a, b + 1)
        else:
            ids = [int(ident)]
        for n, i in enumerate(ids, 1):
            if not 0 <= i < STRING_COUNT or i in table:
                fail(where, 'bad or repeated id %d' % i)
            table[i] = value.replace('#', str(n))
    return table


def write_strings(labels):
    ids = None
    for lang in LANGS:
        table = read_strings(lang, labels)
        if ids is not None and set(table) != ids:
            fail(lang, 'ids differ from en: %s' % sorted(set(table) ^ ids))
        ids = set(table)
        data = bytearray(b'\0\0\0') + struct.pack('>H', len(table))
        for i in sorted(table):
            utf = java_utf(table[i])
            data += struct.pack('>HH', i, len(utf)) + utf
        write('swcw' + lang, data)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-10s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    labels, base, extra = build_tables()
    write_db(base, extra)
    write_strings(labels)
