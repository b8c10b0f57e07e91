#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources from the text sources here.

Run from anywhere:  python3 data/build.py      (stdlib only; see data/README.md)

  db.txt      -> db                 UI graph (banks, items, chains, bindings), masks, tables
  strings.txt -> en, de             the 219 locale strings (same English texts in both)
  art.txt     -> fnt, outfits, images, logo.png, logo.png2, logo.png3
  audio.txt   -> audio              six short WAV samples
  tracks.txt  -> track-0..11, freestyle-track-0..5, tutorial-track-0..5
  check.txt   -> $check             string-fit records for the *787# self test
  (here)      -> AppTHQMXTV.jad     descriptor
"""
import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
LOCALES = ['en', 'de']

JAD = """MIDlet-Name: AppTHQMXTV
MIDlet-Vendor: AppTHQMXTV project
MIDlet-Version: 1.0.0
MIDlet-1: AppTHQMXTV, , AppTHQMXTV
MicroEdition-Profile: MIDP-2.0
MicroEdition-Configuration: CLDC-1.1
Multi-Language-Options: en,de
GameLinkEnabled: TRUE
GameUrl-en: http://localhost:8080/game
GameUrl-de: http://localhost:8080/game
GameLinkName-en: Game link
GameLinkName-de: Game link
VF-Live-URL: http://localhost:8080/live
"""

EVENTS = {'UP': -1, 'DOWN': -6, 'LEFT': -2, 'RIGHT': -5, 'FIRE': -8, 'TIMEOUT': 63,
          'ANYKEY': 64, 'LOADED': 65, 'RACEOVER': 66, 'BOOTDONE': 69, 'SLIDER': 70}
ACTIONS = {'EXIT': -1, 'PICK': -2, 'STAY': -3, 'BACK': -4}


def lines(name):
    """Yields the non-empty lines of a source file without comments."""
    with open(os.path.join(HERE, name)) as f:
        for line in f:
            line = line.split('#')[0].strip()
            if line:
                yield line


def ids(spec):
    """'3,7..9' -> [3, 7, 8, 9]"""
    out = []
    for part in spec.split(','):
        a, _, b = part.partition('..')
        out += range(int(a), int(b or a) + 1)
    return out


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def u16(v):
    return struct.pack('>H', v)


def s16(v):
    return struct.pack('>h', v)


# ---------------------------------------------------------------------------------- /db
def build_db():
    banks = [[0, 0xFF00, 0] for _ in range(98)]
    kinds = [2] * 63
    chains, bindings, tables = [], [], {}

    def cond(tokens):
        c = f = 0
        while tokens:
            word, val = tokens.pop(0), tokens.pop(0)
            if word == 'if':
                c = 128 + int(val[1:]) if val.startswith('!') else int(val)
            elif word == 'do':
                f = int(val)
        return c, f

    def action(word):
        if word.startswith('@'):
            return word
        return ACTIONS[word] if word in ACTIONS else int(word)

    for line in lines('db.txt'):
        word, rest = line.split(None, 1)
        if word == 'bank':
            numbers, *attrs = rest.split()
            for n in ids(numbers):
                row = banks[n]
                for a in attrs:
                    key, _, val = a.partition('=')
                    if key in ('frame', 'exit', 'entry', 'once'):
                        shift = {'frame': 0, 'exit': 8, 'entry': 16, 'once': 24}[key]
                        row[0] = row[0] & ~(255 << shift) | int(val) << shift
                    elif key == 'repaint':
                        row[1] |= 1
                    elif key == 'task':
                        row[1] = row[1] & ~0xFF00 | int(val) << 8
                    elif key == 'timeout':
                        row[1] = row[1] & 0xFFFF | int(val) << 16
                    elif key == 'prompt':
                        row[2] = 1 | int(val or 0) << 16
                    elif key == 'list':
                        row[2] = 2
                    else:
                        raise ValueError(line)
        elif word == 'kind':
            k, *items = rest.split()
            for i in items:
                kinds[int(i)] = int(k)
        elif word == 'chain':
            name, recs = rest.split(':', 1)
            chain = []
            for rec in recs.split('|'):
                left, right = rec.split('->')
                chain.append(cond(left.split()) + (action(right.strip()),))
            assert chain[-1][0] == 0, 'chain %s must end with an unconditional record' % name
            chains.append((name.strip(), chain))
        elif word == 'on':
            bank, recs = rest.split(':', 1)
            for rec in recs.split(';'):
                left, right = rec.split('->')
                tokens = left.split()
                event = EVENTS[tokens[0]] if tokens[0] in EVENTS else int(tokens[0])
                bindings.append((int(bank), event) + cond(tokens[1:]) + (action(right.strip()),))
        else:
            tables.setdefault(word, [])
            for part in line.split(';'):
                tables[word].append([int(v) for v in part.split()[1:]])

    chain_no = dict((name, 98 + i) for i, (name, _) in enumerate(chains))

    def resolve(a):
        if isinstance(a, str):
            return chain_no[a[1:]]
        assert -4 <= a <= 97 and a != 0, a
        return a

    heads, records = [], []
    for name, chain in chains:
        heads.append([len(records)])
        for c, f, a in chain:
            a = resolve(a)
            assert a > 0, 'chain %s: a chain cannot run %d' % (name, a)
            records.append([c | f << 8 | a << 16])
    seen = set()
    rows4 = []
    for bank, event, c, f, a in bindings:
        assert (bank, event) not in seen, 'duplicate binding %d %d' % (bank, event)
        seen.add((bank, event))
        rows4.append([bank | (event & 0xFFFF) << 16, c | f << 8 | (resolve(a) & 0xFFFF) << 16])

    mask = tables['masks'][0][0]
    layers = [
        ([4, 4, 4], banks),
        ([1], [[k] for k in kinds]),
        ([2], heads),
        ([4], records),
        ([4, 4], rows4),
        ([1], [[mask]] * 219),
        ([1], [[mask]] * 107),
        ([1], [[mask]] * 6),
        ([1, 1], tables['track']),
        ([1, 2], tables['freestyle']),
        ([4] * 14, tables['vehicle']),
    ]
    assert len(tables['track']) == 12 and len(tables['freestyle']) == 6
    assert len(tables['vehicle']) == 4
    out = bytearray([0, 0, 0, len(layers)])
    for widths, rows in layers:
        out += bytes([len(widths)] + widths) + u16(len(rows))
        for row in rows:
            for w, v in zip(widths, row):
                out += (v & (1 << 8 * w) - 1).to_bytes(w, 'big')
    write('db', bytes(out))


# ------------------------------------------------------------------------------ locales
def build_strings():
    texts = {}
    for line in lines('strings.txt'):
        key, text = line.split(' ', 1)
        first = ids(key)
        for n, i in enumerate(first):
            texts[i] = text.replace('%d', str(n + 1)) if '..' in key else text
    assert sorted(texts) == list(range(219)), 'need every id 0..218'
    out = bytearray(3) + u16(219)
    for i in range(219):
        raw = texts[i].encode('ascii')
        assert all(32 <= b <= 126 for b in raw), i
        out += u16(i) + u16(len(raw) + 2) + u16(len(raw)) + raw
    for locale in LOCALES:
        write(locale, bytes(out))


# ---------------------------------------------------------------------------------- art
def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def build_art():
    colours, names, groups, fonts = [], {}, [None] * 107, []
    for line in lines('art.txt'):
        word, *f = line.split()
        if word == 'colour':
            names[f[1]] = int(f[0])
            colours.append([int(v) for v in f[2:5]])
        elif word == 'group':
            opts = dict(o.split('=') for o in f[5:])
            box = [int(v) for v in opts.get('box', '0x0').split('x')]
            for g in ids(f[0]):
                groups[g] = (int(f[1]), int(f[2]), names[f[3]], int(f[4]), box, int(opts.get('style', 0)))
        elif word == 'font':
            n, group, pitch, space, descent, gap = [int(v) for v in f]
            fonts.append([1, pitch, space, 0, descent, gap, 0, group, 0, group, 0, 0])
        elif word == 'logo':
            write(f[0], png(int(f[1]), int(f[2]), colours[names[f[3]]]))
    assert None not in groups and len(fonts) == 3

    # /fnt: one glyph map (chars 33..255 -> frame 0), then the three font descriptors
    fnt = bytearray([0, 0, 0, 1]) + u16(223) + bytes(223) + bytes([3])
    for d in fonts:
        fnt += u16(len(d)) + bytes(d)
    write('fnt', bytes(fnt))

    # /outfits: image slots (own key each), 107 sprite headers, one palette
    slots, heads = [], bytearray()
    for w, h, colour, anchor, box, style in groups:
        heads += bytes([0, 0, anchor, 1, 0, 0, box[0], box[1], style])
        if style:
            heads += bytes([0]) + u16(0)
        else:
            heads += bytes([1, 0, 0, 0, 0]) + u16(1) + u16(len(slots))
            slots.append((w, h, colour))
    out = bytearray(3) + u16(len(slots))
    for i in range(len(slots)):
        out += bytes([0]) + u16(i)
    out += u16(len(groups)) + heads + u16(1) + u16(len(colours))
    for rgb in colours:
        out += bytes(rgb)
    write('outfits', bytes(out))

    # /images: 5 header bytes, then per slot: width, height, one palette index per pixel
    images = bytearray(5)
    for w, h, colour in slots:
        assert w * h + h <= 65535
        images += u16(w) + u16(h) + bytes([colour]) * (w * h)
    write('images', bytes(images))


# -------------------------------------------------------------------------------- audio
def wav(hz, ms):
    n = 8000 * ms // 1000
    data = bytes(128 + int(10 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + data)


def build_audio():
    sounds = [[int(v) for v in line.split()[1:]] for line in lines('audio.txt')]
    out = bytearray([0, 0, 0, len(sounds)])
    for slot, (index, priority, hz, ms) in enumerate(sounds):
        assert slot == index
        sample = wav(hz, ms)
        # present, looped, group, priority, own index, restartable, parent -1, length, sample
        out += bytes([1, 0, 1, priority, index, 0, 255]) + struct.pack('>i', len(sample)) + sample
    write('audio', bytes(out))


# ------------------------------------------------------------------------------- tracks
def build_tracks():
    t = dict((line.split()[0], line.split()[1:]) for line in lines('tracks.txt'))
    z, spacing, base = int(t['columns'][0]), int(t['spacing'][0]), int(t['base'][0])
    profile = [int(v) for v in t['profile']]
    laps, extra = [int(v) for v in t['periods']]
    start_x, start_h = [int(v) for v in t['start']]
    zones = [[int(v) for v in zone.split('@')] for zone in t['zones']]
    assert len(profile) * spacing == z * 16, 'the terrain must repeat every lap'

    def track(n):
        scale = (3 + n % 3) / 4.0
        xs = [k * spacing for k in range(laps * len(profile) + extra)]
        ys = [base - int(round(profile[k % len(profile)] * scale)) for k in range(len(xs))]

        def ground(x):
            k = min(x // spacing, len(xs) - 2)
            return int(round(ys[k] + (ys[k + 1] - ys[k]) * (x - xs[k]) / float(spacing)))

        lap_x = start_x + z * 16
        assert lap_x < (z + 10) * 16 and xs[-1] > (z + 10) * 16 + 200
        markers = ([(0, start_x, ground(start_x) - start_h)] + [(k, x, ground(x)) for k, x in zones]
                   + [(1, lap_x, ground(lap_x))])
        assert 2 <= len(markers) <= 10 and [m[1] for m in markers] == sorted(m[1] for m in markers)
        road = [ground(16 * i + 8) for i in range(z)]
        out = bytearray(struct.pack('>bhbb', len(xs), z, len(markers), 0))
        for x, y in zip(xs, ys):
            out += s16(x) + s16(y)
        out += s16(road[0]) + b''.join(struct.pack('>b', road[j - 1] - road[j]) for j in range(1, z))
        out += bytes((z + 1) // 2)
        for kind, x, y in markers:
            out += struct.pack('>bhh', kind, x, y)
        return bytes(out)

    for prefix, count in (('track-', 12), ('freestyle-track-', 6), ('tutorial-track-', 6)):
        for n in range(count):
            write(prefix + str(n), track(n))


# ------------------------------------------------------------------------------- $check
def build_check():
    out = bytearray()
    for line in lines('check.txt'):
        spec, w, h, font, wrap, single = line.split()
        for i in ids(spec):
            out += struct.pack('>hHHBBB', i, int(w), int(h), int(font), int(wrap), int(single))
    write('$check', bytes(out + s16(-1)))


if __name__ == '__main__':
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    build_db()
    build_strings()
    build_art()
    build_audio()
    build_tracks()
    build_check()
    with open(os.path.join(OUT, 'AppTHQMXTV.jad'), 'w') as f:
        f.write(JAD)
