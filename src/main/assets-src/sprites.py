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
        # replace ids (rows of the replace table) of the parts an equipment's look switches
        self.replace = []

    def rect(self, kind, x, y, w, h, key=0):
        self.rects.append((kind, x, y, w, h, key))
        return len(self.rects) - 1

    def part(self, block):
        if block not in self.parts:
            self.parts.append(block)
        return self.parts.index(block)

    def frame(self, placed, boxes=(), time=2):
        """placed: [(block or None, dx, dy[, replace id])]; None is an anchor that draws nothing
        (image 0); a replace id makes the part one that the replace table's row of that id draws
        instead once an equipment switches it (EquipSwitcher). boxes: rect indices. Returns the
        frame record for state()."""
        group = [(self.part(p[0] if p[0] else (0, 0)),) + tuple(p[1:]) for p in placed]
        for p in group:
            if len(p) > 3 and p[3] not in self.replace:
                self.replace.append(p[3])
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
            for p in group:
                part, dx, dy = p[:3]
                w.i32(part << 1 | (len(p) > 3)).i32(((dy + 1024) << 11) | (dx + 1024))
                if len(p) > 3:
                    w.u16(p[3])
        w.u16(len(self.replace))
        for r in self.replace:
            w.u16(r)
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


def replace_table(rows):
    """The replace table (Sprite.loadReplaceTable, BlockTable): per row the block type that
    tb_changeequip names and its frames, each a list of (block, dx, dy) drawn in place of the part
    (offsets add up part after part); frame 0 is the part's own look."""
    w = W().i16(len(rows))
    for block_type, frames in rows:
        w.u16(block_type).u8(len(frames))
        for parts in frames:
            w.u8(len(parts))
            for (image_id, block), dx, dy in parts:
                w.i16(image_id).i8(block).i8(dx).i8(dy)
            w.i8(0).i8(0)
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
