#!/usr/bin/env python3
"""Writes the game's data files under ../assets (run from anywhere: python3 make_assets.py).

Each file is laid out as the code that reads it reads it (engine.ByteStream, big-endian); the
comments name the reader. Art is placeholder: one solid shape per thing, with a word where it
is a control. The four packs the update server hands out (table.bin, sptpg.bin, map.bin, spr.spr)
are also written flat into assets/update/, the folder given to the game-server stand-in.
"""
import io
import math
import os
import sys
import zipfile

sys.dont_write_bytecode = True
from binwriter import W, shape, glyph, png, wav
from sprites import Images, Sprite, replace_table, spr_index, BODY, HIT, ATTACK
from ui import Ui

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'assets')
UPDATE = os.path.join(OUT, 'update')
RES = '800x480/'
PORT = 15089


def write(rel, data, folder=OUT):
    path = os.path.join(folder, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def zipped(entries):
    """A zip with flat entries (ByteStream.unzipInto makes no sub-folders)."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, data)
    return buf.getvalue()


def zipped_stored(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_STORED) as z:
        for name, data in entries:
            z.writestr(zipfile.ZipInfo(name, (2020, 1, 1, 0, 0, 0)), data)
    return buf.getvalue()


def ini(pairs):
    """engine.ConfigReader: UTF-8, lines split on CRLF, key=value."""
    return ''.join('%s=%s\r\n' % kv for kv in pairs).encode('utf-8')


# ---------------------------------------------------------------- config (InputHandler.onResume, ServerEntry)

def configs():
    addr = '127.0.0.1:%d' % PORT
    game = [('ServerAddress', addr), ('UpdateAddress', addr), ('PayPort', PORT),
            ('CrashReportUrl', 'http://%s/crash' % addr), ('TitleSize', 32), ('FontSize', 20),
            ('BitmapFontSize', 16), ('CMD_LEFT_OK', 1), ('MENU_LEFT', 0), ('isKeyboard', 0), ('isTouch', 1),
            ('Width', 800), ('Height', 480), ('Run_Mode_Log', 0)]
    # DEBUG_LEVEL2 turns on the error log (mask 4)
    game += [('DEBUG_LEVEL%d' % i, 1 if i == 2 else 0) for i in range(1, 12)]
    game += [('DEBUG_PRINT', 1), ('DEBUG_WRITE', 0)]
    # KeyHandler.loadKeyBindings: Android key codes
    game += [('KEY_Up', 19), ('KEY_Down', 20), ('KEY_Left', 21), ('KEY_Right', 22), ('KEY_Ok', 23),
             ('KEY_LeftSoft', 82), ('KEY_RightSoft', 4), ('KEY_Pound', 18), ('KEY_Star', 17)]
    game += [('KEY_NUM%d' % i, 7 + i) for i in range(10)]
    write(RES + 'cfg/gameconfig.ini', ini(game))
    write(RES + 'cfg/serverList.ini', ini([('ip', '1,Local,' + addr)]))
    write(RES + 'cfg/serverCentre.ini', ini([('ip', addr)]))


# ---------------------------------------------------------------- art and sprites (ImageCache, Sprite)

HERO, HERO2, NPC = 31, 416, 200
# the looks of tb_boss's kinds 2, 3, 0, 1 (GameMain.spawnSceneUnits); kind 0 is the slime
SCENE_UNITS = (256, 257, 258, 259)
SLIME = SCENE_UNITS[2]
EFFECTS = (4, 90, 544, 2000, 2001, 2010)
ICONS, GLYPHS, TILES, EFFECT_ART, LOOKS = 30, 20, 40, 60, 58
# the replace table's rows (sprites.replace_table), made with their images by art_and_sprites
LOOK_ROWS = []
ICON_WORDS = [('EQ', (140, 90, 40)), ('SW', (140, 90, 40)), ('AR', (120, 80, 60)), ('RE', (230, 140, 0)),
              ('MA', (120, 120, 120)), ('HP', (220, 60, 120)), ('MP', (60, 80, 220)), ('GD', (220, 190, 0)),
              ('SK', (120, 60, 200)), ('BX', (90, 60, 30))]


# PathNode.drawArrow's states: up, down, left, right, then up-right, up-left, down-left and
# down-right, each nearer the horizontal (1) or the vertical (2); degrees anticlockwise from right
ARROW_DEGREES = [90, 270, 180, 0, 34, 56, 124, 146, 214, 236, 304, 326]


def arrow(size, colour, degrees):
    """A solid triangle pointing at DEGREES, with a dark edge."""
    a = math.radians(degrees)
    tip = (math.cos(a), -math.sin(a))
    left = (math.cos(a + 2.5), -math.sin(a + 2.5))
    right = (math.cos(a - 2.5), -math.sin(a - 2.5))
    r = size / 2 - 1

    def inside(x, y, grow):
        pts = [(size / 2 + px * (r + grow), size / 2 + py * (r + grow)) for px, py in (tip, left, right)]
        signs = [(bx - ax) * (y - ay) - (by - ay) * (x - ax) for (ax, ay), (bx, by) in zip(pts, pts[1:] + pts[:1])]
        return all(v >= 0 for v in signs) or all(v <= 0 for v in signs)

    return png(size, size, lambda x, y: tuple(colour) + (255,) if inside(x + 0.5, y + 0.5, -3)
               else (20, 20, 20, 255) if inside(x + 0.5, y + 0.5, 0) else (0, 0, 0, 0))


def unit_sprite(images, image_id, name, colour, letter, w=28, h=44, looks=()):
    """20 states (4 directions x idle, walk, attack, hurt, die, as BattleUnit plays them) and
    action states 20-23. Boxes: body (2), hit (4), and attack (1) while striking. LOOKS: (replace
    id, dx, dy) of the parts an equipment's look switch draws over the body (LOOK_ROWS)."""
    body = images.add(image_id, name, shape(w, h, colour, letter, border=(255, 255, 255), scale=2))
    flash = images.add(image_id, name, shape(w, h, tuple(min(255, c + 90) for c in colour), letter, border=(255, 255, 0)))
    s = Sprite()
    rb = s.rect(BODY, -w // 2, -h, w, h)
    rh = s.rect(HIT, -w // 2, -h, w, h)
    ra = s.rect(ATTACK, -w // 2 - 20, -h - 8, w + 40, h + 16)
    idle = s.frame([(body, -w // 2, -h)] + [(None, dx, dy, r) for r, dx, dy in looks], [rb, rh], 4)
    step = s.frame([(body, -w // 2, -h - 3)] + [(None, dx, dy - 3, r) for r, dx, dy in looks], [rb, rh], 3)
    strike = s.frame([(flash, -w // 2, -h)] + [(None, dx, dy, r) for r, dx, dy in looks], [rb, rh, ra], 3)
    for state in range(24):
        anim = state % 5 if state < 20 else 2
        s.state(state, {0: [idle], 1: [idle, step], 2: [idle, strike], 3: [strike, idle], 4: [strike]}[anim])
    return s


def art_and_sprites():
    images = Images()
    sprites = {}
    # units: hero blue, monster red, scene units and boss purple, villager green
    # the look switch (EquipSwitcher, tb_changeequip): replace row 0 the weapon at the hero's right
    # side (frame 1 铁剑 light grey, 2 精钢剑 gold), row 1 the coat over its body (frame 1 皮甲 brown)
    swords = [images.add(LOOKS, 'looks', shape(8, 36, c, border=(30, 30, 30))) for c in [(210, 210, 220), (240, 190, 40)]]
    coat = images.add(LOOKS, 'looks', shape(24, 16, (150, 95, 45), border=(60, 35, 15)))
    LOOK_ROWS[:] = [(1, [[], [(swords[0], 0, 0)], [(swords[1], 0, 0)]]), (2, [[], [(coat, 0, 0)]])]
    looks = [(0, 12, -48), (1, -12, -24)]
    sprites[HERO] = unit_sprite(images, 50, 'hero', (40, 90, 220), 'H', looks=looks)
    sprites[HERO2] = unit_sprite(images, 51, 'hero2', (40, 160, 220), 'H', looks=looks)
    sprites[NPC] = unit_sprite(images, 53, 'villager', (40, 170, 70), 'N')
    for i, sid in enumerate(SCENE_UNITS):
        sprites[sid] = (unit_sprite(images, 52, 'slime', (200, 40, 40), 'M', 32, 28) if sid == SLIME
                        else unit_sprite(images, 54 + i, 'boss%d' % i, (140, 40, 170), 'B', 48, 64))
    # 2: item icons; drawn as state itemKey/1000, part itemKey%1000; states 10-12 drop marks
    icons = [images.add(ICONS, 'icons', shape(40, 40, c, word, border=(255, 255, 255))) for word, c in ICON_WORDS]
    s = Sprite()
    box = s.rect(BODY, 0, 0, 40, 40)
    for state in range(13):
        s.state(state, [s.frame([(b, 0, 0) for b in icons], [box])])
    sprites[2] = s
    # 3: number glyphs; frame 0 digits 0-9 (a body box gives their size), frame 1 the marks
    # (+ * # H M); five colours, state id modulo 5
    variants = []
    for v, c in enumerate([(255, 255, 255), (255, 255, 0), (255, 80, 80), (80, 255, 80), (120, 200, 255)]):
        variants.append([images.add(GLYPHS + v, 'glyphs%d' % v, glyph(ch, c)) for ch in '0123456789+*#HM'])
    s = Sprite()
    size = s.rect(BODY, 0, 0, 12, 14)
    for state in range(17):
        blocks = variants[state % len(variants)]
        s.state(state, [s.frame([(b, 0, 0) for b in blocks[:10]], [size]),
                        s.frame([(b, 0, 0) for b in blocks[10:]], [size])])
    sprites[3] = s
    # effects and marks: one shape each, pulsing between two sizes; the way mark 2001 (PathNode's
    # arrow) points in the direction of its state
    for i, sid in enumerate(EFFECTS):
        colour = [(255, 150, 0), (255, 80, 0), (255, 220, 120), (255, 255, 255), (0, 220, 220), (255, 0, 200)][i]
        if sid != 2001:
            big = images.add(EFFECT_ART + i, 'effect%d' % sid, shape(48, 48, colour, ellipse=True, alpha=200))
            small = images.add(EFFECT_ART + i, 'effect%d' % sid, shape(32, 32, colour, ellipse=True, alpha=200))
        s = Sprite()
        hit = s.rect(ATTACK, -24, -24, 48, 48)
        for state in range(12):
            if sid == 2001:
                big = images.add(EFFECT_ART + i, 'effect%d' % sid, arrow(48, colour, ARROW_DEGREES[state]))
                small = images.add(EFFECT_ART + i, 'effect%d' % sid, arrow(32, colour, ARROW_DEGREES[state]))
            s.state(state, [s.frame([(big, -24, -24)], [hit], 2), s.frame([(small, -16, -16)], [hit], 2)])
        sprites[sid] = s
    # map tiles: grass, wall, exit, path (32 px, the tile size of gameconfig TitleSize)
    tiles = [images.add(TILES, 'tiles', shape(32, 32, c, word, scale=1))
             for c, word in [((60, 130, 50), None), ((90, 80, 70), None), ((0, 200, 220), 'EXIT'), ((170, 150, 100), None)]]
    ui = Ui(images).build()
    return images, sprites, ui, tiles



# ---------------------------------------------------------------- tables (GameMain.loadResources, Item.loadTables)

def table(fields, rows):
    """Header read by TableManager.skipTableHeader: i8 field count, that many bytes, i16 rows."""
    w = W().i8(0).i16(len(rows))
    for row in rows:
        flat = []
        for f, v in zip(fields, row):
            if isinstance(f, tuple):  # repeated group
                for item in v:
                    flat += list(zip(f, item))
            else:
                flat.append((f, v))
        for f, v in flat:
            w.put(f, v)
    return w.bytes()


I8, U8, I16, U16, I32, STR = 'i8', 'u8', 'i16', 'u16', 'i32', 'str'
NO_STATS = [(0,)] * 3

TABLES = [
    # loading tips (StringTable): i8 code, str
    ('tb_loadtip.bin', [I8, STR], [(1, '提示：点击地面行走，点击怪物攻击'), (2, '提示：走到地图边的出口前往下一张地图')]),
    # item names (TableManager.intTable): i16 key, str
    ('tb_itemname.bin', [I16, STR], [(1, '铁剑'), (2, '皮甲'), (3, '精钢剑')]),
    # race names (TableManager.shortTable): i8 key, str
    ('tb_namelst.bin', [I8, STR], [(1, '勇者'), (2, '史莱姆'), (3, '魔王'), (4, '村长')]),
    # monster AI (Rank): i16 id, i8 sight (tiles), i8, i8 attack interval (x100 ms), i8
    ('tb_aiset.bin', [I16, I8, I8, I8, I8], [(1, 5, 1, 10, 0), (2, 8, 1, 8, 0)]),
    # unit classes (MonsterDef): hero 1, other players 226, the field's monsters (tb_boss, all class 120)
    # the slime, villager 200
    ('tb_obj.bin', [I16, I8, I16, I8, I8, I8, I8, I16, I32, I32, I32, I32, I16, I16,
                    (I32,), (I32,), (I8,), (I8,), I16],
     [(1, 1, HERO, 0, 0, 1, 0, 4, 200, 20, 5, 0, 1, 0, NO_STATS, NO_STATS, NO_STATS, NO_STATS, 0),
      (120, 2, SLIME, 0, 1, 1, 1, 3, 60, 8, 2, 10, 0, 1, NO_STATS, NO_STATS, NO_STATS, NO_STATS, 5),
      (200, 4, NPC, 0, 3, 1, 0, 0, 100, 0, 0, 0, 0, 0, NO_STATS, NO_STATS, NO_STATS, NO_STATS, 0),
      (226, 1, HERO, 0, 0, 1, 0, 4, 200, 20, 5, 0, 1, 0, NO_STATS, NO_STATS, NO_STATS, NO_STATS, 0)]),
    ('tb_itemfall.bin', [], []),
    # monster drops (CurveTable, by tb_obj drop id): u8 id, 10 x (i16 item key, i16 chance in 10000);
    # findById clamps the id to the row count first, so row i carries id i
    ('tb_rareitemfall.bin', [U8, (I16, I16)], [(0, [(0, 0)] * 10), (1, [(4006, 5000), (3001, 3000)] + [(0, 0)] * 8)]),
    # growth per level by race (Stat): i16 race, 2 x (i32 hp, i32 attack, i32 defence, i32 mp), i32 skill points
    ('tb_attrpointgain.bin', [I16, (I32, I32, I32, I32), I32], [(1, [(20, 3, 1, 5), (0, 0, 0, 0)], 1)]),
    # skills (SkillTemplate): ... i16 first level (attackBonus), i16 parent skill, i16 its level needed ...
    ('tb_skill.bin', [I16, STR, STR, I16, I16, I8, I8, I8, I32, I16, I16, I8, I8, I16, I16, I16, I8, I8, I8,
                      STR, I8, I8],
     [(1, '斩击', '挥剑斩向前方的敌人', 1, 10, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, '攻击力120%', 0, 0),
      (2, '旋风斩', '旋身横扫周围的敌人', 3, 10, 0, 0, 1, 100, 1, 1, 1, 2, 0, 1, 2, 0, 0, 1, '攻击力150%', 1, 0)]),
    # class skill lists (Spawn): i16 id, 3 x (i16 skill code, i8 flag); hero class 1 knows skills 1, 2
    ('tb_objskill.bin', [I16, (I16, I8)], [(1, [(1, 0), (2, 0), (0, 0)])]),
    ('tb_skilltree_doublesword.bin', [], []),
    ('tb_skilltree_sword.bin', [], []),
    ('tb_skilltree_normal.bin', [], []),
    ('tb_skilltree_normal2.bin', [], []),
    # task reward bags (CategoryDef): i8 id, 2 x (i16 item key, i16 count), i32 exp, i32 gold
    ('tb_tearsure.bin', [I8, (I16, I16), I32, I32], [(1, [(4006, 2), (0, 0)], 50, 100)]),
    # tasks (ItemDef2): i16 id, i8 type, str name, str text (#i: counter i against its target), 6 x i8
    # counter targets, i8 reward bag, i16 cost, i16 monster whose kills counter 0 counts (modelA), i16
    # that of counter 1 (modelB)
    ('tb_task.bin', [I16, I8, STR, STR, (I8,), I8, I16, I16, I16],
     [(1, 0, '初次冒险', '击败3只史莱姆#0后回报村长', [(3,), (0,), (0,), (0,), (0,), (0,)], 1, 3, 120, 0)]),
    # a map's monsters (KeyedRule, GameMain.spawnSceneUnits, each a unit of class 120): i16 map id, i8 kind
    # (its look), 3 x i8, i16 x, i16 y, i8 level; the field's three slimes
    ('tb_boss.bin', [I16, I8, I8, I8, I8, I16, I16, I8],
     [(2, 0, 0, 0, 0, x * 32, y * 32, 1) for x, y in ((12, 7), (15, 9), (18, 11))]),
    # look switch (Path, EquipSwitcher.changeEquipOutside): i8 id, i8 values, then per replace row of
    # that block type (i8 block type, i8 frame); row n is the look of an equipment whose path is n
    ('tb_changeequip.bin', [I8, I8, (I8, I8)], [(0, 0, []), (1, 2, [(1, 1)]), (2, 2, [(2, 1)]), (3, 2, [(1, 2)])]),
    # level experience (IntTable): i32 per level
    ('tb_exp.bin', [I32], [(v,) for v in (0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200, 4000)]),
    # world boss (Boss): i8 id, i8 level, 2 x (i32 hp, i32 atk, i32 def, i8 drop type, i16 drop count), u16 drop
    ('tb_worldboss.bin', [I8, I8, (I32, I32, I32, I8, I16), U16],
     [(1, 10, [(5000, 60, 20, 1, 1), (8000, 80, 30, 1, 2)], 1001)]),
    # map info (EquipTemplate): i16 map id, str name, i8 type, i16 BGM sound code
    ('tb_mapinfo.bin', [I16, STR, I8, I16], [(1, '新手村', 0, 40), (2, '郊外草原', 0, 41)]),
    ('tb_rule.bin', [], []),
    # quality advance (MapPoint): i16 item key, i16 the key it advances to, i16 material key, i16 count, i8 kind
    ('tb_qualitycombine.bin', [I16, I16, I16, I16, I8], [(1001, 2001, 4012, 2, 0)]),
    ('tb_npc.bin', [], []),
    # equipment (Item infosA): i16 code, i8 level, i16 name key, i16 icon, i16 wear level, i32 stat,
    # i16 price, i8 look-switch path (-1 none)
    ('tb_itemequip.bin', [I16, I8, I16, I16, I16, I32, I16, I8], [(1, 1, 1, 1, 1, 10, 100, 1), (2, 3, 2, 2, 1, 8, 80, 2)]),
    # rare equipment (infosB)
    ('tb_itemrareequip.bin', [I16, I8, I16, I16, I16, I32, I8, I32, I8, I32, I16, I8, I8, I8, I32],
     [(1, 0, 3, 3, 3, 30, 1, 5, 0, 0, 500, 3, 0, 0, 1000)]),
    # materials (infosC): i16 code, i16 icon, str name, i16 price, i16 extra
    ('tb_itemwaste.bin', [I16, I16, STR, I16, I16], [(1, 4, '铁矿石', 10, 0)]),
    # usable items (infosD): i16 code, i8 level, str name, i16 icon, i32 value, str text, i16 price, i32 extra
    ('tb_itemother.bin', [I16, I8, STR, I16, I32, STR, I16, I32],
     [(6, 2, '小红药', 5, 50, '恢复50点生命', 20, 0), (2, 3, '小蓝药', 6, 30, '恢复30点法力', 20, 0),
      (12, 1, '武器强化石', 5, 0, '强化武器的材料', 10, 0), (13, 1, '防具强化石', 6, 0, '强化防具的材料', 10, 0),
      # gold (4000) and exp (4005), as a reward list shows them (Item.createGoldFrom, createSpecialFrom)
      (0, 0, '金币', 7, 0, '金币', 0, 0), (5, 0, '经验', 7, 0, '经验', 0, 0)]),
    ('tb_itemsuiteffect.bin', [], []),
    # shop stock (StageSpawn): i8 shop, i16 item key (kind x 1000 + code), i8 slot, i32 price, i8 shown
    ('tb_store.bin', [I8, I16, I8, I32, I8],
     [(1, 1001, 0, 100, 1), (1, 4006, 1, 20, 1), (1, 4002, 2, 20, 1), (1, 3001, 3, 10, 1)]),
    # reward list (Milestone): i16 id, i16 threshold, i16 reward key, i8 kind
    ('tb_rewardlist.bin', [I16, I16, I16, I8], [(1, 10, 4006, 0), (2, 20, 1001, 0)]),
    ('tb_rewardbox.bin', [], []),
    ('tb_moneyshop.bin', [], []),
    ('tb_revivemapinfo.bin', [], []),
    ('tb_challengereward.bin', [], []),
    ('tb_challenge.bin', [], []),
    ('tb_eventreward.bin', [], []),
    ('tb_absorb.bin', [], []),
    ('tb_combinegroup.bin', [], []),
    # combines (SpawnPoint): i16 group, i8 layer, i16 item key made, 2 x (i16 material key, i16 count, str name)
    ('tb_combine2.bin', [I16, I8, I16, I16, I16, STR, I16, I16, STR], [(1, 0, 4012, 3001, 3, '铁矿石', 0, 0, '')]),
    # enchants (DropRule): i16 min, i16 max item icon, i8 item level (kind), i16 stat code, i32 min, i32 max value,
    # i8 tier, i16 weight
    ('tb_enchant.bin', [I16, I16, I8, I16, I32, I32, I8, I16],
     [(0, 99, 0, 1, 5, 20, 1, 70), (0, 99, 0, 9, 1, 5, 2, 30), (0, 99, 1, 1, 3, 10, 1, 100), (0, 99, 3, 3, 2, 8, 1, 100)]),
    # strengthening (ActionFrameTable): i16 min, i16 max strengthen, i32 cooldown seconds, i8 item level (kind), then
    # by quality 3 x i32 materials, 3 x i32 cost, 3 x i32 unused and 3 x i32 stat bonus a level
    ('tb_strong.bin', [I16, I16, I32, I8] + [I32] * 12, [(0, 199, 60, k, 1, 2, 3, 50, 100, 150, 0, 0, 0, 2, 3, 4)
                                                     for k in (1, 0, 3)]),
    # strengthening cooldown cap (IdRange): i16 min, i16 max hero level, i32 seconds
    ('tb_maxstrongcd.bin', [I16, I16, I32], [(1, 200, 180)]),
    # items sold for money (Skill, J28's SMS orders): i16 id, str name, i32 price (yuan), i8 quality, i32 cost
    ('tb_buyrmbitem.bin', [I16, STR, I32, I8, I32], [(1, '金币礼包', 4, 1, 10000)]),
    # per skill code, 20 values (one per 10 skill levels): mana cost (LevelExpTable), gain (StatExpTable)
    ('tb_skillmp.bin', [I32, (I32,)], [(1, [(5,)] * 20), (2, [(12,)] * 20)]),
    ('tb_skillgain.bin', [I32, (I32,)], [(1, [(10,)] * 20), (2, [(15,)] * 20)]),
    ('tb_achieve.bin', [], []),
    # skill study cost per skill level range (RangeTable): i32 code, i16 min, i16 max, i32 skill points,
    # i32 gold, i32 study seconds, i32 least seconds for the timer
    ('tb_skillstudyneed.bin', [I32, I16, I16, I32, I32, I32, I32], [(1, 0, 99, 1, 100, 0, 0)]),
    ('tb_paycentre.bin', [], []),
    ('tb_paycentre2.bin', [], []),
    ('tb_paycentre3.bin', [], []),
    ('tb_vipintro.bin', [], []),
    ('tb_challengegroup.bin', [], []),
    # runes (NpcTemplate, rune 6001 by its code): i8 code, i8 group, str name, str text, i8 grade, i32
    # worth when absorbed, 2 x (i8 stat id, i32 value), i16 icon, i32 group exp, i8 tier; 攻击符文 adds 5
    # damage (15)
    ('tb_runeex.bin', [I8, I8, STR, STR, I8, I32, (I8, I32), I16, I32, I8],
     [(1, 0, '攻击符文', '镶嵌后提升伤害', 0, 10, [(15, 5), (0, 0)], 0, 0, 1)]),
    # rune levels (RegionTemplate): i16 min, i16 max level, i8 tier, i32 exp a level, 2 x i32 bonus a
    # level to the rune's two stats, i32 unused
    ('tb_runeexgain.bin', [I16, I16, I8, I32, I32, I32, I32], [(0, 200, 1, 10, 2, 0, 0)]),
    ('tb_runecrystal.bin', [], []),
    # rune lottery (TerrainTemplate): i8 group, i8 flag, i32 cost (diamonds a draw), 4×i32, str name,
    # str icon, i8 tier
    ('tb_runelottery.bin', [I8, I8, I32, I32, I32, I32, I32, STR, STR, I8], [(1, 0, 20, 0, 0, 0, 0, '符文抽奖', '', 1)]),
    ('tb_ttmapinfo.bin', [], []),
    ('tb_ttfloorinfo.bin', [], []),
    ('tb_ttitemgroup.bin', [], []),
    ('tb_ttobj.bin', [], []),
    ('tb_rune.bin', [], []),
    # strings (NameTable): i16 code, str
    ('tb_strtip.bin', [I16, STR], [(1, '背包已满')]),
    ('tb_bigmap.bin', [], []),
    # map exits (PathNode): i16 map, 6 x (i16 next map, i8 exit tile x, i8 exit tile y, i8 closed)
    ('tb_mapexitroot.bin', [I16, (I16, I8, I8, I8)],
     [(1, [(2, 24, 7, 0)] + [(0, 0, 0, 0)] * 5), (2, [(1, 0, 10, 0)] + [(0, 0, 0, 0)] * 5)]),
    # daily login rewards (Bounds): i16 day, 4 x i32
    ('tb_daylogin.bin', [I16, I32, I32, I32, I32], [(1, 4006, 1, 100, 0)]),
    # maps where other players show (PathData: a map's load asks for them, 10036): i32 map, i32
    # start, i8 coordinate count, points (i16 x, i16 y)
    ('tb_mapbotbornxy.bin', [I32, I32, I8, (I16, I16)], [(1, 100, 4, [(10, 7), (16, 7)]), (2, 100, 4, [(10, 8), (16, 12)])]),
    ('tb_bossskillmode.bin', [], []),
    # nation war fields (SkillDef, AggroManager.warFieldId 0): i16 id, i16 map, 1 x (i16, i16) stage values,
    # 3 x (i16 tile x, i16 tile y) attackers' spawns, 3 x defenders' spawns
    ('tb_nationwarmapinfo.bin', [I16, I16, (I16, I16), (I16, I16), (I16, I16)],
     [(0, 2, [(0, 0)], [(3, 10), (4, 9), (4, 11)], [(26, 10), (25, 9), (25, 11)])]),
]


def tables():
    """Res/table.bin: per table str name, i32 size, payload (TableManager.loadTableIndex)."""
    w = W()
    for name, fields, rows in TABLES:
        payload = table(fields, rows)
        w.str(name).i32(len(payload)).raw(payload)
    return w.bytes()


# ---------------------------------------------------------------- sound (SoundPlayer.loadAll)

def sounds():
    # tb_soundlist (ScriptStep): i8 code, str file under bgm/, i8 type (0 looping music, 2 effect, 3 once)
    files = [(1, 'title.wav', 0, wav(330, 800)), (2, 'field.wav', 0, wav(262, 800)), (3, 'hit.wav', 2, wav(880, 120)),
             (4, 'click.wav', 2, wav(1200, 60)), (5, 'fanfare.wav', 3, wav(660, 400))]
    write('data/tb_soundlist.bin', table([I8, STR, I8], [(c, f, t) for c, f, t, _ in files]))
    for _, name, _, data in files:
        write('bgm/' + name, data)
    # tb_soundeffect (ScriptNode): i8 sound code, i8 list code, i8 parent (0 none). 25 menu music,
    # 40/41 the maps' music (tb_mapinfo), the rest the codes the game plays
    effects = [(25, 1), (40, 1), (41, 2), (53, 5)] + [(c, 3) for c in (7, 8, 16, 18, 19, 21, 26, 27, 28)] \
        + [(c, 4) for c in (31, 32, 33, 34, 35)]
    # ScriptNode.findByCode looks only at codes below the row count, so row i carries code i; codes
    # the game does not play are a click
    kinds = dict(effects)
    write('data/tb_soundeffect.bin', table([I8, I8, I8], [(c, kinds.get(c, 4), 0) for c in range(max(kinds) + 1)]))


# ---------------------------------------------------------------- maps (TileMap.load, GameMap.loadMapEvents)

def tile_map(map_id, name, cols, rows, exit_cell, events, cells):
    """.map body. Tile palette: 1 grass, 2 wall, 3 exit, 4 path. events: slot -> [(type, script)];
    slot 0 is the map's own (type 2 on entry). cells: (x, y) -> event slot, written 1-based into
    the event layer (the exit cell's slot holds type 7)."""
    w = W().str(name).i16(map_id).i8(0).i16(cols).i16(rows).i8(32).i8(32)
    w.i8(0).i8(0).i8(0)
    w.i8(1).i8(0).i8(0).i8(1)  # one tile layer, one block layer
    w.u8(4)
    for block in range(4):
        w.i16(TILES).i8(block).i8(0)
    w.u8(0)  # no map objects
    w.u8(len(events))
    for slot in events:
        w.u8(len(slot))
        for kind, script in slot:
            w.i8(kind).u16(script)
    ex, ey = exit_cell
    for y in range(rows):
        tile, block = bytearray(), bytearray()
        for x in range(cols):
            edge = x in (0, cols - 1) or y in (0, rows - 1)
            if (x, y) == exit_cell:
                tile.append(3)
                block.append(0)
            elif edge:
                tile.append(2)
                block.append(2)
            else:
                tile.append(4 if y == ey else 1)
                block.append(0)
        w.raw(bytes(tile)).raw(bytes(cols))  # tile layer, object layer (none)
        w.raw(bytes(cells[(x, y)] + 1 if (x, y) in cells else 0 for x in range(cols)))  # event layer
        w.raw(bytes(block))
    return w.bytes()


def map_res(sprite_ids):
    """.mapres body: u8 n, image ids; u8 n, sprite ids."""
    w = W().u8(1).i16(TILES).u8(len(sprite_ids))
    for s in sprite_ids:
        w.i16(s)
    return w.bytes()


def maps():
    # map 1: the village; the exit east leads to map 2, the chief stands by cell (6, 5) (event type 1,
    # talk script 120). Map 2: the field; its exit west leads back, its trigger 0 also runs script 112
    # when the timer of script 111 ends (event type 15).
    bodies = {1: tile_map(1, '新手村', 25, 15, (24, 7), [[(2, 110)], [(7, 101)], [(1, 120)]], {(24, 7): 1, (6, 5): 2}),
              2: tile_map(2, '郊外草原', 30, 20, (0, 10), [[(2, 111), (15, 112)], [(7, 102)]], {(0, 10): 1})}
    # the field fights: its damage numbers (sprite 3) and hit effects (4) load with it (Effect); the
    # village's boxes show the counts of their items in sprite 3's digits (Item.drawSlotIcon)
    res = {1: map_res([HERO, NPC, 3]), 2: map_res([HERO, SLIME, 3, 4])}
    packs = []
    for part in (bodies, res):
        w = W()
        for key in sorted(part):
            w.i32(key).i32(len(part[key])).raw(part[key])
        packs.append(w.bytes())
    # Res/mapEventData.bin: i32 n, n x i8 cell count: the map-event variables scripts address as
    # mapEvents[map].data[cell]
    events = W().i32(4).i8(16).i8(16).i8(16).i8(16).bytes()
    # 800x480/root/<map id>.root (GameMap.loadMap -> GridData, walked by PathMover): i16 n paths;
    # per path i16 id (the tb_obj class whose units walk it), i16 point count, points (i16 tile x,
    # i16 tile y); the field's slimes (class 120) walk its round
    for map_id, (unit_class, points) in {1: (0, [(6, 5), (9, 5)]), 2: (120, [(10, 8), (16, 8), (16, 12), (10, 12)])}.items():
        w = W().i16(1).i16(unit_class).i16(len(points))
        for x, y in points:
            w.i16(x).i16(y)
        write(RES + 'root/%d.root' % map_id, w.bytes())
    return zipped([('map.map', packs[0]), ('map.mapres', packs[1]), ('mapEventData.bin', events)])


# ---------------------------------------------------------------- scripts (ScriptEngine.loadScripts)

# operand kinds: 0 u8, 1 u16, 2 i32 (ScriptEngine.readScript); the meaning is ScriptEngine.runTask's
COMMANDS = {
    0: [],               # jump to the command in the header byte
    1: [1, 2],           # set register
    2: [],               # end
    3: [1, 2],           # add to register
    4: [0, 0, 2],        # set map-event variable: map, cell, value
    5: [1, 0],           # task state: task id, state
    6: [1, 0, 2],        # task count: task id, slot, count
    7: [1],              # state register
    8: [1, 2],           # register test (comparison in paramNum, else jump)
    9: [0, 0, 2],        # map-event variable test
    10: [0, 0],          # talk: name string, text string
    11: [0],             # dialog: string
    12: [0, 2, 0],       # timed text: string, ms, colour mode
    13: [0],             # yes/no question: string (answer in register 12)
    14: [2, 0],          # run type: object id (-1 all), type
    15: [1, 1, 1, 0],    # map switch: map, tile x, tile y, entry
    16: [2],             # wait ms
    17: [1],             # call script
    18: [1],             # start script
    19: [0, 2, 1],       # key script: slot, key, script
    20: [2, 2],          # key press: state, key
    21: [2, 2, 2, 2, 2],  # report to the server
    22: [],              # shown once
    23: [0, 0, 0],       # tutorial step: guide step (10087), panel, touch id
    24: [1, 1, 1],       # navigation target: map, tile x, tile y
    25: [0, 0, 0, 0, 0, 1, 0],  # timer: id, type, hours, minutes, seconds, map trigger, label string
    60: [],              # skip target
    207: [],             # reward box (own operand list)
}


def command_defs():
    w = W().i16(len(COMMANDS))
    for cmd, ops in sorted(COMMANDS.items()):
        w.i16(cmd).i8(len(ops))
        for op in ops:
            w.i8(op)
    return w.bytes()


def script(strings, cmds):
    """cmds: (id, operands) or (id, operands, compare, jump) for 0/8/9; 207 takes (type, value...)."""
    w = W().u8(len(strings))
    for s in strings:
        w.str(s)
    w.u8(len(cmds))
    for c in cmds:
        cmd, ops = c[0], c[1]
        w.i16(cmd)
        if cmd in (0, 8, 9):
            w.u8(c[2] if len(c) > 2 else 0).u8(c[3] if len(c) > 3 else 0)
        else:
            w.u8(0)
        if cmd == 207:
            w.i8(len(ops))
            for kind, *vals in ops:
                w.i8(kind)
                if kind == 5:
                    w.i8(vals[0])
                elif kind == 7:
                    w.i32(vals[0]).i8(vals[1])
                else:
                    w.i32(vals[0])
            continue
        for kind, v in zip(COMMANDS[cmd], ops):
            w.put({0: 'u8', 1: 'u16', 2: 'i32'}[kind], v)
    return w.bytes()


SCRIPTS = {
    # 1: started by a new game (LoadingScreen stage 9): the first time (register 20 is 0) it
    # puts the hero into the village
    1: ([], [(8, [20, 0], 0, 3), (1, [20, 1]), (15, [1, 12, 7, 0]), (2, [])]),
    # 101/102: the exits of maps 1 and 2 (event type 7 on the exit cell)
    101: ([], [(15, [2, 1, 10, 0]), (2, [])]),
    102: ([], [(15, [1, 23, 7, 0]), (2, [])]),
    # 110: entering the village (event type 2): a greeting the first time (map variable 1/0)
    110: (['欢迎来到新手村'], [(9, [1, 0, 0], 0, 3), (4, [1, 0, 1]), (12, [0, 2000, 0]), (2, [])]),
    # 111: entering the field: a banner, and the first time (map variable 2/0) the guide's step 3:
    # only the HUD's attack key (panel 15, id 0) takes touches until it is tapped; then a 20 s
    # timer whose end runs the field's trigger 0 type 15 event (script 112)
    111: (['郊外草原：小心史莱姆', '史莱姆潮'], [(12, [0, 2000, 0]), (9, [2, 0, 0], 0, 6), (4, [2, 0, 1]), (23, [3, 15, 0]),
                                        (25, [1, 0, 0, 0, 20, 0, 1]), (2, []), (2, [])]),
    # 112: the timer's end: a narration page (Dialog.createDialog)
    112: (['史莱姆潮来了！郊外的史莱姆一齐涌了过来。'], [(11, [0]), (2, [])]),
    # 120: the village chief's talk: on yes, offers task 1 (state 2, taken in the task list), hands
    # over two potions and shows the way to the field's slimes (map 2, tile 12, 7)
    120: (['{200,1}村长', '勇者，郊外的史莱姆越来越多了。', '你愿意帮忙消灭它们吗？', '谢谢你！这些药水拿去用吧。'],
          [(10, [0, 1]), (13, [2]), (8, [12, 1], 0, 7), (5, [1, 2]), (207, [(7, 4006, 2), (5, 3)]), (24, [2, 12, 7]),
           (2, []), (2, [])]),
}


def scripts():
    """Res/sptpg.bin: i32 length + command definitions; i32 count; per script i32 id, i32 length, body."""
    defs = command_defs()
    w = W().i32(len(defs)).raw(defs).i32(len(SCRIPTS))
    for sid in sorted(SCRIPTS):
        body = script(*SCRIPTS[sid])
        w.i32(sid).i32(len(body)).raw(body)
    return zipped([('sptpg.bin', w.bytes())])


# ---------------------------------------------------------------- all

def main():
    configs()
    images, sprites, ui, tiles = art_and_sprites()
    spr = zipped([('spr.spr', spr_index(sprites, ui, replace_table(LOOK_ROWS)))])
    write(RES + 'img/imglst.dat', images.imglst())
    for image_id in images.packs:
        write(RES + 'img/%d.imgpk' % image_id, images.imgpk(image_id))
        write(RES + 'img/%d.bkinfo' % image_id, images.bkinfo(image_id))
    write('platformlogo1.png', shape(320, 120, (250, 250, 250), 'PLATFORM', border=(40, 40, 40), text=(40, 40, 40), scale=4))
    sounds()
    packs = {'table.bin': zipped([('table.bin', tables())]), 'map.bin': maps(), 'sptpg.bin': scripts(), 'spr.spr': spr}
    write('data/table.bin', packs['table.bin'])
    write(RES + 'map/map.bin', packs['map.bin'])
    write(RES + 'spt/sptpg.bin', packs['sptpg.bin'])
    write(RES + 'spr/spr.spr', packs['spr.spr'])
    for name, data in packs.items():
        write(name, data, UPDATE)
    # the newer client package an older client downloads over HTTP (10052 names its URL): a
    # placeholder zip of 16 KB, so the download dialog steps through its progress
    write('client.apk', zipped_stored([('AndroidManifest.xml', bytes(16384))]), UPDATE)


if __name__ == '__main__':
    main()
