"""Big-endian writers for the game's binary formats (engine.ByteStream reads them), and plain
placeholder art: solid PNG shapes with an optional word, and short WAV tones."""
import struct
import zlib


class W:
    """Collects bytes in the order ByteStream reads them (big-endian; str = i32 length + UTF-8)."""

    def __init__(self):
        self.b = bytearray()

    def i8(self, v):
        self.b += struct.pack('>b', v)
        return self

    def u8(self, v):
        self.b += struct.pack('>B', v)
        return self

    def i16(self, v):
        self.b += struct.pack('>h', v)
        return self

    def u16(self, v):
        self.b += struct.pack('>H', v)
        return self

    def i32(self, v):
        self.b += struct.pack('>i', v)
        return self

    def str(self, s):
        data = s.encode('utf-8')
        self.i32(len(data))
        self.b += data
        return self

    def raw(self, data):
        self.b += data
        return self

    def put(self, kind, v):
        """Writes v as kind: i8 u8 i16 u16 i32 str."""
        getattr(self, kind)(v)
        return self

    def bytes(self):
        return bytes(self.b)


# 5x7 glyphs for the words and numbers drawn into placeholders.
FONT = {
    'A': ['01110', '10001', '10001', '11111', '10001', '10001', '10001'],
    'B': ['11110', '10001', '10001', '11110', '10001', '10001', '11110'],
    'C': ['01111', '10000', '10000', '10000', '10000', '10000', '01111'],
    'D': ['11110', '10001', '10001', '10001', '10001', '10001', '11110'],
    'E': ['11111', '10000', '10000', '11110', '10000', '10000', '11111'],
    'F': ['11111', '10000', '10000', '11110', '10000', '10000', '10000'],
    'G': ['01111', '10000', '10000', '10111', '10001', '10001', '01111'],
    'H': ['10001', '10001', '10001', '11111', '10001', '10001', '10001'],
    'I': ['11111', '00100', '00100', '00100', '00100', '00100', '11111'],
    'J': ['00111', '00010', '00010', '00010', '00010', '10010', '01100'],
    'K': ['10001', '10010', '10100', '11000', '10100', '10010', '10001'],
    'L': ['10000', '10000', '10000', '10000', '10000', '10000', '11111'],
    'M': ['10001', '11011', '10101', '10101', '10001', '10001', '10001'],
    'N': ['10001', '11001', '10101', '10011', '10001', '10001', '10001'],
    'O': ['01110', '10001', '10001', '10001', '10001', '10001', '01110'],
    'P': ['11110', '10001', '10001', '11110', '10000', '10000', '10000'],
    'Q': ['01110', '10001', '10001', '10001', '10101', '10010', '01101'],
    'R': ['11110', '10001', '10001', '11110', '10100', '10010', '10001'],
    'S': ['01111', '10000', '10000', '01110', '00001', '00001', '11110'],
    'T': ['11111', '00100', '00100', '00100', '00100', '00100', '00100'],
    'U': ['10001', '10001', '10001', '10001', '10001', '10001', '01110'],
    'V': ['10001', '10001', '10001', '10001', '10001', '01010', '00100'],
    'W': ['10001', '10001', '10001', '10101', '10101', '10101', '01010'],
    'X': ['10001', '10001', '01010', '00100', '01010', '10001', '10001'],
    'Y': ['10001', '10001', '01010', '00100', '00100', '00100', '00100'],
    'Z': ['11111', '00001', '00010', '00100', '01000', '10000', '11111'],
    '0': ['01110', '10011', '10101', '10101', '10101', '11001', '01110'],
    '1': ['00100', '01100', '00100', '00100', '00100', '00100', '01110'],
    '2': ['01110', '10001', '00001', '00010', '00100', '01000', '11111'],
    '3': ['11110', '00001', '00001', '01110', '00001', '00001', '11110'],
    '4': ['00010', '00110', '01010', '10010', '11111', '00010', '00010'],
    '5': ['11111', '10000', '11110', '00001', '00001', '10001', '01110'],
    '6': ['00110', '01000', '10000', '11110', '10001', '10001', '01110'],
    '7': ['11111', '00001', '00010', '00100', '01000', '01000', '01000'],
    '8': ['01110', '10001', '10001', '01110', '10001', '10001', '01110'],
    '9': ['01110', '10001', '10001', '01111', '00001', '00010', '01100'],
    '+': ['00000', '00100', '00100', '11111', '00100', '00100', '00000'],
    '-': ['00000', '00000', '00000', '11111', '00000', '00000', '00000'],
    ':': ['00000', '01100', '01100', '00000', '01100', '01100', '00000'],
    '/': ['00001', '00010', '00010', '00100', '01000', '01000', '10000'],
    '*': ['00000', '10101', '01110', '11111', '01110', '10101', '00000'],
    '#': ['01010', '11111', '01010', '01010', '01010', '11111', '01010'],
    '.': ['00000', '00000', '00000', '00000', '00000', '01100', '01100'],
    ' ': ['00000'] * 7,
}


def png(w, h, pixels):
    """pixels: function (x, y) -> (r, g, b, a). Writes an 8-bit RGBA PNG."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(pixels(x, y))

    def chunk(kind, data):
        c = kind + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def _text_mask(word, scale):
    """Set of (x, y) pixels of word in the 5x7 font, and its size."""
    pts = set()
    for i, ch in enumerate(word.upper()):
        g = FONT.get(ch, FONT[' '])
        for gy, row in enumerate(g):
            for gx, bit in enumerate(row):
                if bit == '1':
                    for sy in range(scale):
                        for sx in range(scale):
                            pts.add(((i * 6 + gx) * scale + sx, gy * scale + sy))
    return pts, (len(word) * 6 - 1) * scale, 7 * scale


def shape(w, h, color, word=None, border=None, text=(255, 255, 255), scale=2, ellipse=False, alpha=255, top=False):
    """One solid shape (rectangle or ellipse) with an optional border and a centred word (at the
    top edge when top is set, leaving the middle to what the code writes there)."""
    pts, tw, th = _text_mask(word, scale) if word else (set(), 0, 0)
    while word and tw > w - 2 and scale > 1:
        scale -= 1
        pts, tw, th = _text_mask(word, scale)
    ox, oy = (w - tw) // 2, 10 if top else (h - th) // 2
    fill = tuple(color) + (alpha,)
    edge = tuple(border) + (255,) if border else fill
    ink = tuple(text) + (255,)

    def px(x, y):
        if ellipse:
            dx, dy = (x + 0.5 - w / 2) / (w / 2), (y + 0.5 - h / 2) / (h / 2)
            if dx * dx + dy * dy > 1:
                return (0, 0, 0, 0)
        if (x - ox, y - oy) in pts:
            return ink
        if border and (x < 2 or y < 2 or x >= w - 2 or y >= h - 2):
            return edge
        return fill

    return png(w, h, px)


def glyph(ch, color=(255, 255, 255), scale=2):
    """A single character on a transparent ground (number sprite)."""
    pts, tw, th = _text_mask(ch, scale)
    return png(tw + scale, th, lambda x, y: tuple(color) + (255,) if (x, y) in pts else (0, 0, 0, 0))


def wav(freq, ms, rate=8000, volume=60):
    """A plain 8-bit mono tone (square wave)."""
    n = rate * ms // 1000
    period = max(2, rate // freq)
    data = bytes(128 + (volume if (i % period) < period // 2 else -volume) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body
