"""The UI sheet (type-2 entry of spr.spr). State id = UI id (DangleScreen.spriteTable). Frame f of a
state lays out one page: its parts are anchor points the code reads by index (an anchor draws
nothing) plus placeholder art; its rects, keyed, become touch regions or layout boxes."""
from binwriter import shape
from sprites import Sprite

SCREEN_W, SCREEN_H = 800, 480
UI_PANEL, UI_BUTTON, UI_MISC = 10, 11, 12

PANEL = (30, 40, 80)
PANEL_EDGE = (200, 200, 255)
# button colours: the control's states and kinds tell apart
GREEN, BLUE, TEAL, GREY, RED, YELLOW = (40, 150, 60), (40, 90, 170), (30, 140, 140), (110, 110, 110), (180, 40, 40), (200, 170, 0)
WORDS = ['OK', 'BACK', 'NEXT', 'PREV', 'BUY', 'SELL', 'USE', 'MORE', 'TAB1', 'TAB2', 'TAB3', 'TAB4', 'TAB5', 'TAB6', 'TAB7', 'TAB8']
KEY_COLOURS = [GREEN, RED, BLUE, BLUE, TEAL, TEAL, TEAL, GREY]

# Generic screens: ui id -> (frames, anchor parts, keyed boxes, word). Frame count, part count and
# keys cover every index the code reads for that id.
GENERIC = {
    4: (2, 2, 1, 'TIP'),
    7: (1, 4, 1, 'MESSAGE'),
    20: (1, 11, 2, 'LIST'),
    33: (3, 3, 2, 'CONFIRM'),
    35: (1, 4, 2, 'ROLE'),
    39: (1, 4, 2, 'ARENA'),
    43: (6, 16, 7, 'NOTICE'),
    46: (2, 2, 2, 'REWARD'),
    # 51: the shop's offer (ServiceMenu.offer): 0 buys it, 1 closes
    51: (1, 6, 2, 'SHOP'),
    61: (1, 4, 2, 'CHAPTER'),
    69: (1, 4, 2, 'EVENT'),
    71: (16, 2, 3, 'BOARD'),
}
# (ui id, frame, part) the code measures with getFrameSize: Notifier's button sizes
SIZED_PARTS = {(33, 2, 2), (46, 1, 1)}
# (ui id, frame) -> {part: anchor} read otherwise than as rows: Notifier's item info (43, 5) lays its
# text out between parts 3 (top-left) and 4 (bottom-right); the task offer (43, 3) puts its title at
# 2, its name at 3, the description between 4 and 5, the reward list between 6 and 7 in rows of 8-9,
# and separators at 10, 12 and 14
MOVED_PARTS = {(43, 5): {3: (116, 200), 4: (684, 370)},
               (43, 3): {2: (400, 62), 3: (400, 96), 4: (116, 130), 5: (684, 200), 6: (116, 216), 7: (684, 366),
                         8: (116, 216), 9: (684, 266), 10: (116, 208), 11: (684, 208), 12: (116, 210),
                         13: (684, 210), 14: (116, 370), 15: (684, 370)}}


class Ui:
    def __init__(self, images):
        self.images = images
        self.s = Sprite(ui=True)
        self.buttons = {}

    def img(self, image_id, name, png):
        return self.images.add(image_id, name, png)

    def button(self, word, colour, w=96, h=40):
        key = (word, colour, w, h)
        if key not in self.buttons:
            self.buttons[key] = self.img(UI_BUTTON, 'ui_button', shape(w, h, colour, word, border=(255, 255, 255)))
        return self.buttons[key]

    def box(self, key, x, y, w, h):
        return self.s.rect(0, x, y, w, h, key)

    def generic(self, ui_id, frames, parts, keys, word, panel=(100, 50, 600, 380), lines=None):
        """Frame parts: 0 the panel (top-left), 1 its bottom-right, then pairs of anchors
        (top-left, bottom-right) of rows down the panel; then one button per key, its box keyed.
        A screen whose code draws its panel and centres its lines on parts 2 on gets those points
        as lines, and no panel art that would cover them."""
        x, y, w, h = panel
        bg = None if lines else self.img(UI_PANEL, 'ui_panel', shape(w, h, PANEL, word, border=PANEL_EDGE, top=True))
        placed = [(bg, x, y), (None, x + w, y + h)] + [(None, lx, ly) for lx, ly in lines or []]
        for i in range(len(placed), parts):
            slot = (i - 2) // 2
            placed.append((None, x + 16, y + 40 + slot * 34) if i % 2 == 0
                          else (None, x + w - 16, y + 40 + slot * 34 + 28))
        boxes = []
        for k in range(keys):
            bx, by = x + 16 + (k % 5) * 112, y + h - 52 - (k // 5) * 48
            placed.append((self.button(WORDS[k], KEY_COLOURS[k % len(KEY_COLOURS)]), bx, by))
            boxes.append(self.box(k, bx, by, 96, 40))
        out = []
        for f in range(frames):
            # parts the code measures as a button (getFrameSize) and draws at its own spot
            sized = [(self.button('OK', GREEN), 0, 0) if (ui_id, f, i) in SIZED_PARTS else p for i, p in enumerate(placed)]
            for i, (px, py) in MOVED_PARTS.get((ui_id, f), {}).items():
                sized[i] = (None, px, py)
            out.append(self.s.frame(sized, boxes))
        self.s.state(ui_id, out)

    def build(self):
        s = self.s
        # 0: item cell sizes, read as the first box of each frame (getOffsets(0, f))
        cell = self.box(0, 0, 0, 48, 48)
        small = self.box(0, 0, 0, 40, 40)
        s.state(0, [s.frame([(None, 0, 0), (None, 48, 48)], [small if f == 13 else cell]) for f in range(14)])
        # 1: dialog buttons (DangleScreen.drawIcon frames confirm, accept, alt confirm, cancel, reject)
        frames = []
        for word, colour in [('OK', GREEN), ('YES', BLUE), ('OK', TEAL), ('BACK', GREY), ('NO', RED)]:
            frames.append(s.frame([(self.button(word, colour), 0, 0)], [self.box(0, 0, 0, 96, 40)]))
        s.state(1, frames)
        # 2 and 62: title; region 0 starts, part 1 is where the status line is written
        title = self.img(UI_PANEL, 'ui_panel', shape(520, 120, (20, 60, 120), 'TITLE', border=PANEL_EDGE, scale=4))
        start = self.button('START', GREEN, 200, 60)
        for ui_id in (2, 62):
            s.state(ui_id, [s.frame([(title, 140, 80), (None, 400, 260), (start, 300, 320)],
                                    [self.box(0, 300, 320, 200, 60)])])
        # 3: start-up logo, four shades stepped by the UI clock
        logos = [self.img(UI_MISC, 'ui_misc', shape(300, 120, c, 'LOGO', border=(255, 255, 255), scale=5))
                 for c in [(90, 30, 30), (120, 40, 40), (150, 50, 50), (120, 40, 40)]]
        s.state(3, [s.frame([(lg, 250, 180)], []) for lg in logos])
        # 12: the four corner marks of a selection frame (drawn at the box corners)
        mark = self.img(UI_MISC, 'ui_misc', shape(6, 6, YELLOW))
        s.state(12, [s.frame([(mark, 0, 0), (mark, -6, 0), (mark, 0, -6), (mark, -6, -6)], []) for _ in range(4)])
        # 15: world HUD over the map: no ground; buttons are its touch regions
        self.hud()
        # 88: the nation war (BattleView.openBattleScreen/drawBattleState)
        self.war()
        # 31: item slot: frames by icon mode; 4 cooldown mark, 5 quality frames, 6 selection overlay
        slot = self.img(UI_MISC, 'ui_misc', shape(48, 48, (60, 50, 40), border=(150, 130, 90)))
        # 1 centre, 2 overlay, 3 item icon, 4 label, 5 badge
        slot_anchors = [(None, 24, 24), (None, 6, 24), (None, 4, 4), (None, 0, 0), (None, 30, 2)]
        frames = []
        for f in range(8):
            if f == 4:
                placed = [(self.img(UI_MISC, 'ui_misc', shape(48, 48, (0, 0, 0), alpha=140)), 0, 0)]
            elif f == 5:
                placed = [(self.img(UI_MISC, 'ui_misc', shape(48, 48, c, alpha=0, border=c)), 0, 0)
                          for c in [(255, 255, 255), (0, 255, 0), (0, 160, 255), (200, 0, 255), (255, 150, 0)]]
            elif f == 6:
                placed = [(self.img(UI_MISC, 'ui_misc', shape(48, 48, YELLOW, alpha=0, border=YELLOW)), -24, -24)]
            else:
                placed = [(slot, 0, 0)]
            placed += slot_anchors[len(placed) - 1:]
            frames.append(s.frame(placed, [cell]))
        s.state(31, frames)
        # 32: skill cells (SkillState): cell art on part 0, anchors after
        skill = self.img(UI_MISC, 'ui_misc', shape(56, 56, (50, 30, 90), border=(160, 120, 255)))
        s.state(32, [s.frame([(skill, 0, 0)] + [(None, 4 + i * 5, 4 + i * 4) for i in range(1, 10)],
                             [self.box(0, 0, 0, 56, 56)]) for _ in range(10)])
        # 34: talk box along the bottom: 0 name, 1 (left inset, height), 2 right inset, 3 top inset,
        # 4 bottom inset, 5 ground (at the box's corner), 6 and 7 overlay (next mark); frame 1 a
        # centred box
        talk = self.img(UI_PANEL, 'ui_panel', shape(800, 140, PANEL, border=PANEL_EDGE))
        nxt = self.button('NEXT', BLUE, 72, 28)
        s.state(34, [s.frame([(None, 80, 18), (None, 24, 140), (None, 24, 0), (None, 0, 40), (None, 0, 12),
                              (talk, 0, 0), (nxt, 716, 446), (None, 0, 0)],
                             [self.box(0, 0, 340, 800, 140)]),
                     s.frame([(self.img(UI_PANEL, 'ui_panel', shape(400, 160, PANEL, border=PANEL_EDGE)), 200, 160),
                              (None, 600, 320)], [self.box(0, 200, 160, 400, 160)])])
        # 40: touch pad (InputHandler.mapKeyAction, findPanel(40)): box 0 centre (OK), 4 down, 5 right,
        # 6 up, 7 left; also the sweep's result screen (DangleScreen.create(40)): parts 0-1 span its
        # panel, and the pad's centre is its OK
        pad = []
        for k, (px, py) in [(0, (64, 368)), (4, (64, 416)), (5, (112, 368)), (6, (64, 320)), (7, (16, 368))]:
            pad.append(self.box(k, px, py, 48, 48))
        arrows = self.img(UI_MISC, 'ui_misc', shape(48, 48, (80, 80, 80), border=(220, 220, 220), alpha=160))
        sweep = self.img(UI_PANEL, 'ui_panel', shape(520, 380, PANEL, 'SWEEP', border=PANEL_EDGE, top=True))
        s.state(40, [s.frame([(sweep, 180, 50), (None, 700, 430), (arrows, 64, 320), (arrows, 64, 416), (arrows, 16, 368),
                              (arrows, 112, 368), (self.button('OK', GREEN, 48, 48), 64, 368)], pad)])
        # 82: loading bar: parts 0-1 span the bar (filled by the code), its outline on top; 2 text
        s.state(82, [s.frame([(self.img(UI_MISC, 'ui_misc', shape(400, 24, (0, 0, 0), alpha=0, border=(255, 255, 255))), 200, 400),
                              (None, 600, 424), (None, 400, 380)], [])])
        # 81: data-file update (BattleView.drawUpdateProgress): the progress line is written at part 4
        # before the frame is drawn, so no art lies under it; no touch regions
        banner = self.img(UI_PANEL, 'ui_panel', shape(400, 80, PANEL, 'UPDATE', border=PANEL_EDGE, scale=3))
        s.state(81, [s.frame([(banner, 200, 120), (None, 200, 120), (None, 600, 200), (None, 200, 260),
                              (None, 400, 300)], [])])
        self.cdkey()
        self.activity()
        for ui_id, (frames, parts, keys, word) in sorted(GENERIC.items()):
            self.generic(ui_id, frames, parts, keys, word)
        # 6: item menu with the warehouse (BattleView.drawWarehouseStatus draws the panel, then its
        # two lines centred on parts 2 and 3; handleItemMenu, the HUD's bag button): 0 close, 1 and
        # 3 features 53 and 57, 2 not open, 5 claim the parcels
        self.generic(6, 1, 4, 6, 'ITEMS', lines=[(400, 110), (400, 150)])
        return s

    def war(self):
        """Frame 0: parts 0-1 the panel (drawn by the code), 2 the phase row, 3 and 4 where the two
        side panels go, 5 the title, 6-7 the text area, then art; box 0 closes, box 1 (the phase row)
        enters the battlefield. Frame 1: parts 0-1 the phase row's size. Frame 2, a side panel
        placed at part 3 or 4: parts 0-1 its size, 2 the side's name, 3-4 its join button, 5-6 its
        goal; its one box (the join button) becomes region 2 (attackers) or 3 (defenders)."""
        s = self.s
        row = (110, 330, 580, 40)
        placed = [(None, 100, 40), (None, 700, 440), (None, row[0], row[1]), (None, 120, 110), (None, 420, 110),
                  (None, 400, 60), (None, 130, 100), (None, 670, 320),
                  (self.button(WORDS[1], RED), 590, 388),
                  (self.img(UI_MISC, 'ui_misc', shape(row[2], row[3], TEAL, alpha=0, border=TEAL)), row[0], row[1])]
        frames = [s.frame(placed, [self.box(0, 590, 388, 96, 40), self.box(1, *row)]),
                  s.frame([(None, 0, 0), (None, row[2], row[3])], []),
                  s.frame([(None, 0, 0), (None, 260, 200), (None, 130, 12), (None, 80, 150), (None, 180, 186),
                           (None, 10, 50), (None, 250, 140)], [self.box(0, 80, 150, 100, 36)])]
        s.state(88, frames)

    def cdkey(self):
        """83 (BattleView.handleCdkeyInput, drawCdkeyPrompt): parts 0-1 the panel (drawn by the code,
        then this frame over it), 3 where the key is written (centred); box 0 closes, 1 sends the
        key, 2 opens its input."""
        s = self.s
        title = self.img(UI_PANEL, 'ui_panel', shape(600, 40, PANEL, 'CDKEY', alpha=0, top=True))
        field = self.img(UI_MISC, 'ui_misc', shape(400, 48, (0, 0, 0), alpha=0, border=PANEL_EDGE))
        placed = [(None, 100, 50), (None, 700, 430), (field, 200, 176), (None, 400, 200), (title, 100, 50)]
        boxes = []
        for k, (word, colour) in enumerate([('BACK', GREY), ('SEND', GREEN), ('INPUT', BLUE)]):
            placed.append((self.button(word, colour), 116 + k * 112, 378))
            boxes.append(self.box(k, 116 + k * 112, 378, 96, 40))
        s.state(83, [s.frame(placed, boxes)])

    def activity(self):
        """87 (BattleView.openActivityScreen, drawGiftClaim): frame 0 parts 0-1 the panel (drawn by
        the code, then this frame over it), 2-3 the list's area, 4-5 its first row, 6-7 the scroll
        track; box 0 closes. Frame 1 a row, drawn at the row's place: part 0 the top centre of its text
        (a row's height is part 4-5's), box 0 its size."""
        s = self.s
        title = self.img(UI_PANEL, 'ui_panel', shape(600, 40, PANEL, 'ACTIVITY', alpha=0, top=True))
        placed = [(None, 100, 50), (None, 700, 430), (None, 116, 90), (None, 668, 366), (None, 116, 90),
                  (None, 668, 124), (None, 676, 90), (None, 684, 366), (self.button('BACK', GREY), 116, 378),
                  (title, 100, 50)]
        row = self.img(UI_MISC, 'ui_misc', shape(552, 32, (40, 60, 110), border=PANEL_EDGE))
        s.state(87, [s.frame(placed, [self.box(0, 116, 378, 96, 40)]),
                     s.frame([(None, 276, 6), (row, 0, 0)], [self.box(0, 0, 0, 552, 32)])])

    def hud(self):
        s = self.s
        placed = [(None, 8, 8), (None, 208, 40)]
        # anchors 2..17 of frame 0 along the top bar
        placed += [(None, 8 + i * 12, 44 + (i % 2) * 12) for i in range(2, 18)]
        # 18, 19: corners of the message strip (19 top-left, 18 bottom-right); 20: its row; 21: the
        # timers (TimedEvent), below the strip
        placed += [(None, 792, 132), (None, 8, 108), (None, 8, 110), (None, 8, 140)]
        boxes = []
        layout = [('ATK', RED, 680, 380, 96, 80), ('SK1', BLUE, 600, 400, 64, 64), ('SK2', BLUE, 600, 320, 64, 64),
                  ('SK3', BLUE, 680, 300, 64, 64), ('SK4', BLUE, 520, 400, 64, 64), ('MENU', GREY, 560, 8, 72, 40),
                  ('BAG', TEAL, 480, 8, 72, 40), ('TASK', TEAL, 400, 8, 72, 40), ('SKILL', TEAL, 320, 8, 72, 40),
                  ('SHOP', GREEN, 240, 8, 72, 40), ('AUTO', YELLOW, 520, 320, 64, 64)]
        for k, (word, colour, x, y, w, h) in enumerate(layout):
            placed.append((self.button(word, colour, w, h), x, y))
            boxes.append(self.box(k, x, y, w, h))
        # 11: the minimap box (GameMain.renderMiniMap)
        boxes.append(self.box(11, 640, 8, 152, 96))
        frames = [s.frame(placed, boxes)]
        # 1: spare; 2: hp/mp/exp bars (parts 0-1, 2-3, 4-5); 3 and 4: target and own status;
        # 5: header bar; 6: bar marks; 7: box around the hero
        bar = [(None, 8, 8), (None, 208, 20), (None, 8, 24), (None, 208, 36), (None, 8, 40), (None, 208, 46)]
        frames.append(s.frame([(None, 0, 0), (None, 1, 1)], []))
        frames.append(s.frame(bar, []))
        frames.append(s.frame([(None, 300, 60), (None, 500, 76), (None, 300, 80), (None, 300, 60), (None, 480, 62)], []))
        frames.append(s.frame([(None, 8, 60), (None, 208, 76), (None, 8, 80), (None, 8, 60), (None, 180, 62),
                               (None, 8, 84), (None, 100, 84)], []))
        frames.append(s.frame([(None, 0, 0), (None, 200, 12)], []))
        frames.append(s.frame([(None, 0, 0)] * 6, []))
        frames.append(s.frame([(self.img(UI_MISC, 'ui_misc', shape(190, 180, YELLOW, alpha=0, border=YELLOW)), 0, 0)], []))
        s.state(15, frames)
