"""Images (imglst.dat, <id>.imgpk, <id>.bkinfo) and sprites (the spr.spr index) as
app.table.ImageCache and app.table.Sprite read them."""
from binwriter import W


class Images:
    """Image packs: id -> name and a list of blocks, one PNG bitmap per block."""

    def __init__(self):
        self.packs = {}

    def add(self, image_id, name, png):
        """Appends a block to image image_id; returns (image_id, block index)."""
        pack = self.packs.setdefault(image_id, [name, []])
        pack[1].append(png)
        return (image_id, len(pack[1]) - 1)

    def imglst(self):
        w = W().i32(len(self.packs))
        for image_id in sorted(self.packs):
            w.i32(image_id).str(self.packs[image_id][0])
        return w.bytes()

    def imgpk(self, image_id):
        # format 0 (no shared palette), then per bitmap kind 0: i32 length + a whole PNG
        blocks = self.packs[image_id][1]
        w = W().u16(0).u16(len(blocks))
        for data in blocks:
            w.u16(0).i32(len(data)).raw(data)
        return w.bytes()

    def bkinfo(self, image_id):
        # one block per bitmap, untransformed
        blocks = self.packs[image_id][1]
        w = W().u16(len(blocks))
        for i in range(len(blocks)):
            w.u8(i).i8(0)
        return w.bytes()


# rect types read by the collision helpers: 1 attack, 2 body, 4 hit
ATTACK, BODY, HIT = 1, 2, 4


class Sprite:
    """Frame data of one sprite. A frame is a list of placed parts (image block at dx, dy) and a
    list of rects; states hold frames. ui=True writes the UI sheet layout (rects carry a key,
    box indices are 16-bit)."""

    def __init__(self, ui=False):
        self.ui = ui
        self.rects = []
        self.parts = []
        self.groups = []
        self.states = []

    def rect(self, kind, x, y, w, h, key=0):
        self.rects.append((kind, x, y, w, h, key))
        return len(self.rects) - 1

    def part(self, block):
        if block not in self.parts:
            self.parts.append(block)
        return self.parts.index(block)

    def frame(self, placed, boxes=(), time=2):
        """placed: [(block or None, dx, dy)]; None is an anchor that draws nothing (image 0).
        boxes: rect indices. Returns the frame record for state()."""
        group = [(self.part(b if b else (0, 0)), dx, dy) for b, dx, dy in placed]
        self.groups.append(group)
        return (len(self.groups) - 1, time, list(boxes))

    def state(self, state_id, frames):
        self.states.append((state_id, frames))

    def image_ids(self):
        return sorted({b[0] for b in self.parts if b[0] != 0})

    def body(self):
        w = W().i8(1)
        w.u16(len(self.rects))
        for kind, x, y, rw, rh, key in self.rects:
            x, y, rw, rh = x + 1024, y + 1024, rw + 1024, rh + 1024
            w.u16((kind << 13) | ((x & 0x7ff) << 1) | ((y >> 10) & 1))
            w.i32(((((y & 0x3ff) << 22) | ((rw & 0x7ff) << 11) | (rh & 0x7ff)) + 2 ** 31) % 2 ** 32 - 2 ** 31)
            if self.ui:
                w.i8(key)
        w.u16(len(self.parts))
        for image_id, block in self.parts:
            w.u16(image_id).u8(block)
        w.u16(len(self.groups))
        for group in self.groups:
            w.u8(len(group))
            for part, dx, dy in group:
                w.i32(part << 1).i32(((dy + 1024) << 11) | (dx + 1024))
        w.u16(0)  # no replaceable parts
        w.u16(len(self.states))
        for state_id, frames in self.states:
            w.u8(state_id).u8(len(frames))
            for group, time, boxes in frames:
                # flags: 1 box list follows, 2 a frame time (x50 ms) follows
                w.u16(group).u8(3).i8(time).u8(len(boxes))
                for b in boxes:
                    if self.ui:
                        w.i16(b)
                    else:
                        w.i8(b)
        return w.bytes()

    def res(self):
        ids = self.image_ids()
        w = W().u16(len(ids))
        for i in ids:
            w.i16(i)
        return w.bytes()


def spr_index(sprites, ui, replace):
    """The Res/spr.spr pack: per sprite i32 id, i8 type 0, two length-prefixed sections (frames,
    resource list); the UI sheet as type 2; the replace table as type 3."""
    w = W()
    for sprite_id in sorted(sprites):
        s = sprites[sprite_id]
        body, res = s.body(), s.res()
        w.i32(sprite_id).i8(0).i32(len(body)).raw(body).i32(len(res)).raw(res)
    body, res = ui.body(), ui.res()
    w.i32(0).i8(2).i32(len(body)).raw(body).i32(len(res)).raw(res)
    w.i32(0).i8(3).i32(len(replace)).raw(replace)
    return w.bytes()
