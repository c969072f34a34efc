/*
 * Models game items and the static services around them: each Item points at a UnitInfo row and
 * carries quality, strengthen, enchant and an action value, and every one of these is mirrored by
 * an offset string that its getter re-checks on each read. loadTables must run first, because it
 * fills infosA to infosD, the suit rows in timedEvents and the item sprite, and findInfo and the
 * drawing code read all of these. Items are built through createItemFrom and its wrappers from a
 * packed key of kind*1000+index, then classified by info.flags and info.level. Units use them for
 * strengthening, replacing and breaking down, and the same items are described as text and drawn
 * as slot icons. A 200-slot pool (itemPool, itemUsed, freeCount) serves acquire and release. A
 * separate 200-node pool tracks drops on the map: spawnNode adds a drop, collectPickups lets a
 * boss take it, and drawNodes animates it and removes it when its last animation ends.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameMap;
import app.table.Sprite;
import app.table.TableManager;
import engine.ByteStream;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import game.data.ActionFrameTable;
import game.data.ActorTable;
import game.data.ColorRange;
import game.data.DropRule;
import game.data.ExpTable;
import game.data.IdRange;
import game.data.MapPoint;
import game.data.SpawnPoint;
import game.data.TimedEvent2;
import game.data.UnitInfo;

public final class Item {
	/**
	 * Item sheet loaded by loadTables as sprite 2, used by drawNodes, drawSpriteAt, frameData and
	 * drawSlotIcon to draw item icons from a packed sheet*1000+block key.
	 */
	public static Sprite sprite;
	/**
	 * Rows of kind 1, filled by loadTables from the equipment table; findInfo picks this array for
	 * kind 1 and countA holds its length.
	 */
	public static UnitInfo[] infosA;
	public static int countA;
	/**
	 * Rows of kind 2 from the rare-equipment table; each row also carries a six-entry lookupTable
	 * that createItemFrom copies into attrs, quality and strengthen.
	 */
	public static UnitInfo[] infosB;
	public static int countB;
	/**
	 * Rows of kind 3 (flags 2); extraStats[0] can force the quality of a new item to 1 or 2.
	 */
	public static UnitInfo[] infosC;
	public static int countC;
	/**
	 * Rows of kind 4; rows with level 2 to 5 get flags 1, all others flags 3, and findPooledItem
	 * searches this array.
	 */
	public static UnitInfo[] infosD;
	public static int countD;
	/**
	 * Suit-effect rows: amount is the set id compared with info.spriteY, kind the piece count
	 * needed, level the stat id and time the stat value; attrRuleCount is their number.
	 */
	public static TimedEvent2[] timedEvents;
	public static int attrRuleCount;
	public static final byte[] delayLimit = { 1, 2, 3, 4 };
	/**
	 * Indexed by quality in mergeAttr and cloneForNextLevel, so quality 0 gives 7, 1 gives 3 and 2
	 * gives 1; the sum of two entries is passed to ColorRange.lookup.
	 */
	public static final byte[] animFrame = { 7, 3, 1 };
	/**
	 * Divisor indexed by quality in breakDown, so higher quality yields less gold: a table total
	 * of 1000 with multiplier 100 gives 1000 at quality 0 and 438 at quality 3.
	 */
	public static final short[] delayCounter = { 100, 117, 146, 228 };
	public static final int[] expThresholds = {
			800, 6800, 10100, 18400, 26900, 45400, 72300, };

	public static final short[][] levelValues = { { 1, 3197 }, { 2, 3996 },
			{ 3, 4995 }, { 4, 6244 }, { 5, 7805 }, { 6, 9756 }, { 7, 12195 },
			{ 8, 15244 }, { 9, 20000 }, };

	public static final short[] rates = { 0, 80, 90, 100 };
	/**
	 * Percent multiplier indexed by info.level in breakDown; it scales the gold and the chance
	 * rolls, for example 24 for level 3.
	 */
	public static final short[] baseValues = { 100, 80, 20, 24, 16, 18, 22 };
	/**
	 * Drop nodes created once in loadTables; a node is free while its owner is null.
	 */
	public static SearchNode[] nodePool = new SearchNode[200];
	/**
	 * Nodes currently on the map, at most 200; spawnNode recycles entry 0 when the list is full.
	 */
	public static ObjectList activeNodes = new ObjectList();
	public UnitInfo info = null;
	public int[] attrs;
	/**
	 * itemUsed marks which pool slots are handed out, and freeCount counts the free ones; acquire
	 * and release keep the three in step.
	 */
	public static Item[] itemPool = new Item[200];
	public static byte[] itemUsed = new byte[200];
	public static short freeCount = 200;
	public static int[] cooldownBase = new int[] { 100, 100, 80, 70, 50, 80,
			30 };
	public static int rollCountA = 0;
	public static int posX;
	public static int posY;
	public static int minScroll = 0;
	public int[] actionValues = { 1 };
	/**
	 * Shared result of buildEffectSlots, overwritten on every call, so callers must read it before
	 * calling again.
	 */
	public static int[] effectScratch = new int[10];
	/**
	 * Shared result of effectRange; getDetailTexts and buildEffectSlots read it right after the
	 * call.
	 */
	public static int[] originX = new int[3];
	/**
	 * Filled by buildAttrTexts per required piece count: [0] is how many texts the row holds and
	 * [1] is 1 when the set bonus is active.
	 */
	public static byte[][] rowState = new byte[10][2];
	public static String[] labels = new String[10];
	public static String[][] rowTexts = new String[10][5];
	public byte pooled = 0;
	public byte enchant = 0;
	public short strengthen = 0;
	public byte quality = 0;
	// Each value is mirrored as a padded string so that memory edits can be detected.
	public String strengthenCode = "0000072";
	/**
	 * Quality plus 31 and enchant plus 31, so "0000031" matches the default value 0.
	 */
	public String qualityCode = "0000031";
	public String enchantCode = "0000031";
	public byte[] bytesData = null;
	public byte flags = 0;
	/**
	 * Action value plus 43, so "0000044" matches the default actionValues {1}.
	 */
	public String actionCode = "0000044";
	/**
	 * Shared result of drawSlotIcon, holding the slot width and height.
	 */
	public static int[] iconScratch = new int[2];
	/**
	 * Bits tested against the style argument of drawSlotIcon; values from 128 up are shorts
	 * because they no longer fit in a byte.
	 */
	public static byte FLAG_D = 1;
	public static byte FLAG_ALL = 2;
	public static byte FLAG_OVERLAY = 4;
	public static byte FLAG_BACKGROUND = 8;
	public static byte DISABLED_DELAYS = 16;
	public static byte FLAG_EXTRA = 32;
	public static byte FLAG_CROSSED = 64;
	public static short FLAG_NAME = 128;
	public static short FLAG_TOP = 256;
	public static short FLAG_BOTTOM = 512;
	public static short FLAG_SIDE = 1024;
	public static short FLAG_EXTRA2 = 2048;

	/**
	 * Flags 0 is set by loadTables only on the kind 1 and kind 2 equipment rows.
	 */
	public static byte isEquipType(Item item) {
		return item.info.flags == 0 ? (byte) 1 : 0;
	}

	/**
	 * Returns 1 only for flags-3 items whose level is one of the listed values; any other flags
	 * value returns 0.
	 */
	public static byte isBuffItem(Item item) {
		if (item.info.flags == 3) {
			switch (item.info.level) {
			case 14:
			case 15:
			case 16:
			case 17:
			case 2:
			case 3:
			case 4:
			case 5:
			case 13:
				return 1;
			}
			return 0;
		} else {
			return 0;
		}
	}

	public static byte isMaterial(Item item) {
		return item.info.flags == 3 ? (byte) 1 : 0;
	}

	public static byte isRuneType(Item item) {
		return item.info.flags == 2 ? (byte) 1 : 0;
	}

	public static byte isEquipKind8(Item item) {
		return item.info.flags == 0 && item.info.level == 8 ? (byte) 1 : 0;
	}

	public static byte isEquipKind7Or8(Item item) {
		return item.info.flags == 0
				&& (item.info.level == 8 || item.info.level == 7) ? (byte) 1
				: 0;
	}

	public static byte isArmorKind(Item item) {
		return item.info.flags == 0
				&& (item.info.level == 3 || item.info.level == 5
						|| item.info.level == 4 || item.info.level == 6 || item.info.level == 2) ? (byte) 1
				: 0;
	}

	/**
	 * Returns 1 only for equipment of level 0 or 1, the two sword types in getTypeName; it decides
	 * which random attribute is excluded in createItemFrom.
	 */
	public static byte isWeaponKind(Item item) {
		return item.info.flags != 0
				|| (item.info.level != 1 && item.info.level != 0) ? (byte) 0
				: (byte) 1;
	}

	/**
	 * Pack kinds are rebuilt through copyPack. Other items are rebuilt from their key with quality,
	 * strengthen, action and attributes as a new unpooled item, and the enchant is copied last.
	 */
	public static Item copyOf(Item item) {
		Item result = null;
		if (isPackKind(item) == 1)
			result = copyPack(item);
		else {
			// obtain(0) hands over a fresh item as the base, so createItemFrom clears it and fills
			// it in place instead of allocating another one.
			result = createItemWithValuesFrom(item.info.kind,
					item.info.spriteX, item.getQuality(), item.getStrengthen(),
					item.getActionValue(), item.attrs, obtain((byte) 0));
			result.setEnchant(item.getEnchant());
		}

		return result;
	}

	/**
	 * Picks one DropRule at random, weighted by rule.weight, from the bucket for info.level, but
	 * only among rules whose minX..maxX range contains the item's iconId, and writes the chosen
	 * attribute into attrs.
	 */
	public static void rollDrop(Item item) {
		int weight = 0;
		ObjectList scratch = GeneralUtils.obtainScratchBuffer();
		ObjectList dropList = DropRule.buckets[item.info.level];
		int totalWeight = 0;
		for (int i = 0; i < dropList.size; i++) {
			DropRule rule = (DropRule) dropList.items[i];
			if (item.info.iconId >= rule.minX && item.info.iconId <= rule.maxX) {
				totalWeight += rule.weight;
				scratch.add(rule);
			}
		}

		if (scratch.size > 0) {
			// Rule ranges are inclusive at both ends, so with weights 30 and 70 a roll of 30 still
			// selects the first rule and 31 the second.
			int roll = GeneralUtils.randomInRange(0, totalWeight);
			for (int i = 0; i < scratch.size; i++) {
				DropRule rule = (DropRule) scratch.items[i];
				if (roll < weight || roll > weight + rule.weight) {
					weight += rule.weight;
					continue;
				}
				// The value is drawn between rule.rate and rule.itemId; setAttrValues then stores
				// mapId as the attribute id and the rule tier as the enchant.
				int value = GeneralUtils.randomInRange(rule.rate, rule.itemId);
				setAttrValues(item, rule.mapId, value, 1, rule.tier);
				break;
			}
		}
	}

	/**
	 * Only type codes 1 and 2 have a job name; the catch-all code 100 yields an empty string.
	 */
	public static String typeLabel(Item item) {
		int code = typeCode(item);
		String result = "";
		switch (code) {
		case 1:
		case 2:
			result = DangleScreen.jobNames[code];
			break;

		}
		return result;
	}

	/**
	 * Equipment of level 1 or 2 gives 2, level 0 or 5 gives 1, and every other item gives 100,
	 * which checkSpawnTrigger accepts for any job.
	 */
	public static int typeCode(Item item) {
		int result = 100;
		if (isEquipType(item) != 0)
			if (item.info.level == 2)
				result = 2;
			else if (item.info.level == 1)
				result = 2;
			else if (item.info.level == 0)
				result = 1;
			else if (item.info.level == 5)
				result = 1;
		return result;
	}

	/**
	 * Looks up the MapPoint whose id equals the item's packed key; returns -1 when there is no
	 * such row.
	 */
	private static int findRange(Item item) {
		MapPoint data = MapPoint.findById(getKeyId(item));
		if (data == null)
			return -1;
		else
			return data.range;
	}

	/**
	 * Reads the ActionFrameTable row for the item's level and current strengthen, then the frames
	 * entry at the item's quality; tryStrengthen uses this as the material count.
	 */
	private static int findFrameValue(Item item) {
		ActionFrameTable data = ActionFrameTable.findByGroupAndRange(
				item.info.level, item.getStrengthen());
		return data.frames[item.getQuality()];
	}

	/**
	 * True only for packed key 4000, the key that createGold and createGoldFrom use.
	 */
	public static byte isGold(UnitInfo info) {
		return info.kind * 1000 + info.spriteX == 4000 ? (byte) 1 : 0;
	}

	public static byte sameKind(Item item, Item other) {
		return item.info.level == other.info.level ? (byte) 1 : 0;
	}

	/**
	 * Compares by reference, so an equal copy of an equipped item does not count.
	 */
	public static byte containsItem(Item item, BattleUnit unit) {
		byte result = 0;
		if (unit != null && item != null) {
			for (int i = 0; i < unit.equipList.length; ++i) {
				if (unit.equipList[i] == item) {
					result = 1;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Inverse of splitId: kind 4 and index 5 give 4005.
	 */
	public static int packId(int kind, int index) {
		return kind * 1000 + index;
	}

	/**
	 * Returns 1 when the item was granted, 2 when either trigger item is below its threshold, 3
	 * when no slot is free or storing fails, and 4 when the item's type code does not match the
	 * hero's job; a trigger id of 0 skips that check.
	 */
	public static int checkSpawnTrigger(SpawnPoint point) {
		int result = 1;
		BattleUnit hero = BattleUnit.hero;
		short id1 = point.triggerIds[0];
		if (id1 != 0
				&& hero.countItems(id1, (byte) 0, (byte) 1, (byte) 0, (byte) 0) < point.thresholds[0])
			result = 2;
		else {
			short id2 = point.triggerIds[1];
			if (id2 != 0
					&& hero.countItems(id2, (byte) 0, (byte) 1, (byte) 0,
							(byte) 0) < point.thresholds[1])
				result = 2;
			else if (hero.countEmptySlots(0, 1) == 0)
				result = 3;
			else {
				// The reward is built with quality 0, strengthen 0 and action 1 before any job or
				// storage check, so every failure path below must release it.
				Item item = Item.createItemByKind(point.typeId, 0, 0, 1, null);
				int level = typeCode(item);
				if (level == 100 || level == BattleUnit.hero.getJob()) {
					if (hero.storeItem(item, (byte) 1, (byte) 1, (byte) 1) == 0) {
						item.release();
						result = 3;
					} else {
						// The trigger items are taken only after storing succeeded, through the
						// same getItemTotal call that tryStrengthen uses to take materials.
						if (point.triggerIds[0] != 0)
							hero.getItemTotal(point.triggerIds[0],
									point.thresholds[0]);
						if (point.triggerIds[1] != 0)
							hero.getItemTotal(point.triggerIds[1],
									point.thresholds[1]);
					}
				} else {
					item.release();
					result = 4;
				}
			}
		}
		return result;
	}

	/**
	 * Return codes: 1 means strengthened, 2 means the 200 cap was reached, 6 means not below the
	 * unit's level, 3 means too few materials, 4 means too little gold, and 5 means the
	 * cooldown lock is still active. When trailFlag is nonzero, all checks and costs are skipped
	 * and the level rises unconditionally.
	 */
	public static int tryStrengthen(BattleUnit unit, Item item) {
		long curTime = GeneralUtils.secondsSince2013();
		if (GameMain.trailFlag == 0) {
			if (item.getStrengthen() >= 200)
				return 2;
			if (item.getStrengthen() >= unit.getLevel())
				return 6;
			// Material id, material count and gold cost all come from tables keyed by the item's
			// current strengthen, so each level costs more as it rises.
			int materialId = getPrefixId(item);
			int frameB = getFrameB(item);
			int cost = getDuration(item);
			int matCount = unit.countItems(materialId, (byte) 0, (byte) 1,
					(byte) 0, (byte) 0);
			int energy = unit.getGold();
			// strengthenLock 1 is the cooldown lock. It is cleared once its deadline has passed, or at
			// once when the level's flag in levelFlagsC is off. This happens before the cost
			// checks, so a stale lock never blocks strengthening.
			if (unit.strengthenLock == 1)
				if (AggroManager.levelFlagsC[unit.vipLevel] == 1) {
					if (unit.strengthenLockEnd - curTime > 0L)
						return 5;
					else {
						unit.strengthenLockEnd = 0L;
						unit.strengthenLock = 0;
					}
				} else {
					unit.strengthenLockEnd = 0L;
					unit.strengthenLock = 0;
				}
			if (matCount < frameB)
				return 3;
			if (energy < cost)
				return 4;

			// Only when the VIP level's flag is on does each strengthen push the cooldown deadline
			// out by data.key seconds.
			if (AggroManager.levelFlagsC[unit.vipLevel] == 1) {
				ActionFrameTable data = ActionFrameTable
						.findByGroupAndRange(item.info.level,
								item.getStrengthen());
				int value = data.key;
				IdRange cdData = IdRange.findByRange(unit.getLevel());

				GeneralUtils.logIfEnabled(
						4,
						(new StringBuilder("强化增加CD,newCD:")).append(value)
								.append(",cur:").append(unit.strengthenLockEnd)
								.append(",maxCD:").append(cdData.value)
								.append(",left:")
								.append(unit.strengthenLockEnd + value - curTime)
								.append(",curTime:").append(curTime).toString());

				// strengthenLockEnd is an absolute deadline in seconds from secondsSince2013. When
				// it is 0, the extra time starts counting from now rather than from an old
				// deadline.
				if (unit.strengthenLockEnd == 0L)
					unit.strengthenLockEnd = curTime;
				unit.strengthenLockEnd += value;

				// The lock is set once the remaining time reaches the cap for the unit's level.
				// With key 60 and a cap of 300, five quick strengthens starting from a cleared
				// deadline leave 300 seconds, and the lock is set.
				if (unit.strengthenLockEnd - curTime >= cdData.value)
					unit.strengthenLock = 1;
			}
			// Gold and materials are deducted only after every check has passed.
			unit.addGold(-cost);
			unit.getItemTotal(materialId, frameB);
		}
		// Reached both after a paid strengthen and in trail mode; setStrengthen also rewrites the
		// check string.
		item.setStrengthen(item.getStrengthen() + 1);
		return 1;
	}

	/**
	 * Returns 1 on success, 3 when materials are short, 4 when gold is below zero, and 5 when no
	 * free slot is left. With doDelete 0, only the checks run and nothing is consumed.
	 */
	public static int tryReplace(BattleUnit unit, Item item, byte doDelete) {
		int result = 1;
		// The material id is the MapPoint y for this item, or -1 when no row exists; findRange
		// supplies how many are needed.
		int newId = getMapY(item);
		int oldQuality = item.getQuality();
		int newQuality = item.getQuality();
		int range = findRange(item);
		int count = unit.countItems(newId, (byte) 0, (byte) 1, (byte) 0,
				(byte) 0);
		// When the material id equals the item's own key, range+1 copies are required instead of
		// range.
		if (getKeyId(item) == newId && count < range + 1)
			result = 3;
		else if (count < range)
			result = 3;
		else if (unit.getGold() < 0)
			result = 4;
		else if (unit.countEmptySlots(0, 1) == 0)
			result = 5;
		else if (doDelete == 1) {
			unit.consumeItem(item, 1);
			unit.addGold(0);
			unit.getItemTotal(newId, range);
		}
		return result;
	}

	/**
	 * usePool 0 gives a plain heap item whose release only clears its fields; any other value
	 * takes a slot from the pool.
	 */
	public static Item obtain(byte usePool) {
		return usePool == 0 ? new Item() : acquire();
	}

	/**
	 * Scans infosD rows whose level equals kind and returns an item for an exact iconId match or,
	 * failing that, for the smallest iconId above it. With iconIds 10, 30 and 50 and a target of
	 * 20, the row with 30 is used; null when none is at or above the target.
	 */
	private static Item findPooledItem(int kind, int iconId, int value) {
		int result = -1;
		for (int i = 0; i < countD; ++i) {
			if (kind == infosD[i].level) {
				if (infosD[i].iconId == iconId) {
					return Item.createItem(4, infosD[i].spriteX, 0, 0, value, 0);
				}
				if (infosD[i].iconId > iconId) {
					if (result == -1)
						result = i;
					else if (infosD[i].iconId < infosD[result].iconId)
						result = i;
				}
			}
		}
		if (result == -1)
			return null;
		else
			return Item.createItem(4, infosD[result].spriteX, 0, 0, value, 0);
	}

	/**
	 * param6 1 lets plain equipment roll a random magic attribute in createItemFrom.
	 */
	public static Item createItem(int kind, int spriteX, int quality,
			int strengthen, int action, int param6) {
		return createItemFrom(kind, spriteX, quality, strengthen, action,
				param6, null);
	}

	public static Item createItemFrom(int infoKind, int spriteX, int quality,
			int strengthen, int action, int param6, Item base) {
		int value = 0;
		Item item = null;
		// Kinds 6 and 7 are not table rows; BattleUtils builds them and only the strengthen is
		// applied here.
		byte isSpecial = (byte) ((infoKind == 6 || infoKind == 7) ? 1 : 0);
		if (isSpecial == 1) {
			if (base == null) {
				item = BattleUtils.createUnitById(spriteX);
				item.setStrengthen(strengthen);
			} else {
				item = BattleUtils.initUnit(spriteX, base);
				item.setStrengthen(strengthen);
			}
		} else {
			if (base == null) {
				item = obtain((byte) 0);
			} else {
				// Reusing a base wipes its attributes, info and values first, so nothing from its
				// previous use carries over.
				base.clearFields();
				item = base;
			}

			// Key 0,0 yields null instead of an item.
			if (infoKind != 0 || spriteX != 0) {
				item.info = findInfo(infoKind, spriteX);
				// Keys 4005, 4000 and 4001 keep their amount in attrs[1], tagged 25, 20 or 29;
				// getStat reads it from there, and quality, strengthen and action stay at their
				// defaults.
				if (isSpecialKind5(item) == 1) {
					item.attrs = new int[2];
					item.attrs[0] = 25;
					item.attrs[1] = action;
				} else if (isGold(item.info) == 1) {
					item.attrs = new int[2];
					item.attrs[0] = 20;
					item.attrs[1] = action;
				} else if (isKind4001(item) == 1) {
					item.attrs = new int[2];
					item.attrs[0] = 29;
					item.attrs[1] = action;
				} else {
					item.setQuality(quality);
					item.setStrengthen(strengthen);
					item.setAction(action);
					// A kind 3 row with extraStats[0] of 1 or 2 forces that quality; any other
					// value keeps the requested one.
					if (item.info.kind == 3) {
						value = item.info.extraStats[0];
						int quality2 = 0;
						if (value > 0 && value < 3) {
							quality2 = value;
						}
						if (quality2 > 0 && quality2 < 3) {
							item.setQuality(quality2);
						}
					} else if (item.info.kind == 2) {
						item.attrs = new int[4];
						item.attrs[0] = item.info.lookupTable[0];
						item.attrs[1] = item.info.lookupTable[1];
						item.attrs[2] = item.info.lookupTable[2];
						item.attrs[3] = item.info.lookupTable[3];
						item.setQuality(item.info.lookupTable[4]);
						item.setStrengthen(item.info.lookupTable[5]);

						if (quality != item.getQuality()
								|| strengthen != item.getStrengthen()) {
							if (quality > item.getQuality())
								item.setQuality(quality);
							if (strengthen > item.getStrengthen())
								item.setStrengthen(strengthen);
						}
					} else if (item.info.flags == 0
							&& param6 == 1) {
						// Candidate attribute ids for the random roll; the picked id goes into
						// attrs[0] and its value into attrs[1].
						int[] ruleIndexes = { 17, 18, 19, 5, 7, 1, 3, 9, 10, 12 };

						if (item.info.kind != 2) {
							item.attrs = new int[2];
							int index = ruleIndexes[GeneralUtils
									.randomBelow(ruleIndexes.length)];
							int value2 = 0;
							// Rerolls until the id fits the item: id 1 is never kept for
							// non-weapons and id 3 never for weapons.
							if (index == 1 && isWeaponKind(item) == 0)
								do
									index = ruleIndexes[GeneralUtils
											.randomBelow(ruleIndexes.length)];
								while (index == 1 && isWeaponKind(item) == 0);
							else if (index == 3 && isWeaponKind(item) == 1)
								do
									index = ruleIndexes[GeneralUtils
											.randomBelow(ruleIndexes.length)];
								while (index == 3 && isWeaponKind(item) == 1);

							switch (index) {
							default:
								break;

							case 17:
								value2 = GeneralUtils.randomInRange(10, 30);
								break;

							case 18:
								value2 = GeneralUtils.randomInRange(3, 15);
								break;

							case 19:
								value2 = GeneralUtils.randomInRange(1, 4);
								break;

							// The roll is scaled by stats[1] percent of the first ActorTable entry
							// with stats[0] 5 and the same iconId, so 50 at 80 percent gives 40;
							// the result is never below 1.
							case 5:
								value2 = GeneralUtils.randomInRange(30, 100);
								for (int i = 0; i < ActorTable.entries.length; i++) {
									if (ActorTable.entries[i].stats[0] != 5
											|| ActorTable.entries[i].iconId != item.info.iconId)
										continue;
									value2 = (value2
											* ActorTable.entries[i].stats[1] / 100);
									break;
								}

								if (value2 <= 0)
									value2 = 1;
								break;

							case 7:
								value2 = GeneralUtils.randomInRange(20, 60);
								for (int i = 0; i < ActorTable.entries.length; i++) {
									if (ActorTable.entries[i].stats[0] != 7
											|| ActorTable.entries[i].iconId != item.info.iconId)
										continue;
									value2 = (value2
											* ActorTable.entries[i].stats[1] / 100);
									break;
								}

								if (value2 <= 0)
									value2 = 1;
								break;

							// Scales by the item's own stats[1] as a percent, so a roll of 20 on a
							// base of 30 gives 6, and at least 1.
							case 1:
								value2 = (GeneralUtils.randomInRange(10, 40)
										* item.info.stats[1] / 100);

								if (value2 <= 0)
									value2 = 1;
								break;

							case 3:
								value2 = (GeneralUtils.randomInRange(6, 20)
										* item.info.stats[1] / 100);

								if (value2 <= 0)
									value2 = 1;
								break;

							case 9:
								value2 = GeneralUtils.randomInRange(1, 4);
								break;

							case 10:
								value2 = GeneralUtils.randomInRange(1, 2);
								break;

							case 12:
								value2 = GeneralUtils.randomInRange(1, 3);
								break;
							}
							item.attrs[0] = index;
							item.attrs[1] = value2;
							GeneralUtils.logIfEnabled(
									128,
									"掉落魔法装备"
											+ fullDescribe(item)
											+ ","
											+ index
											+ " ,"
											+ value2);
						}
					}
				}
			} else {
				item = null;
			}
		}
		return item;
	}

	/**
	 * Same as createItemWithValuesFrom with a fresh item as the target.
	 */
	public static Item createItemWithValues(int kind, int index, int quality,
			int strengthen, int action, int[] attrs) {
		return createItemWithValuesFrom(kind, index, quality, strengthen,
				action, attrs, null);
	}

	/**
	 * Builds the item without a random attribute, then copies the given attrs over it, resizing
	 * the array only when the lengths differ.
	 */
	public static Item createItemWithValuesFrom(int kind, int index,
			int quality, int strengthen, int action, int[] attrs, Item base) {
		Item item = createItemFrom(kind, index, quality, strengthen, action, 0,
				base);
		if (attrs != null) {
			if (item.attrs != null) {
				if (item.attrs.length != attrs.length) {
					item.attrs = null;
					item.attrs = new int[attrs.length];
				}
			} else
				item.attrs = new int[attrs.length];
			for (int i = 0; i < attrs.length; i++)
				item.attrs[i] = attrs[i];
		}
		return item;
	}

	/**
	 * The packed key is split by splitId, so 4000 becomes kind 4 and index 0.
	 */
	public static Item createItemByKind(int packed, int quality,
			int strengthen, int action, int[] attrs) {
		int[] ids = splitId(packed);
		return createItemWithValuesFrom(ids[0], ids[1], quality, strengthen,
				action, attrs, null);
	}

	public static Item createItemByKindFrom(int packed, int quality,
			int strengthen, int action, int[] attrs, Item base) {
		int[] ids = splitId(packed);
		return createItemWithValuesFrom(ids[0], ids[1], quality, strengthen,
				action, attrs, base);
	}

	/**
	 * The amount becomes the action value, which createItemFrom stores in attrs[1] for the gold
	 * key.
	 */
	public static Item createGoldFrom(int amount, Item base) {
		return createItemByKindFrom(4000, 0, 0, amount, null, base);
	}

	/**
	 * Turns an item into a list of new items: gold from the table total, strengthen materials,
	 * material 4014 and three chance-based stacks. Each chance loop grants one unit for every full
	 * 100 of its value and rolls the remainder, so 250 yields 2 or 3.
	 */
	public static ObjectList breakDown(Item item) {
		int value = 0;
		int value2 = 0;
		int value3 = 0;
		int value4 = 0;
		int value5 = 0;
		int value6 = 0;
		int value7 = 0;
		int value8 = 0;
		short multiplier = baseValues[item.info.level];
		// The table row is matched on iconId rounded down to tens, so 37 looks up tier 30.
		int tier = (item.info.iconId / 10) * 10;
		int strengthen = item.getStrengthen();
		int frame = findFrameValue(item);
		int quality = item.getQuality();
		int range = findRange(item);
		byte extraFlag = (byte) ((item.attrs != null) ? 1 : 0);
		ObjectList result = new ObjectList();
		ExpTable data = null;
		for (int i = 0; i < ExpTable.levels.length; i++) {
			if (ExpTable.levels[i].tier == tier) {
				data = ExpTable.levels[i];
				break;
			}
		}
		if (data == null)
			GeneralUtils.logIfEnabled(4, "无法获取到拆解表数据:lv==" + tier);
		// Gold is total*multiplier/delayCounter[quality]; for example 1000*24/100 gives 240 at
		// quality 0.
		value = data.total * multiplier / delayCounter[item.getQuality()];
		if (value > 0) {
			Item gold = createItemByKind(4000, 0, 0, value, null);
			result.add(gold);
		}

		// Only items that carry attributes get the extra 4014 rolls based on the row's minExp.
		if (extraFlag != 0) {
			value = 0;
			int minExp = data.minExp;
			value2 = data.minExp * multiplier / 100;
			while (value2 > 0) {
				if (GeneralUtils.randomInRange(1, 100) <= value2)
					value8++;
				value2 -= 100;
			}
		}
		// Returns a quarter of the replace material count and half of the current strengthen
		// material count.
		value = range / 4;
		value2 = frame / 2;
		value4 = value8 + value;
		if (value2 > 0) {
			Item materialA = createSimple(getPrefixId(item), value2);
			result.add(materialA);
		}
		if (value4 > 0) {
			Item extraB = createSimple(4014, value4);
			result.add(extraB);
		}
		value3 = data.maxExp * multiplier / 100;
		value5 = 0;
		while (value3 > 0) {
			if (GeneralUtils.randomInRange(1, 100) <= value3)
				value5++;
			value3 -= 100;
		}
		if (value5 > 0) {
			// Stacks are chosen by findPooledItem at this tier, so a missing row just drops that
			// reward.
			Item stackItemC = findPooledItem(2, data.tier, value5);
			if (stackItemC != null) {
				result.add(stackItemC);
			}
		}

		value3 = data.rate * multiplier / 100;
		value6 = 0;
		while (value3 > 0) {
			if (GeneralUtils.randomInRange(1, 100) <= value3)
				value6++;
			value3 -= 100;
		}
		if (value6 > 0) {
			Item stackItemD = findPooledItem(3, data.tier, value6);
			if (stackItemD != null) {
				result.add(stackItemD);
			}
		}

		value3 = data.bonus;
		value7 = 0;
		while (value3 > 0) {
			if (GeneralUtils.randomInRange(1, 100) <= value3)
				value7++;
			value3 -= 100;
		}
		if (value7 > 0) {
			Item mat = createItemByKind(3054, 0, 0, value7, null);
			result.add(mat);
		}

		return result;
	}

	/**
	 * Describes an item known only by its packed key through a pooled helper that is released
	 * before returning.
	 */
	public static String describeByKind(int packed, byte param3, byte qualityA,
			byte param5, byte param6, byte param7) {
		Item helper = createItemByKindFrom(packed, 0, 0, 1, null, acquire());
		String result = describeItem(helper, (byte) 0, (byte) 1, param5,
				(byte) 0, param7);
		helper.release();
		return result;
	}

	/**
	 * Equipment text is built from its parts: set name from spriteY, type name when spriteY is
	 * below 80, and "+N" for strengthen except on rings and necklaces. Other items use their label
	 * plus " X count" when getStat exceeds 1; a null item gives null.
	 */
	public static String describeItem(Item item, byte param3, byte param4,
			byte param5, byte param6, byte param7) {

		StringBuffer text = null;
		String typeFirst = null;
		if (item == null) {
			typeFirst = null;
		} else {
			text = GeneralUtils.obtainStringBuffer();

			if (item.info.flags == 0) {
				if (param3 == 1)
					text.append(emptyText());
				if (param4 == 1) {
					text.append(TableManager.findNameByInt(item.info.spriteY));
				}
				if (item.info.spriteY < 80 && param5 == 1) {
					text.append(getTypeName(item));
				}
				if (param6 == 1 && isEquipKind7Or8(item) == 0
						&& item.getStrengthen() > 0) {
					text.append("+");
					text.append(item.getStrengthen());
				}
			} else {
				text.append(item.info.label);

				int scaleByQuality = item.getStat();
				if (param7 == 1 && scaleByQuality > 1) {
					text.append(" X ");
					text.append(scaleByQuality);
				}
			}
			typeFirst = text.toString();
		}
		return typeFirst;
	}

	/**
	 * attrs grows to at least two entries and keeps any existing values; only the first pair and
	 * the enchant are overwritten.
	 */
	public static void setAttrValues(Item item, int mapId, int value,
			int action, byte enchant) {
		if (item.attrs == null) {
			item.attrs = new int[2];
		} else if (item.attrs.length < 2) {
			int[] attrs2 = new int[2];
			for (int i = 0; i < item.attrs.length; ++i) {
				attrs2[i] = item.attrs[i];
			}
			item.attrs = null;
			item.attrs = attrs2;
		}

		item.attrs[0] = mapId;
		item.attrs[1] = value;

		item.setEnchant(enchant);
	}

	/**
	 * With param3 1, copies the other item's first attribute, capped at the DropRule maximum for
	 * this item, then tries to carry over its strengthen. A higher strengthen from a worse quality
	 * tier moves across unchanged. Otherwise a ColorRange penalty is subtracted, the result is
	 * kept at least as high as the item's own, and it falls to 1 when nothing is left.
	 */
	public static void mergeAttr(Item item, Item other, byte param3) {
		if (param3 == 1) {
			if (other.attrs != null && other.attrs[0] != 0) {
				if (item.attrs == null)
					item.attrs = new int[other.attrs.length];
				item.setEnchant(other.getEnchant());
				item.attrs[0] = other.attrs[0];
				int val = DropRule.findDropItem(item.info.level,
						item.info.iconId, item.attrs[0], item.getEnchant());
				item.attrs[1] = other.attrs[1] > val ? val : other.attrs[1];
			}
		}
		byte bonus = animFrame[other.getQuality()];
		byte targetQuality = animFrame[item.getQuality()];
		int strengthen = item.getStrengthen();
		short sumStrengthen = -1;
		if (other.getStrengthen() > item.getStrengthen()) {
			if (bonus < targetQuality) {
				if (other.getStrengthen() > item.getStrengthen())
					sumStrengthen = other.getStrengthen();
				else
					sumStrengthen = item.getStrengthen();
			} else {
				byte chance = 0;
				chance = ColorRange.lookup(other.getStrengthen(),
						bonus + targetQuality);
				// Example: other strengthen 20, penalty 5 and own strengthen 12 give 15; with a
				// penalty of 20 the result is 1.
				if (other.getStrengthen() - chance <= 0)
					sumStrengthen = 1;
				else if (other.getStrengthen() - chance < item.getStrengthen())
					sumStrengthen = item.getStrengthen();
				else
					sumStrengthen = (short) (other.getStrengthen() - chance);
			}
		}
		if (sumStrengthen > 0) {
			item.setStrengthen(sumStrengthen);
		}
	}

	/**
	 * Drops the node's sprite reference and animation state and frees the node for spawnNode by
	 * nulling its owner; index -1 means the node is idle.
	 */
	private static void resetNode(SearchNode node) {
		if (node.item != null) {
			if (node.item.frameSet != null)
				node.item.frameSet.decRef();
			node.item.frameSet = null;
			node.item.ended = 0;
			node.item.frameIndex = 0;
			node.item.stateIndex = 0;
		}
		if (node.owner != null) {
			node.owner = null;
		}
		node.index = -1;
	}

	/**
	 * Lets a boss take landed drops (index 1) whose square, five tiles from the drop's point in
	 * each direction, overlaps the boss's first frame box. A taken drop moves to index 2 and plays
	 * state 5 until drawNodes removes it.
	 */
	public static void collectPickups(BattleUnit boss) {
		boolean dropsRemoved = false;
		if (BattleUnit.isBoss(boss) != 0) {
			if (activeNodes.size > 0) {
				int pickupRadius = GameMap.tileSize * 5;
				// Despite the names, itemBox holds the boss bounds and bossBox holds the drop's
				// pickup square.
				Rect2 itemBox = GeneralUtils.obtainLineSegment();
				Rect2 bossBox = GeneralUtils.obtainLineSegment();
				Rect2[] boxes = GeneralUtils.obtainSegmentArray(10);
				boss.getFrameBounds(boxes);
				// When mirrored, the frame box is flipped inside the cell width so it stays on the
				// side the boss faces.
				if (boss.mirrorFlag == 1) {
					itemBox.left = boss.posX
							+ (GameMap.cellSize - (boxes[0].left + boxes[0].width));
				} else {
					itemBox.left = boss.posX + boxes[0].left;
				}
				itemBox.top = boss.posY + boxes[0].top;
				itemBox.right = itemBox.left + boxes[0].width;
				itemBox.bottom = itemBox.top + boxes[0].height;

				// Saving is held off while items move into the boss's storage, and a save is
				// written only when at least one drop was taken.
				SaveManager.lockSave();
				for (int i = 0; i < activeNodes.size; i++) {
					SearchNode node = (SearchNode) activeNodes.items[i];
					if (node.index == 1) {
						bossBox.left = node.heuristic - pickupRadius;
						bossBox.top = node.score - pickupRadius;
						bossBox.right = node.heuristic + pickupRadius;
						bossBox.bottom = node.score + pickupRadius;
						
						if (Rect2.overlaps(itemBox, bossBox)) {
							if (boss.storeItem(node.owner, (byte) 1, (byte) 1,
									(byte) 1) == 1) {
								node.index = 2;
								node.item.setState(5);
								dropsRemoved = true;
							} else {
								RaceMessage.createMessageByIndex((byte) 3);
							}
						}
					}
				}

				SaveManager.unlockSave();

				if (dropsRemoved == true) {
					SaveManager.updateSaveSafe(SaveManager.saveSlot, 16);
				}
			}
		}
	}

	/**
	 * Draws each drop at its map point minus the camera offset; node.cost packs sheet*1000+frame
	 * for the icon. Index 0 is falling with the stateB overlay, 1 is landed with the stateC marker
	 * and 2 is being collected with stateA.
	 */
	public static void drawNodes(CanvasHolder canvas) {
		int stateA = sprite.indexOfState(10);
		int stateB = sprite.indexOfState(11);
		int stateC = sprite.indexOfState(12);
		for (int i = 0; i < activeNodes.size; i++) {
			SearchNode node = (SearchNode) activeNodes.items[i];
			if (node != null) {
				int frame = node.cost % 1000;
				int sheet = node.cost / 1000;
				switch (node.index) {
				case 0:
					Sprite.drawBlock(sprite, canvas, sheet, node.item.frameIndex,
							frame, node.heuristic - GameMap.current.offsetX,
							node.score - GameMap.current.offsetY);
					Sprite.drawBlock(sprite, canvas, stateB, node.item.frameIndex,
							-1, node.heuristic - GameMap.current.offsetX,
							node.score - GameMap.current.offsetY);
					break;
				case 1:
					Sprite.drawBlock(sprite, canvas, sheet, node.item.frameIndex,
							frame, node.heuristic - GameMap.current.offsetX,
							node.score - GameMap.current.offsetY);
					Sprite.drawBlock(sprite, canvas, stateC, DangleScreen.fontId,
							-1, node.heuristic - GameMap.current.offsetX,
							node.score - GameMap.current.offsetY);
					break;
				case 2:
					Sprite.drawBlock(sprite, canvas, stateA, node.item.frameIndex,
							-1, node.heuristic - GameMap.current.offsetX,
							node.score - GameMap.current.offsetY);
					break;
				}

				node.item.advance();
				// When an animation ends, a falling drop lands and restarts at state 0, while a
				// collected drop is reset and removed; i-- makes the node that moved into slot i
				// get drawn next.
				if (node.item.ended == 1) {
					if (node.index == 0) {
						node.index = 1;
						node.item.setState(0);
					} else if (node.index == 2) {
						node.index = -1;
						resetNode(node);
						activeNodes.removeAt(i--);
					}
				}
			}
		}
	}

	/**
	 * -1 means no icon; otherwise the key splits into sheet and block.
	 */
	public static void drawSpriteAt(CanvasHolder canvas, int packed, int x,
			int y) {
		if (packed != -1) {
			int sheet = packed / 1000;
			int block = packed % 1000;
			Sprite.drawBlock(sprite, canvas, sheet, 0, block, x, y);
		}
	}

	public static void drawLabeledCell(CanvasHolder canvas, int infoKind,
			int infoLevel, int tier, int value, int x, int y, int style,
			String label, String bottomLabel, String labelA, String labelB,
			short[] topColor, short[] centerColor, short[] leftColor,
			short[] rightColor, byte param) {
		// With param 1 the icon moves right by labelA's width plus 2, so the left label has room.
		if (param == 1)
			if (labelA != null) {
				int val = Painter.measureText(labelA);
				x += 2 + val;
			}
		// labelA goes left of the icon and labelB right of it, both at half the icon height; label
		// goes above it and bottomLabel below it, centred on the icon width.
		int[] size = drawSlotIcon(canvas, infoKind, infoLevel, tier, value, x,
				y, style, (byte) 0, 0, null);
		if (labelA != null) {
			int btmY = y + (size[1] / 2);
			Painter.setColorFromArray(canvas, leftColor);
			Painter.drawText(canvas, labelA, x - 4, btmY, 18);
		}

		if (labelB != null) {
			int btmX = x+ size[0] + 4;
			int btmY = y + (size[1] / 2);
			Painter.setColorFromArray(canvas, rightColor);
			Painter.drawText(canvas, labelB, btmX, btmY, 17);
		}

		if (label != null) {
			int btmX = x + size[0] / 2;
			Painter.setColorFromArray(canvas, topColor);
			Painter.drawText(canvas, label, btmX, y - 4, 36);
		}

		if (bottomLabel != null) {
			int btmX = x + size[0] / 2;
			int btmY = y + size[1] + 4;
			Painter.setColorFromArray(canvas, centerColor);
			Painter.drawText(canvas, bottomLabel, btmX, btmY, 40);
		}
	}

	/**
	 * Lays out an info panel: the icon, then text lines to its right, each line one line spacing
	 * plus 2 below the last. The heading is colored by quality; only the first detail text is
	 * drawn, and effects are drawn only when param is 1.
	 */
	public static void drawItemInfo(CanvasHolder canvas, Item item, int x,
			int y, byte param) {
		StringBuffer buffer = GeneralUtils.obtainStringBuffer();

		int[] iconSize = drawItemSlotLabeled(canvas, item, x, y + 10,
				(int) FLAG_BACKGROUND, '\0', (byte) 0, 0, 0, null);

		String heading = describeItem(item, (byte) 1, (byte) 1, (byte) 1,
				(byte) 1, (byte) 0);

		int textAnchor = iconSize[0] + x + 20;

		Painter.initFont(0);
		Painter.setColorFromArray(canvas, pickArray(item.getQuality()));
		Painter.drawText(canvas, heading, textAnchor, y, 0);

		y += Painter.getLineSpacing() + 2;

		Painter.initFont(1);

		String levelText = levelText(item);
		buffer.append(levelText);
		buffer.append(" ");

		String typeText = getTypeName(item);
		buffer.append(typeText);

		Painter.setColorFromArray(canvas, DangleScreen.textColor);
		Painter.drawText(canvas, buffer.toString(), textAnchor, y, 0);

		buffer.setLength(0);

		y += Painter.getLineSpacing() + 2;

		String[] details = getDetailTexts(item);
		if (details != null) {
			Painter.drawText(canvas, details[0], textAnchor, y, 0);
			y += Painter.getLineSpacing() + 2;
		}

		if (param == 1 && item.attrs != null) {
			String[] effectLines = getEffectTexts(item);
			if (effectLines != null && effectLines[0] != null) {
				int lineHeight = Painter.getLineSpacing() + 2;

				// Rings and necklaces list every effect line in one color; other equipment shows
				// only the first line, colored by the tier of its DropRule.
				if (isEquipKind7Or8(item) == 1) {
					Painter.setColorFromArray(canvas, DangleScreen.LIST_CLIP);
					for (int i = 0; i < effectLines.length; i++) {
						if (effectLines[i] == null)
							break;
						Painter.drawText(canvas, effectLines[i], textAnchor, y,
								0);
						y += lineHeight;
					}
				} else {
					DropRule rule = DropRule.findDropRule(item.info.level,
							item.info.iconId, item.attrs[0], item.getEnchant());
					Painter.setColorFromArray(canvas,
							DangleScreen.colorTable[rule.tier - 1]);
					Painter.drawText(canvas, effectLines[0], textAnchor, y, 0);
				}
			}
		}

		Painter.initDefaultFont(canvas);
	}

	/**
	 * A null item still draws an empty cell with key -1; otherwise the icon key is info.width, the
	 * badge is strengthen and the tier is quality.
	 */
	public static void drawItemCell(CanvasHolder canvas, Item item, int x,
			int y, int param5, String label, String bottomLabel,
			String labelA, String labelB, short[] topColor, short[] bottomColor,
			short[] leftColor, short[] rightColor, byte param) {

		short iconId = -1;
		byte quality = -1;
		int amount = 0;
		short strengthen = 0;

		if (item != null) {
			iconId = item.info.width;
			quality = item.getQuality();
			amount = item.getActionValue();
			strengthen = item.getStrengthen();
		}

		drawLabeledCell(canvas, iconId, strengthen, quality, amount, x, y, param5, label, bottomLabel,
				labelA, labelB, topColor, bottomColor, leftColor, rightColor, param);
	}

	/**
	 * With out null a new array comes from getBlockXYCopy; otherwise getFrameSize fills out.
	 * Returns null for key -1.
	 */
	public static int[] frameData(int packed, int[] out) {
		int[] result = null;
		if (packed != -1) {
			int sheet = packed / 1000;
			int block = packed % 1000;
			if (out == null)
				result = sprite.getBlockXYCopy(sheet, 0, block);
			else
				result = sprite.getFrameSize(sheet, 0, block, out);
		}
		return result;
	}

	/**
	 * Converts attribute pairs into effect id and value pairs in effectScratch, which holds up to
	 * five pairs. Percent ids 2 and 4 become flat ids 1 and 3 through the summed range: 10 percent
	 * of a sum of 500 gives 50. Ids 44 to 47 map to 2, 4, 6 and 8.
	 */
	public static int[] buildEffectSlots(Item item, int param2, int param3) {
		int[] effects = effectScratch;
		int[] stats = effectRange(item, 1, param2, param3);
		int sum = stats[0] + stats[1] + stats[2];

		for (int i = 0; i < 10; ++i) {
			effects[i] = 0;
		}

		if (item.attrs != null) {
			int slot = 0;
			for (int i = 0; i < item.attrs.length; i += 2) {
				switch (item.attrs[i]) {
				case 2: {
					effects[slot] = 1;
					effects[slot + 1] = item.attrs[i + 1] * sum / 100;
					break;
				}

				case 4: {
					effects[slot] = 3;
					effects[slot + 1] = item.attrs[i + 1] * sum / 100;
					break;
				}

				case 44: {
					effects[slot] = 2;
					effects[slot + 1] = item.attrs[i + 1];
					break;
				}

				case 45: {
					effects[slot] = 4;
					effects[slot + 1] = item.attrs[i + 1];
					break;
				}

				case 46: {
					effects[slot] = 6;
					effects[slot + 1] = item.attrs[i + 1];
					break;
				}

				case 47: {
					effects[slot] = 8;
					effects[slot + 1] = item.attrs[i + 1];
					break;
				}

				default: {
					effects[slot] = item.attrs[i];
					effects[slot + 1] = item.attrs[i + 1];
					break;
				}
				}

				slot += 2;
			}
		}

		return effects;
	}

	/**
	 * Returns a shared triple [base, 0, bonus]. For equipment other than rings and necklaces the
	 * base is stats[1] and the bonus is the table offset at column param4 times param3, so base
	 * 100, offset 5 and strengthen 3 give [100, 0, 15]. Rings and necklaces get zeros, and other
	 * items get [stats[param2], 0, 0].
	 */
	public static int[] effectRange(Item item, int param2, int param3,
			int param4) {
		int val1 = 0;
		int val2 = 0;
		int val3 = 0;
		int result[] = originX;
		originX[2] = 0;
		originX[1] = 0;
		originX[0] = 0;

		if (item.info.flags == 0) {
			if (isEquipKind7Or8(item) == 0) {
				ActionFrameTable row = ActionFrameTable
						.findByGroupAndRange(item.info.level,
								item.info.iconId);
				val1 = item.info.stats[1];
				val2 = row.offsetsY[param4];
				val3 = val2 * param3;
			}
			originX[0] = val1;
			originX[2] = val3;
			originX[1] = 0;
		} else {
			originX[0] = item.info.stats[param2];

		}
		return result;
	}

	/**
	 * Counts the pieces in source, or the unit's equipment, that share the item's set id in
	 * spriteY. Then it writes five ints per active suit row into a 50-int array: whether the count
	 * is reached, pieces needed, stat id (44 to 47 remapped), value and set id. Unused entries
	 * stay 0.
	 */
	public static int[] matchingSetEffects(Item item, BattleUnit unit,
			Item[] source) {
		int[] result = new int[50];
		int count = 0;
		int j = 0;

		if (unit == null)
			count = 0;
		else if (isEquipType(item) == 0) {
			count = 0;
		} else {
			if (source == null)
				source = unit.equipList;
			int targetQuality = item.getQuality();
			int targetSpriteY = item.info.spriteY;
			for (j = 0; j < source.length; j++) {
				Item store = source[j];
				if (store != null
						&& store.info.spriteY == targetSpriteY) {
					count++;
				}
			}
		}
		j = 0;
		for (int i = 0; i < Item.attrRuleCount; i++) {
			if (Item.timedEvents[i].amount == item.info.spriteY) {
				// Rows with stat id 0 are skipped, so a zero in the stat column marks where the
				// output ends.
				if (Item.timedEvents[i].level == 0)
					continue;
				result[j] = 0;
				if (count >= Item.timedEvents[i].kind)
					result[j] = 1;
				result[++j] = Item.timedEvents[i].kind;
				result[++j] = Item.timedEvents[i].level;

				switch (result[j]) {
				case 44:
					result[j] = 2;
					break;
				case 45:
					result[j] = 4;
					break;
				case 46:
					result[j] = 6;
					break;
				case 47:
					result[j] = 8;
					break;
				}
				result[++j] = Item.timedEvents[i].time;
				result[++j] = Item.timedEvents[i].amount;
				j++;
			}
		}
		return result;
	}

	/**
	 * Reads anchor points for badge, label, overlay and timer from renderer state 31, in the frame
	 * chosen by iconMode. It returns the slot size from DangleScreen offsets in the shared
	 * iconScratch, and with a null canvas it only measures. Anchors are cast to byte, so they must
	 * stay within -128..127.
	 */
	public static int[] drawSlotIcon(CanvasHolder canvas, int itemKey,
			int badge, int tierValue, int amount, int x, int y, int style,
			byte iconMode, int progress, String extraText) {
		int[] result = iconScratch;
		int spriteIndex = DangleScreen.renderer.indexOfState(31);
		int centerX = 0;
		int centerY = 0;
		int infoAnchorX = 0;
		int infoAnchorY = 0;
		int tierAnchorX = 0;
		int tierAnchorY = 0;
		int overlayAnchorX = 0;
		int overlayAnchorY = 0;
		int labelAnchorX = 0;
		int labelAnchorY = 0;
		int badgeAnchorX = 0;
		int badgeAnchorY = 0;
		int[] coordBuffer = GeneralUtils.obtainIntArray(2);
		int[] scaledOffset = null;
		int offsetX2 = 0;
		int offsetY2 = 0;
		int[] scaledInfo = null;
		int scaledFrameId = 0;

		switch (iconMode) {
		case 0:
			scaledFrameId = 1;
			scaledOffset = DangleScreen.getOffsets(0, 1);
			break;
		case 1:
			scaledFrameId = 0;
			scaledOffset = DangleScreen.getOffsets(0, 0);
			break;
		case 2:
			scaledFrameId = 2;
			scaledOffset = DangleScreen.getOffsets(0, 2);
			break;
		case 3:
			scaledFrameId = 3;
			scaledOffset = DangleScreen.getOffsets(0, 3);
			break;
		case 7:
			scaledFrameId = 7;
			scaledOffset = DangleScreen.getOffsets(0, 13);
			break;
		}

		offsetX2 = (byte) scaledOffset[0];
		offsetY2 = (byte) scaledOffset[1];

		int[] frameOffset = DangleScreen.getOffsets(0, 4);
		tierAnchorX = (byte) frameOffset[0];
		tierAnchorY = (byte) frameOffset[1];

		scaledInfo = Sprite.getBlockXYInto(DangleScreen.renderer,
				spriteIndex, scaledFrameId, 1, coordBuffer);
		centerX = (byte) scaledInfo[0];
		centerY = (byte) scaledInfo[1];

		scaledInfo = Sprite.getBlockXYInto(DangleScreen.renderer,
				spriteIndex, scaledFrameId, 3, scaledInfo);
		infoAnchorX = (byte) scaledInfo[0];
		infoAnchorY = (byte) scaledInfo[1];

		scaledInfo = Sprite.getBlockXYInto(DangleScreen.renderer,
				spriteIndex, scaledFrameId, 2, scaledInfo);
		overlayAnchorX = (byte) scaledInfo[0];
		overlayAnchorY = (byte) scaledInfo[1];

		scaledInfo = Sprite
				.getBlockXYInto(DangleScreen.renderer, spriteIndex, scaledFrameId, 4, scaledInfo);
		labelAnchorX = (byte) scaledInfo[0];
		labelAnchorY = (byte) scaledInfo[1];

		scaledInfo = Sprite.getBlockXYInto(DangleScreen.renderer, spriteIndex, scaledFrameId, 5, scaledInfo);
		badgeAnchorX = (byte) scaledInfo[0];
		badgeAnchorY = (byte) scaledInfo[1];

		result[0] = offsetX2;
		result[1] = offsetY2;

		if (canvas != null) {
			if ((FLAG_BACKGROUND & style) != 0) {
				Sprite.drawBlock(DangleScreen.renderer, canvas, spriteIndex, scaledFrameId, 0, x, y);
				// The tier marker draws only when there is an item and tierValue is above 0, using
				// block tierValue-1.
				if (itemKey != -1 && tierValue > 0) {
					Sprite.drawBlock(DangleScreen.renderer, canvas, spriteIndex,5, tierValue - 1, 
							x + labelAnchorX,y + labelAnchorY);
				}
			}
			if ((FLAG_NAME & style) != 0 && extraText != null) {
				Painter.setColorFromArray(canvas, pickArray(tierValue));
				Painter.drawText(canvas, extraText, x + labelAnchorX
						+ offsetX2 + 4, y + labelAnchorY + offsetY2 / 2, 17);
			}
			if (itemKey != -1) {
				int sheet = itemKey / 1000;
				int local = itemKey % 1000;
				Sprite.drawBlock(sprite, canvas, sheet, 0, local,
						infoAnchorX + x, infoAnchorY + y);
				if ((FLAG_D & style) != 0) {
					if (amount > 1)
						DangleScreen.drawGlyphOffset(canvas, 1, x + offsetX2, y
								+ offsetY2, amount, 6);
				}
				if ((FLAG_TOP & style) != 0) {
					if (badge > 0) {
						StringBuffer tmpBuffer = GeneralUtils
								.obtainStringBuffer();
						tmpBuffer.append("+");
						tmpBuffer.append(badge);
						DangleScreen.drawTextBlock(canvas, 14, x + badgeAnchorX,
								y + badgeAnchorY, tmpBuffer, 10);
						tmpBuffer.setLength(0);
					}
				}
			}
			if ((FLAG_OVERLAY & style) != 0)
				Sprite.drawBlock(DangleScreen.renderer, canvas, spriteIndex, 6, 0, x + centerX, y
						+ centerY);
			if ((FLAG_ALL & style) != 0) {
				DangleScreen.drawSpriteFrame(canvas, 12, x, y, offsetX2,
						offsetY2, (byte) 1, style);
			}
			if ((FLAG_CROSSED & style) != 0) {
				Painter.setColorFromArray(canvas, DangleScreen.colorRed);
				Painter.drawLineSegment(canvas,
						x + labelAnchorX,
						y + labelAnchorY,
						x + labelAnchorX + 16,
						y + labelAnchorY
								+ 16);
				Painter.drawLineSegment(canvas,
						x + labelAnchorX,
						y + labelAnchorY
								+ 16,
						x + labelAnchorX + 16,
						y + labelAnchorY);
			}
			if ((DISABLED_DELAYS & style) != 0) {
				if (progress > 0) {
					int iconX = x + overlayAnchorX;
					int iconY = y + overlayAnchorY;
					Sprite.drawBlock(DangleScreen.renderer, canvas, spriteIndex, 4, 0, iconX,
							iconY);
					Painter.initFont(3);
					Painter.setColorFromArray(canvas, DangleScreen.textColor);

					// Progress is shown in whole hundreds, so 250 displays as 2.
					Painter.drawText(
							canvas,
							(new StringBuilder()).append(progress / 100)
									.toString(), iconX + tierAnchorX / 2,
							iconY + tierAnchorY / 2, 48);

					Painter.initDefaultFont(canvas);
				}
			}
			if ((FLAG_SIDE & style) != 0) {
				DangleScreen.drawGlyphAt(canvas, 9, x + offsetX2, y + offsetY2, '勾', 6);
			}
			if ((FLAG_BOTTOM & style) != 0) {
				DangleScreen.drawCursor(canvas, 0, x + offsetX2 / 2, y
						+ offsetY2 / 2, 0);
			}
		}

		return result;
	}

	/**
	 * Forwards to drawSlotIcon with no extra text.
	 */
	public static int[] drawSlotIconAt(CanvasHolder canvas, int itemKey,
			int badge, int tierValue, int amount, int x, int y, int style,
			char iconKey, byte iconMode, int progress, int tick) {
		return drawSlotIcon(canvas, itemKey, badge, tierValue, amount, x, y, style,
				iconMode, progress, null);
	}

	public static int[] drawItemSlotAt(CanvasHolder canvas, Item item, int x,
			int y, int style, char iconKey, byte iconMode, int progress, int tick) {
		return drawItemSlotLabeled(canvas, item, x, y, style, iconKey,
				iconMode, progress, 0, null);
	}

	/**
	 * Packs add 4000 to the icon key, moving it four sheets on. Note the argument order:
	 * strengthen goes to badge, quality to tierValue and the action value to amount.
	 */
	public static int[] drawItemSlotLabeled(CanvasHolder canvas, Item item,
			int x, int y, int style, char iconKey, byte iconMode,
			int progress, int tick, String text) {
		int id = -1;
		int badge = -1;
		int tier = 0;
		int amount = 0;
		if (item != null) {
			id = item.info.width;
			badge = item.getQuality();
			tier = item.getActionValue();
			amount = item.getStrengthen();
			if (isPackKind(item) == 1)
				id += 4000;
		}
		return drawSlotIcon(canvas, id, amount, badge, tier, x, y, style,
				iconMode, progress, text);
	}

	/**
	 * Bit 0x20 requires info, quality, strengthen, action and enchant to match, and attributes
	 * decide only when both arrays exist with equal lengths. Otherwise each set bit (1 info, 2
	 * quality, 4 strengthen, 16 enchant, 8 action) adds one required match, and 0 matches
	 * anything.
	 */
	public static byte compareItems(Item item, Item item2, byte param3) {
		byte result = 0;
		if ((param3 & 0x20) != 0) {
			if (item.info == item2.info
					&& item.getQuality() == item2.getQuality()
					&& item.getStrengthen() == item2.getStrengthen()
					&& item.getActionValue() == item2.getActionValue()
					&& item.getEnchant() == item2.getEnchant()) {
				if (item.attrs != null
						&& item2.attrs != null) {
					int len = item.attrs.length;
					if (len == item2.attrs.length) {
						for (int i = 0; i < len; ++i) {
							if (item.attrs[i] != item2.attrs[i]) {
								result = 0;
								return result;
							}
						}
					}
				}
				result = 1;
			}
		} else if (((param3 & 1) == 0 || item.info == item2.info)
				&& ((param3 & 2) == 0 || item.getQuality() == item2.getQuality())
				&& ((param3 & 4) == 0 || item.getStrengthen() == item2
						.getStrengthen())
				&& ((param3 & 16) == 0 || item.getEnchant() == item2
						.getEnchant())
				&& ((param3 & 8) == 0 || item.getActionValue() == item2
						.getActionValue())) {
			result = 1;
		}
		return result;
	}

	/**
	 * Resets the shared rows, then for equipment builds "wear N pieces" labels and places each
	 * suit effect text in the row for its piece count, marking active rows. Returns 1 when any
	 * effect exists. Piece counts must stay below 10 and each row holds at most 5 texts.
	 */
	public static byte buildAttrTexts(Item item, BattleUnit entity) {
		byte result = 0;
		String spriteY = null;
		int i = 0;
		int j = 0;

		for (i = 0; i < rowState.length; ++i) {
			rowState[i][0] = 0;
			rowState[i][1] = 0;
			labels[i] = null;
			for (j = 0; j < rowTexts[i].length; ++j) {
				rowTexts[i][j] = null;
			}
		}
		if (isEquipType(item) != 0) {
			short selectId = item.info.iconId;
			int[] data = matchingSetEffects(item, entity, null);
			spriteY = emptyText();
			String typeText = TableManager.findNameByInt(item.info.spriteY);
			String typeFirst = String.valueOf(spriteY) + typeText;
			for (i = 0; i < labels.length; ++i) {
				labels[i] = (new StringBuilder("*佩戴")).append(typeText).append(i)
						.append("件").toString();
			}
			for (i = 0; i < data.length; i += 5) {
				if (data[i + 2] != 0) {
					result = 1;
					int suitElement = data[i + 1];
					String[] suitStats = getStatNames(data[i + 2]);
					if (data[i + 0] == 1) {
						rowState[suitElement][1] = 1;
					} else {
						rowState[suitElement][1] = 0;
					}
					rowTexts[suitElement][rowState[suitElement][0]] = (new StringBuilder(
							String.valueOf(suitStats[0]))).append(suitStats[2])
							.append(data[i + 3]).append(suitStats[1])
							.toString();

					rowState[suitElement][0]++;
				}
			}
		}
		return result;
	}

	/**
	 * Gives the id of the row's main stat as later named by getStatNames: 1 damage, 3 defense, 5
	 * life, 7 mana, 6 life percent and 8 mana percent.
	 */
	private static int typeFlag(UnitInfo info) {
		int result = 0;
		if (info.flags == 0) {
			switch (info.level) {
			case 0:
			case 1:
			case 2:
			case 5: {
				result = 1;
				break;
			}

			case 3: {
				result = 3;
				break;
			}

			case 4: {
				result = 7;
				break;
			}

			case 6: {
				result = 5;
				break;
			}
			}

		} else if (info.flags == 1) {
			switch (info.level) {
			case 2: {
				result = 5;
				break;
			}

			case 3: {
				result = 7;
				break;
			}

			case 4: {
				result = 6;
				break;
			}

			case 5: {
				result = 8;
				break;
			}
			}
		}
		return result;
	}

	/**
	 * Tries the index equal to code first and falls back to a linear search on spriteX, so the
	 * tables need not be dense. Returns null when nothing matches.
	 */
	private static UnitInfo findInfo(int kind, int code) {
		UnitInfo[] source = null;
		int volume = 0;
		switch (kind) {
		case 1: {
			volume = countA;
			source = infosA;
			break;
		}

		case 2: {
			volume = countB;
			source = infosB;
			break;
		}

		case 3: {
			volume = countC;
			source = infosC;
			break;
		}

		case 4: {
			volume = countD;
			source = infosD;
			break;
		}

		default:
			break;
		}

		if (source == null) {
			GeneralUtils.logIfEnabled(
					4,
					(new StringBuilder("创建物品失败:")).append(kind).append(",")
							.append(code).toString());
		}

		byte mismatch = 0;
		int stage = 0;
		UnitInfo result = null;
		if (code < 0 || code >= source.length
				|| source[code].spriteX != code) {
			mismatch = 1;
		} else {
			result = source[code];
		}

		if (mismatch == 1) {
			result = null;
			for (stage = 0; stage < source.length; ++stage) {
				if (code == source[stage].spriteX) {
					result = source[stage];
					break;
				}
			}
		}

		if (result == null) {
			GeneralUtils.logIfEnabled(
					4,
					(new StringBuilder("创建物品失败2:")).append(kind).append(",")
							.append(code).toString());
		}

		return result;
	}

	public static Item createSpecialFrom(int amount, Item base) {
		return createItemByKindFrom(4005, 0, 0, amount, null, base);
	}

	/**
	 * Builds the item at the MapPoint x key and carries strengthen the way mergeAttr does, with 1
	 * when the penalty leaves nothing. Attributes and enchant are copied except for rings and
	 * necklaces; returns null when no next key exists.
	 */
	public static Item cloneForNextLevel(Item item) {
		int targetLvl = MapPoint.getXById(getKeyId(item));
		short bestStrengthen = 1;
		if (targetLvl != -1) {
			Item newItem = createItemByKind(targetLvl, 0, 0, 1, null);
			byte currentLvl = animFrame[item.getQuality()];
			byte targetQuality = animFrame[newItem.getQuality()];
			int currentStrengthen = newItem.getStrengthen();

			if (item.getStrengthen() > newItem
					.getStrengthen()) {
				if (currentLvl < targetQuality) {
					if (item.getStrengthen() > newItem
							.getStrengthen())
						bestStrengthen = item.getStrengthen();
					else
						bestStrengthen = newItem
								.getStrengthen();
				} else {
					int refineLvl = currentLvl + targetQuality;
					byte finalStrengthen = ColorRange.lookup(item.getStrengthen(),
							refineLvl);

					if (item.getStrengthen() - finalStrengthen > 0) {
						if (item.getStrengthen() - finalStrengthen < newItem
								.getStrengthen())
							bestStrengthen = newItem
									.getStrengthen();
						else
							bestStrengthen = (short) (item
									.getStrengthen() - finalStrengthen);
					}
				}
			} else {
				// -1 keeps the new item's own strengthen when the old one is not higher.
				bestStrengthen = -1;
			}
			if (bestStrengthen == -1)
				newItem.setStrengthen(newItem.getStrengthen());
			else {
				newItem.setStrengthen(bestStrengthen);
			}
			if (item.attrs != null && isEquipKind7Or8(item) == 0) {
				if (newItem.attrs == null ||
						newItem.attrs.length != item.attrs.length) {
					newItem.attrs = null;
					newItem.attrs = new int[item.attrs.length];
				}
				for (int i = 0; i < item.attrs.length; ++i) {
					newItem.attrs[i] = item.attrs[i];
				}
				newItem.setEnchant(item.getEnchant());
			}

			return newItem;
		} else
			return null;
	}

	/**
	 * Places a drop at value,value2. Below 200 active it takes a free node, searching upward from
	 * the active count and then downward. When the list is full it evicts the oldest node,
	 * releasing its item. The drop starts falling at index 0 with animation state 6.
	 */
	public static void spawnNode(Item item, int value, int value2) {
		SearchNode node = null;
		if (activeNodes.size < 200) {
			int i = activeNodes.size;
			for (i = activeNodes.size; i < nodePool.length; i++) {
				if (nodePool[i].owner == null) {
					activeNodes.add(nodePool[i]);
					node = nodePool[i];
					break;
				}
			}
			if (node == null) {
				for (i = activeNodes.size; i >= 0; i--) {
					if (nodePool[i].owner == null) {
						activeNodes.add(nodePool[i]);
						node = nodePool[i];
						break;
					}
				}
			}
		} else {
			int i = 0;

			node = (SearchNode) activeNodes.items[i];
			if (node.owner != null)
				node.owner.release();
			resetNode(node);
			activeNodes.removeAt(i);
			activeNodes.add(node);
		}
		node.owner = item;
		node.heuristic = (short) value;
		node.score = (short) value2;
		node.cost = item.info.width;

		if (node.item == null) {
			node.item = new EquipSwitcher(5, sprite);
		}
		node.item.frameSet = sprite;
		// Each node holds one sprite reference, which resetNode gives back.
		sprite.addRef();
		node.index = 0;
		node.item.setState(6);
	}

	public static byte flagKind(Item item) {
		return isEquipType(item) == 0 ? (byte) 2 : 1;
	}

	private static Item createSimple(int infoKind, int actionValue) {
		return createItemByKind(infoKind, 0, 0, actionValue, null);
	}

	public static Item createPotionFrom(int amount, Item base) {
		return createItemByKindFrom(4001, 0, 0, amount, null, base);
	}

	public static int getMapY(Item item) {
		int y = -1;
		MapPoint p = MapPoint.findById(getKeyId(item));
		if (p == null) {
			y = -1;
		} else {
			y = p.y;
		}
		return y;
	}

	public static int getRangeValue(Item item) {
		int quality = item.getQuality();

		quality = item.getQuality();
		int range = findRange(item);
		return range;
	}

	public static void fillPool() {
		for (int i = 0; i < 200; i++) {
			if (itemPool[i] == null)
				itemPool[i] = new Item();
		}
	}

	/**
	 * Returns 2 for items that cannot be strengthened, 1 while one more level stays within 200,
	 * and 0 at the cap.
	 */
	public static byte canUpgradeState(Item item) {
		return isEquipType(item) == 0
				|| isEquipKind7Or8(item) == 1 ? 2
				: item.getStrengthen() + 1 <= 200 ? (byte) 1 : 0;
	}

	/**
	 * Material count for the next strengthen, taken from the frame table at the current level and
	 * quality.
	 */
	public static int getFrameB(Item item) {
		int quality = item.getStrengthen();

		quality = item.getStrengthen();
		int range = findFrameValue(item);
		return range;
	}

	// Takes a free slot from the item pool, or allocates a new item if none is left.
	public static Item acquire() {
		if (freeCount > 0) {
			for (int i = 0; i < 200; i++) {
				if (itemUsed[i] == 0) {
					freeCount--;
					itemUsed[i] = 1;
					if (itemPool[i] == null) {
						GeneralUtils
								.logIfEnabled(4,
										"Citem Malloc 发现内存被释放过，现在重新申请内存");
						itemPool[i] = new Item();
					}
					// The pooled mark lets release find the slot and return it.
					itemPool[i].pooled = 1;
					return itemPool[i];
				}
			}
		}
		GeneralUtils.logIfEnabled(4, "=====CItem Malloc 物品申请空间失败=======");
		return new Item();
	}

	/**
	 * Gold cost for the next strengthen, read from durations at the item's quality.
	 */
	public static int getDuration(Item item) {
		ActionFrameTable data = ActionFrameTable.findByGroupAndRange(
				item.info.level, item.getStrengthen());
		return data.durations[item.getQuality()];
	}

	/**
	 * Returns -1 for non-equipment; levels 0, 1, 2 and 5 use material 4012 and all others 4013.
	 */
	public static int getPrefixId(Item item) {
		int itemId = -1;
		if (isEquipType(item) == 1)
			switch (item.info.level) {
			case 0:
			case 1:
			case 2:
			case 5:
				itemId = 4012;
				break;
			case 3:
			case 4:
			default:
				itemId = 4013;
				break;
			}
		return itemId;
	}

	/**
	 * Each table loads only while its array is null, so later calls reuse it, but clearAll still
	 * resets all drop nodes every call. Every table skips a header whose length is its first byte,
	 * then reads an unsigned short count and fixed rows, so the read order must match the file
	 * layout.
	 */
	public static void loadTables() {
		String taskItemRequirePath = null;
		String tablePath = null;
		if ((sprite = Sprite.findById(2)) == null) {
			Sprite.applyFlags(2, 1);
			sprite = Sprite.findById(2);
		}
		for (int i = 0; i < nodePool.length; i++) {
			if (nodePool[i] == null)
				nodePool[i] = new SearchNode();
		}
		clearAll();
		tablePath = TableManager.itemEquipPath;
		if (infosA == null) {
			ByteStream stream = TableManager.openTable(tablePath);
			stream.skip(stream.readByte());
			int count = stream.readUnsignedShort();
			UnitInfo[] infos = new UnitInfo[count];
			countA = count;
			for (int row = 0; row < count; row++) {
				infos[row] = new UnitInfo();
				infos[row].spriteX = stream.readShort();
				infos[row].kind = 1;
				infos[row].limit = 1;
				infos[row].flags = 0;
				infos[row].level = stream.readByte();
				infos[row].spriteY = stream.readShort();
				infos[row].iconId = stream.readShort();
				infos[row].iconIndex = stream.readShort();
				infos[row].stats[0] = typeFlag(infos[row]);
				infos[row].stats[1] = stream.readInt();
				infos[row].width = stream.readShort();
				infos[row].status = stream.readByte();
			}
			TableManager.closeTable(stream);
			infosA = infos;
		}
		taskItemRequirePath = TableManager.itemRareEquipPath;
		if (infosB == null) {
			ByteStream stream = TableManager.openTable(taskItemRequirePath);
			stream.skip(stream.readByte());
			int count = stream.readUnsignedShort();
			UnitInfo[] infos = new UnitInfo[count];
			countB = count;
			for (int row = 0; row < count; row++) {
				infos[row] = new UnitInfo();
				infos[row].limit = 1;
				infos[row].spriteX = stream.readShort();
				infos[row].kind = 2;
				infos[row].flags = 0;
				infos[row].level = stream.readByte();
				infos[row].spriteY = stream.readShort();
				infos[row].iconId = stream.readShort();
				infos[row].iconIndex = stream.readShort();
				infos[row].stats[0] = typeFlag(infos[row]);
				infos[row].stats[1] = stream.readInt();
				infos[row].lookupTable = new int[6];
				infos[row].lookupTable[0] = stream.readByte();
				infos[row].lookupTable[1] = stream.readInt();
				infos[row].lookupTable[2] = stream.readByte();
				infos[row].lookupTable[3] = stream.readInt();
				infos[row].width = stream.readShort();
				infos[row].status = stream.readByte();
				infos[row].lookupTable[4] = stream.readByte();
				infos[row].lookupTable[5] = stream.readByte();
				infos[row].price = stream.readInt();
			}
			TableManager.closeTable(stream);
			infosB = infos;
		}
		taskItemRequirePath = TableManager.itemWastePath;
		if (infosC == null) {
			ByteStream stream = TableManager.openTable(taskItemRequirePath);
			stream.skip(stream.readByte());
			int count = stream.readUnsignedShort();
			countC = count;
			UnitInfo[] infos = new UnitInfo[count];
			for (int row = 0; row < count; row++) {
				infos[row] = new UnitInfo();
				infos[row].spriteX = stream.readShort();
				infos[row].kind = 3;
				infos[row].flags = 2;
				infos[row].iconId = stream.readShort();
				infos[row].label = stream.readString();
				infos[row].width = stream.readShort();
				infos[row].extraStats = new int[1];
				infos[row].extraStats[0] = stream.readShort();
			}
			TableManager.closeTable(stream);
			infosC = infos;
		}
		taskItemRequirePath = TableManager.itemOtherPath;
		if (infosD == null) {
			ByteStream stream = TableManager.openTable(taskItemRequirePath);
			stream.skip(stream.readByte());
			int count = stream.readUnsignedShort();
			countD = count;
			UnitInfo[] infos = new UnitInfo[count];
			for (int row = 0; row < count; row++) {
				infos[row] = new UnitInfo();
				infos[row].spriteX = stream.readShort();
				infos[row].kind = 4;
				infos[row].flags = 3;
				// Levels 2 to 5 are marked flags 1, named potions by getTypeName; the rest stay
				// flags 3.
				infos[row].level = stream.readByte();
				if (infos[row].level == 2
						|| infos[row].level == 4
						|| infos[row].level == 3
						|| infos[row].level == 5)
					infos[row].flags = 1;
				infos[row].label = stream.readString();
				infos[row].iconId = stream.readShort();
				infos[row].stats[0] = typeFlag(infos[row]);
				infos[row].stats[1] = stream.readInt();
				infos[row].description = stream.readString();
				infos[row].width = stream.readShort();
				infos[row].extraStats = new int[1];
				infos[row].extraStats[0] = stream.readInt();
			}
			TableManager.closeTable(stream);
			infosD = infos;
		}
		taskItemRequirePath = TableManager.itemSuitEffectPath;
		if (timedEvents == null) {
			ByteStream stream = TableManager.openTable(taskItemRequirePath);
			stream.skip(stream.readByte());
			int count = stream.readUnsignedShort();
			attrRuleCount = count;
			TimedEvent2[] events = new TimedEvent2[count];
			for (int row = 0; row < count; row++) {
				events[row] = new TimedEvent2();
				events[row].amount = stream.readShort();
				events[row].kind = stream.readByte();
				events[row].level = stream.readByte();
				events[row].time = stream.readInt();
			}
			TableManager.closeTable(stream);
			timedEvents = events;
		}
	}

	/**
	 * Returns name, unit suffix and sign for a stat id, null for 0, and an empty name with "+" for
	 * unknown ids. Ids 26, 17, 11 and 28 get "-".
	 */
	public static String[] getStatNames(int idx) {
		String[] result = new String[3];
		result[1] = "";
		result[0] = "";

		result[2] = "";

		result[2] = "+";
		switch (idx) {
		case 0:
			return null;
		case 17:
			result[0] = "药剂冷却";
			result[1] = "%";
			break;
		case 18:
			result[0] = "药剂效果";
			result[1] = "%";
			break;
		case 1:
			result[0] = "伤害";
			break;
		case 2:
			result[0] = "伤害";
			result[1] = "%";

			break;
		case 3:
			result[0] = "防御";

			break;
		case 4:
			result[0] = "防御";
			result[1] = "%";
			break;
		case 7:
			result[0] = "魔力";
			break;
		case 8:
			result[0] = "魔力";
			result[1] = "%";
			break;
		case 11:
			result[0] = "受到伤害";
			result[1] = "%";
			break;
		case 12:
			result[0] = "移动";
			result[1] = "%";
			break;
		case 9:
			result[0] = "暴击";
			result[1] = "%";
			break;
		case 10:
			result[0] = "回避";
			result[1] = "%";
			break;
		case 13:
			result[0] = "攻击嗜血";
			result[1] = "%";
			break;
		case 14:
			result[0] = "攻击回魔";
			result[1] = "%";
			break;
		case 15:
			result[0] = "每秒回复生命";
			break;
		case 16:
			result[0] = "每秒回复生命";
			break;
		case 5:
			result[0] = "生命";
			break;
		case 6:
			result[0] = "生命";
			result[1] = "%";

			break;
		case 30:
			result[0] = "雷击伤害";

			break;
		case 31:
			result[0] = "毒击伤害";

			break;
		case 32:
			result[0] = "爆击伤害";
			break;
		case 33:
			result[0] = "雷击抗性";
			break;
		case 34:
			result[0] = "毒击抗性";
			break;
		case 35:
			result[0] = "爆击抗性";
			break;
		case 36:
			result[0] = "所有抗性";
			break;

		case 23:
			result[0] = "几率触发(@)闪电伤害";
			result[1] = "%";

			break;
		case 26:
			result[0] = "技能冷却";
			result[1] = "%";
			result[2] = "-";
			break;
		case 19:
			result[0] = "金钱掉落";
			result[1] = "%";
			break;
		case 20:
			result[0] = "金币";
			break;
		case 21:
			result[0] = "@几率使敌人眩晕";
			result[1] = "%";
			break;
		case 22:
			result[0] = "@几率使敌人缓慢";
			result[1] = "%";

			break;
		case 27:
			result[0] = "技能伤害";
			result[1] = "%";
			break;
		case 28:
			result[0] = "技能需要魔力";
			result[1] = "%";

			break;
		case 25:
			result[0] = "经验";
			break;
		case 44:
			result[0] = "总伤害";
			result[1] = "%";
			break;
		case 45:
			result[0] = "总防御";
			result[1] = "%";
			break;
		case 46:
			result[0] = "总血量";
			result[1] = "%";
			break;
		case 47:
			result[0] = "总魔量";
			result[1] = "%";

			break;
		}
		if (idx == 26 || idx == 17 || idx == 11 || idx == 28) {
			result[0] = result[0];
			result[2] = "-";
		} else {
			result[0] = result[0];
		}
		return result;
	}

	public static void resetAll() {
		clearAll();
	}

	/**
	 * Returns null for gold and key 4005. Otherwise it lists one line per nonzero attribute pair,
	 * adding the DropRule maximum when it is not negative, or a not-enchanted note for equipment
	 * without attributes. At most five lines fit.
	 */
	public static String[] getEffectTexts(Item item) {
		StringBuffer tip = GeneralUtils.obtainStringBuffer();
		int effectMaxValue = 0;
		int getTypeIndex = 0;
		String[] effectTexts = new String[5];
		int getBaseIndex = 0;
		String[] nameArr = null;
		if (isGold(item.info) == 1 || isSpecialKind5(item) == 1) {
			effectTexts = null;
		} else if (item.attrs != null) {
			for (getBaseIndex = 0; getBaseIndex < item.attrs.length; getBaseIndex += 2) {
				if (item.attrs[getBaseIndex] != 0) {
					nameArr = getStatNames(item.attrs[getBaseIndex]);

					effectMaxValue = DropRule.findDropItem(item.info.level,
							item.info.iconId, item.attrs[getBaseIndex],
							item.getEnchant());
					switch (item.attrs[getBaseIndex]) {
					case 1:
					case 3:
						tip.append("额外");
						break;
					default:
						break;
					}

					tip.append(nameArr[0]);
					tip.append(nameArr[2]);
					tip.append(item.attrs[getBaseIndex + 1]);
					tip.append(nameArr[1]);
					if (effectMaxValue >= 0) {
						tip.append("(最大");
						tip.append(effectMaxValue);
						tip.append(nameArr[1]);
						tip.append(")");
					}

					effectTexts[getTypeIndex++] = tip.toString();
					tip.setLength(0);
				}

			}
		} else if (isEquipType(item) == 1) {
			effectTexts[0] = ("尚未附魔");
		}

		return effectTexts;
	}

	/**
	 * Maps quality 0 to 3 to a text color, with 0's color for anything else.
	 */
	public static short[] pickArray(int slot) {
		short[] gel = null;
		switch (slot) {
		case 0:
			gel = DangleScreen.TURN_LABEL_INDEX;
			break;
		case 1:
			gel = DangleScreen.LINE_COLORS;
			break;
		case 2:
			gel = DangleScreen.LIST_CLIP;
			break;
		case 3:
			gel = DangleScreen.COUNT_CLIP;
			break;
		default:
			gel = DangleScreen.TURN_LABEL_INDEX;
			break;
		}
		return gel;
	}

	public static int getCounterValue() {
		DangleScreen equip = DangleScreen.getScreen(15);
		// -2222 signals that screen 15 is not present.
		return equip != null ? equip.counters[2] : -2222;
	}

	/**
	 * Splits kind*1000+index into an array from GeneralUtils, so 3054 gives [3, 54].
	 */
	public static int[] splitId(int itemKey) {
		int[] getValues = GeneralUtils.obtainIntArray(2);
		int getSprite = itemKey / 1000;
		int getSheet = itemKey % 1000;
		getValues[0] = getSprite;
		getValues[1] = getSheet;
		return getValues;
	}

	/**
	 * Walks info.stats as id and value pairs. Equipment lines show the base value plus the
	 * strengthen bonus in parentheses when nonzero, such as 100(+15). Returns null when no stat id
	 * is set.
	 */
	public static String[] getDetailTexts(Item item) {
		int effectMaxValue = 0;
		int getTypeIndex = 0;
		String[] effectTexts = new String[5];
		int getBaseIndex = 0;
		String[] nameArr = null;
		int[] getResult = null;
		for (getBaseIndex = 0; getBaseIndex < item.info.stats.length; getBaseIndex += 2) {
			if (item.info.stats[getBaseIndex] != 0) {
				nameArr = getStatNames(item.info.stats[getBaseIndex]);
				getResult = effectRange(item, getBaseIndex + 1,
						item.getStrengthen(), item.getQuality());
				effectMaxValue = getResult[0] + getResult[1];
				if (isEquipType(item) == 1) {
					if (getResult[2] != 0) {
						effectTexts[getTypeIndex++] = (new StringBuilder(
								String.valueOf(nameArr[0]))).append(
								effectMaxValue).append(nameArr[1])
								.append("(+").append(getResult[2])
								.append(")").toString();
					} else {
						effectTexts[getTypeIndex++] = (new StringBuilder(
								String.valueOf(nameArr[0]))).append(
								effectMaxValue).append(nameArr[1])
								.toString();
					}
				} else {
					effectTexts[getTypeIndex++] = (new StringBuilder(
							String.valueOf(nameArr[0]))).append(
							effectMaxValue).append(nameArr[1]).toString();
				}
			}
		}
		return getTypeIndex == 0 ? null : effectTexts;
	}

	public static Item createGold(int amount) {
		return createItemByKind(4000, 0, 0, amount, null);
	}

	public static String getTypeName(Item item) {
		String typeFirst = null;
		if (isGold(item.info) == 1) {
			typeFirst = ("金钱");
		} else if (isSpecialKind5(item) == 1) {
			typeFirst = ("经验");
		} else {
			switch (item.info.flags) {
			case 1:
				typeFirst = ("药水");
				break;

			case 2:
				typeFirst = ("素材");
				break;

			case 3:
				typeFirst = ("道具");
				break;

			case 0:
				switch (item.info.level) {

				case 0:
					typeFirst = ("双手剑");
					break;
				case 1:
					typeFirst = ("单手剑");
					break;
				case 2:
					typeFirst = ("盾牌");
					break;
				case 3:
					typeFirst = ("上衣");
					break;
				case 6:
					typeFirst = ("下裤");
					break;
				case 5:
					typeFirst = ("护手");
					break;
				case 7:
					typeFirst = ("戒指");
					break;
				case 4:
					typeFirst = ("靴");
					break;
				case 8:
					typeFirst = ("项链");
					break;
				}
				break;

			}
		}
		return typeFirst;
	}

	/**
	 * Goes through the setters so the check strings are rewritten along with the values.
	 */
	private void clearFields() {
		attrs = null;
		setAction(1);
		info = null;
		setQuality(0);
		setStrengthen(0);
		setEnchant(0);
	}

	/**
	 * iconIndex, the same value levelText shows as the wear level; -1 for null.
	 */
	public static int getKey(Item item) {
		return item == null ? -1 : item.info.iconIndex;
	}

	public static Item createFixed(int amount) {
		return createItemByKind(4005, 0, 0, amount, null);
	}

	/**
	 * Releases every item still held by a node before resetting it, so pooled items return to the
	 * pool.
	 */
	private static void clearAll() {
		activeNodes.clearAll();
		for (int i = 0; i < nodePool.length; i++) {
			if (nodePool[i] != null) {
				if (nodePool[i].owner != null)
					nodePool[i].owner.release();
				resetNode(nodePool[i]);
			}
		}
	}

	/**
	 * When no ActorTable entry matches, the item is returned with null info.
	 */
	public static Item createFromTable(int SpriteX) {
		Item item = obtain((byte) 0);
		for (int i = 0; i < ActorTable.entries.length; i++) {
			if (ActorTable.entries[i].spriteX != SpriteX)
				continue;
			if (item == null)
				item = obtain((byte) 0);
			item.info = ActorTable.entries[i];
			break;
		}
		return item;
	}

	private static String emptyText() {
		return new String("");
	}

	public static String levelText(Item item) {
		return item == null ? ("") : new String(
				"佩戴等级:" + item.info.iconIndex);
	}

	/**
	 * Looks up the row for a packed key and returns its width, the icon key the draw methods use.
	 */
	public static int getEffectValue(int key) {
		int width = -1;

		int[] size = splitId(key);
		UnitInfo info = findInfo(size[0], size[1]);
		width = info.width;
		return width;
	}

	public static String fullDescribe(Item item) {
		return describeItem(item, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
				(byte) 0);
	}

	public static String getDescription(Item item) {
		return item.info.description;
	}

	/**
	 * Packs kind and spriteX, the inverse of splitId; keys such as 4000 and 4005 are compared
	 * against it.
	 */
	public static int getKeyId(Item item) {
		return item.info.kind * 1000 + item.info.spriteX;
	}

	public static byte isMoney(Item item) {
		return isGold(item.info);
	}

	public static byte isKind4001(Item item) {
		UnitInfo info = item.info;
		return (byte) (info.kind * 1000 + info.spriteX == 4001 ? 1 : 0);
	}

	public static byte isSpecialRange(Item item) {
		switch (getKeyId(item)) {
		default:
			return 0;
		case 4001:
		case 4002:
		case 4003:
		case 4004:
			return 1;
		}
	}

	public static byte isSpecialKind5(Item item) {
		UnitInfo info = item.info;
		return (byte) (info.kind * 1000 + info.spriteX == 4005 ? 1 : 0);
	}

	/**
	 * Since && binds tighter than ||, this gives 1 only for kind 4, flags 1 and level 2 or 4;
	 * isTypeA3 does the same for levels 3 and 5.
	 */
	public static byte isTypeA2(Item item) {
		return item.info.kind != 4
				|| item.info.flags != 1
				|| item.info.level != 2
				&& item.info.level != 4 ? (byte) 0 : (byte) 1;
	}

	public static byte isTypeA3(Item item) {
		return item.info.kind != 4
				|| item.info.flags != 1
				|| item.info.level != 3
				&& item.info.level != 5 ? (byte) 0 : (byte) 1;
	}

	public static byte isTypeA(Item item) {
		return item.info.kind == 4 && item.info.flags == 1 ? (byte) 1 : 0;
	}

	public static byte isPackKind(Item item) {
		return (byte) (item.info.flags != 5 ? 0 : 1);
	}

	/**
	 * Builds the pack through BattleUtils from spriteX modulo 1000, then copies action,
	 * strengthen, quality and attributes.
	 */
	public static Item copyPack(Item item) {
		Item result = BattleUtils.createUnitById(item.info.spriteX % 1000);
		result.setAction(item.getActionValue());
		result.setStrengthen(item.getStrengthen());
		result.setQuality(item.getQuality());

		if (item.attrs != null) {
			if (result.attrs == null
					|| result.attrs.length != item.attrs.length) {
				result.attrs = null;
				result.attrs = new int[item.attrs.length];
			}
			for (int i = 0; i < item.attrs.length; i++)
				result.attrs[i] = item.attrs[i];
		}
		return result;
	}

	/**
	 * When the field and its check string disagree, it logs, sends message 12 and returns 0
	 * without changing the stored field; the other getters follow the same pattern.
	 */
	public final byte getEnchant() {
		byte result = this.enchant;
		if (Integer.parseInt(this.enchantCode.substring(5,
				this.enchantCode.length())) - 31 != result) {
			GeneralUtils.logIfEnabled(4, "怀疑物品附魔弊行为2");
			Midlet.sendMessage(12);
			result = 0;
		}

		return result;
	}
	
	public final void setEnchant(int enchant) {
		this.enchant = (byte) enchant;

		this.enchantCode = "00000"
				+ (enchant + 31);
	}

	public final byte getQuality() {
		byte result = this.quality;
		// Example: quality 2 is stored as "0000033", substring from 5 is "33", and 33-31 = 2
		// matches.
		if (Integer.parseInt(this.qualityCode.substring(5,this.qualityCode.length())) - 31 != result) {
			GeneralUtils.logIfEnabled(4, "怀疑物品品质弊行为2");
			Midlet.sendMessage(12);
			result = 0;
		}
		return result;
	}
	
	/**
	 * Clamped to 0..3 before the value and its check string are stored.
	 */
	public final void setQuality(int value) {
		int target = value;
		if (target < 0) {
			target = 0;
		}

		if (target > 3) {
			target = 3;
		}

		this.quality = (byte) target;

		int codeValue = target + 31;
		this.qualityCode = "00000" + (codeValue);
	}

	public final short getStrengthen() {
		short sl;
		sl = this.strengthen;
		if (Integer.parseInt(this.strengthenCode.substring(5,
				this.strengthenCode.length())) - 72 != sl) {
			GeneralUtils.logIfEnabled(4, "怀疑物品强化等级弊行为2");
			Midlet.sendMessage(12);
			sl = 0;
		}
		return sl;
	}
	
	public final void increaseStrengthen(int value) {
		setStrengthen(this.getStrengthen() + 1);
	}

	/**
	 * Returns 0 when the string is missing or does not match, so failed checks read as an empty
	 * count.
	 */
	public final int getActionValue() {
		int action = 0;
		if (actionCode == null)
			GeneralUtils.logIfEnabled(4, "怀疑物品作弊行为");
		else if (Integer.parseInt(actionCode.substring(5, actionCode.length())) - 43 != actionValues[0]) {
			GeneralUtils.logIfEnabled(4, "怀疑物品作弊行为2");

			Midlet.sendMessage(12);
		} else {
			action = actionValues[0];
		}
		return action;
	}
	
	public final void decreaseStrengthen(int value) {
		setStrengthen(this.getStrengthen() - 1);
	}

	public final void setStrengthen(int strengthen) {
		this.strengthen = (short) strengthen;

		this.strengthenCode = "00000" + (strengthen + 72);
	}

	/**
	 * A pooled item is found by reference and its slot marked free; pooled or not, its fields are
	 * cleared.
	 */
	public final void release() {
		byte result = 0;
		if (pooled != 0) {
			for (int i = 0; i < 200; i++) {
				if (itemPool[i] == this) {
					itemUsed[i] = 0;
					freeCount++;
					result = 1;
					break;
				}
			}
			if (result == 0)
				GeneralUtils.logIfEnabled(4,
						"Citem Free 没有在队列内找到该内存");
			clearFields();
		} else {
			clearFields();
		}
	}

	public final void subtractAction(int action) {
		setAction(this.getActionValue() - action);
	}

	public final void addAction(int action) {
		setAction(this.getActionValue() + action);
	}

	/**
	 * Gold, key 4001 and key 4005 keep their count in attrs[1]; every other item uses the action
	 * value.
	 */
	public final int getStat() {
		return isGold(info) == 1 || isKind4001(this) == 1
				|| isSpecialKind5(this) == 1 ? attrs[1] : getActionValue();
	}

	/**
	 * A new one-element array is created on each call, and the check string is written with the
	 * +43 offset.
	 */
	public final void setAction(int action) {
		actionValues = null;

		actionValues = new int[] { action };
		actionCode = "00000" + (action + 43);
	}
}
