package android.sowrdlengend.main.dangle;

import app.table.GameConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.GeneralUtils;
import engine.ObjectList;
import engine.SmsOrder;
import engine.TouchPanel;

import game.data.Bounds;
import game.data.EffectSlot;
import game.data.EntityGroup;
import game.data.ItemDef;
import game.data.ItemSlot;
import game.data.MailSlot;
import game.data.PriceTable;
import game.data.QuestStep;
import game.data.ShopConfig;
import game.data.Skill;
import game.data.SpawnPoint;
import game.data.StageSpawn;
import game.data.TerrainTemplate;
import game.data.TimedEffect;

/**
 * The HUD MENU's rows after HudMenu's own six: recharge and VIP, the activity list and the CDKEY
 * screen, the daily rewards, mail, chat, the other players, the settings, the gold exchange and
 * the lottery, the SMS purchase, the bag, the combines and the runes; and the HUD's SKILL list and
 * SHOP (with its offer screen 51).
 * Lists are type-3 Notifier menus like HudMenu's; update runs with the HUD each frame and acts on
 * the row confirmed, on the text typed for chat, on the answer of a "not enough diamonds" box and
 * on the reply to a rune hole's opening.
 */
final class ServiceMenu {
	/** Chat lines are at most this long (Notifier.createTooLong). */
	static final int CHAT_MAX = 35;

	static Notifier open;
	static int kind;
	static Object[] rows;
	static final int RECHARGE = 0, REWARDS = 1, MAIL = 2, CHAT = 3, PLAYERS = 4, SETTINGS = 5, SKILLS = 6, SHOP = 7,
			PROMOTIONS = 8, EXCHANGE = 9, LOTTERY = 10, SMS = 11, BAG = 12, ITEM = 13, COMBINE = 14, RUNES = 15,
			RUNE = 16, FEED = 17;
	/** What can be done with an item of the bag, and the item whose list is open. */
	static final String[] ITEM_ACTIONS = {"强化", "进阶", "出售", "丢弃", "装备", "使用", "附魔"};
	static Item bagItem;
	/** What can be done with a rune of the rune grid (bagItem): set it into a hole, or feed it others. */
	static final String[] RUNE_ACTIONS = {"镶嵌", "升级"};
	/** The opening of the next rune hole asked for (10080, or for diamonds 10044), under a wait dialog. */
	static Notifier opening;
	/** Whether opening waits on the flip (10044), whose reply shows no message of its own. */
	static boolean flipped;
	/** RaceMessage's texts for Item.tryStrengthen's codes 1-6 and Item.tryReplace's 1-5 (0: cannot advance). */
	static final byte[] STRENGTHEN_TEXTS = {0, 7, 11, 12, 13, 14, 85};
	static final byte[] ADVANCE_TEXTS = {41, 18, 0, 16, 17, 3};
	static final byte[] COMBINE_TEXTS = {61, 62, 3, 104};
	/** GameConfig.displayTable's rows, as applyDisplayConfig reads them. */
	static final String[] SETTING_NAMES = {"音乐", "音效", "震动"};
	/** A "not enough diamonds" box whose 充值 answer opens the recharge list. */
	static Notifier noDiamonds;
	/** Chat text typed in the input dialog (set on the UI thread), and when the last line went. */
	static volatile String typed;
	static long lastChat;
	/** The shop slot whose offer was asked for (10037) and shows; the promotions asked for (10083). */
	static int shopSlot;
	static boolean offerAsked, promotionsAsked;

	private ServiceMenu() {
	}

	static void feature(int row) {
		switch (row) {
		case 0:
			showRecharge();
			break;
		case 1:
			DangleScreen.create(87, null, 0);
			break;
		case 2:
			DangleScreen.create(83, null, 0);
			break;
		case 3: {
			// the event flags are asked again each time the list opens (10123)
			AggroManager.requestEventFlags();
			List<String> names = new ArrayList<String>();
			List<Object> objects = new ArrayList<Object>();
			// the daily records (10029) are boxes of their rewards, which open once their progress is
			// full (10030); the first is the check-in streak
			ItemSlot a = AggroManager.activeItemRecord, b = AggroManager.activeBuffRecord;
			MailSlot c = AggroManager.activeMailRecord;
			EffectSlot d = AggroManager.activeEffectRecord;
			int[][] boxes = {a == null ? null : new int[] {a.progress, a.target}, b == null ? null : new int[] {b.progress, b.target},
					c == null ? null : new int[] {c.progress, c.target}, d == null ? null : new int[] {d.progress, d.target}};
			names.add("每日签到" + (a != null ? box(boxes[0]) : ""));
			objects.add(a != null && a.progress >= a.target ? new int[] {0} : null);
			for (Bounds day : Bounds.table) {
				names.add("登录第" + day.id + "天 " + (day.state == 2 ? "已领取" : day.state == 1 ? "可领取" : "未达成"));
				objects.add(day);
			}
			// the events the last flags (10123) say are on
			byte[] events = {AggroManager.eventFlagA, AggroManager.eventFlagB};
			for (int i = 0; i < events.length; i++) {
				if (events[i] == 1) {
					names.add("活动" + (i + 1));
					objects.add(i);
				}
			}
			for (int i = 1; i < boxes.length; i++) {
				if (boxes[i] != null) {
					names.add("宝箱" + (i + 1) + box(boxes[i]));
					objects.add(new int[] {i});
				}
			}
			show(REWARDS, "每日奖励", names.toArray(new String[0]), objects.toArray());
			break;
		}
		case 4: {
			TimedEffect.flushAll();
			int n = 0;
			for (int i = 0; i < TimedEffect.effectsById.size; i++) {
				n += ((TimedEffect) TimedEffect.effectsById.items[i]).state == 0 ? 1 : 0;
			}
			String[] names = new String[n];
			Object[] mails = new Object[n];
			n = 0;
			for (int i = 0; i < TimedEffect.effectsById.size; i++) {
				TimedEffect e = (TimedEffect) TimedEffect.effectsById.items[i];
				if (e.state == 0) {
					names[n] = e.label + " (" + e.name + ")" + (e.offsets != null ? " 附件" : "");
					mails[n++] = e;
				}
			}
			if (n == 0) {
				Notifier.createInfoBox(0, "没有邮件", (byte) 1);
			} else {
				show(MAIL, "邮件", names, mails);
			}
			break;
		}
		case 5: {
			// the newest lines of channel 0 first, under the row that opens the input
			int[] log = AggroManager.chatIndexes[0];
			int n = log[1] == 1 ? 100 : log[0];
			String[] names = new String[n + 1];
			names[0] = "发言";
			for (int i = 0; i < n; i++) {
				String[] line = AggroManager.chatLogs[0][(log[0] - 1 - i + 100) % 100];
				names[i + 1] = line[2] + line[0] + ": " + line[1];
			}
			show(CHAT, "聊天", names, null);
			break;
		}
		case 6: {
			// the other characters the server sent at the map's load (10036); a tap asks for one (10057)
			int n = AggroManager.mailListA.size;
			String[] names = new String[n];
			Object[] players = new Object[n];
			for (int i = 0; i < n; i++) {
				players[i] = AggroManager.mailListA.items[i];
				names[i] = ((EntityGroup) players[i]).name;
			}
			if (n == 0) {
				Notifier.createInfoBox(0, "附近没有其他玩家", (byte) 1);
			} else {
				show(PLAYERS, "玩家", names, players);
			}
			break;
		}
		case 7:
			showSettings();
			break;
		case 8: {
			// the gold exchange's prices and the exchanges of today come from the server (10032)
			String[] names = {"免费兑换 " + ShopConfig.statA + "金币 " + ShopConfig.freeCountA + "/" + ShopConfig.statG,
					"免费兑换 " + ShopConfig.statB + "金币 " + ShopConfig.freeCountB + "/" + ShopConfig.statG,
					"兑换 " + ShopConfig.statC + "金币 " + ShopConfig.statD + "钻石",
					"兑换十次 " + ShopConfig.statE + "金币 " + ShopConfig.statF + "钻石"};
			show(EXCHANGE, "兑换金币 钻石" + BattleUnit.hero.getDiamond(), names, null);
			break;
		}
		case 10: {
			// the items sold for money (tb_buyrmbitem), each paid by an SMS order
			Skill[] items = Skill.all;
			String[] names = new String[items.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = items[i].name + " " + items[i].price + "元";
			}
			show(SMS, "短信购买", names, items);
			break;
		}
		case 11:
			showBag();
			break;
		case 12:
			showCombine();
			break;
		case 13:
			AggroManager.requestRankTable();
			showRunes();
			break;
		default: {
			// the lotteries of tb_runelottery; whether each is cooling down is asked again (10039)
			AggroManager.requestTreasureList();
			TerrainTemplate[] lotteries = TerrainTemplate.entries;
			String[] names = new String[lotteries.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = lotteries[i].name + " " + lotteries[i].cost + "钻石" + (AggroManager.monsterLevels[i] > 0 ? " 冷却中" : "");
			}
			show(LOTTERY, "抽奖 钻石" + BattleUnit.hero.getDiamond(), names, lotteries);
			break;
		}
		}
	}

	/** A daily record's progress of its target, and 可开启 once it is full. */
	private static String box(int[] record) {
		return " " + record[0] + "/" + record[1] + (record[0] >= record[1] ? " 可开启" : "");
	}

	/** The hero's skills with their levels; a tap learns or upgrades one. */
	static void showSkills() {
		ObjectList skills = BattleUnit.hero.skills;
		String[] names = new String[skills.size];
		Object[] objects = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			SkillState skill = (SkillState) skills.items[i];
			names[i] = skill.template.name + " Lv" + skill.level;
			objects[i] = skill;
		}
		show(SKILLS, "技能 技能点" + BattleUnit.hero.getSkillPoints(), names, objects);
	}

	/** The hero's bag, equipment first; a tap lists what can be done with an item. */
	static void showBag() {
		List<String> names = new ArrayList<String>();
		List<Object> items = new ArrayList<Object>();
		for (Item[] page : BattleUnit.hero.bagPages) {
			for (Item item : page) {
				if (item != null) {
					names.add(Item.describeItem(item, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 1)
							+ (Item.containsItem(item, BattleUnit.hero) == 1 ? " 已装备" : ""));
					items.add(item);
				}
			}
		}
		show(BAG, "背包 金币" + BattleUnit.hero.getGold(), names.toArray(new String[0]), items.toArray());
	}

	/**
	 * The hero's runes (the rune grid) with their levels; a tap lists what can be done with one. The
	 * first row opens the next rune hole, for its cost (BattleUtils.bonusA in gold, or in diamonds
	 * where bonusB is 1; 10043 brings them); the second for the diamonds of AggroManager's rankTable
	 * row for the number of open holes (its price and percentage, which 10043 brings too).
	 */
	static void showRunes() {
		BattleUnit hero = BattleUnit.hero;
		List<String> names = new ArrayList<String>();
		List<Object> runes = new ArrayList<Object>();
		int open = BattleUtils.countActiveSlots(hero);
		names.add("开启符文孔 " + open + "/" + hero.sightFlags.length + (open < hero.sightFlags.length
				? " " + BattleUtils.getBonusA(open) + (BattleUtils.getBonusB(open) == 0 ? "金币" : "钻石") : ""));
		runes.add(null);
		if (open < hero.sightFlags.length) {
			int[] flip = AggroManager.findRankEntry(hero);
			names.add("钻石开启符文孔" + (flip != null ? " " + flip[2] + "钻石 " + flip[1] + "%" : ""));
			runes.add(null);
		}
		for (Item[] row : hero.runeGrid) {
			for (Item rune : row) {
				if (rune != null) {
					names.add(runeName(rune)
							+ (BattleUtils.containsUnit(hero, rune, (byte) 0) == 1 ? " 已镶嵌" : ""));
					runes.add(rune);
				}
			}
		}
		show(RUNES, "符文", names.toArray(new String[0]), runes.toArray());
	}

	/** A rune's name and level, as the rune lists show it. */
	private static String runeName(Item rune) {
		return BattleUtils.getUnitName(rune, (byte) 0, (byte) 0) + " Lv" + rune.getStrengthen();
	}

	/**
	 * An action on the rune bagItem: set into a free open rune hole (BattleUtils.addUnit; set already
	 * 77, no open hole 78, no free open hole 79), or the runes not set that it can absorb
	 * (BattleUtils.collectTargets; none: 素材不足).
	 */
	static void rune(int action) {
		BattleUnit hero = BattleUnit.hero;
		Item rune = bagItem;
		if (action == 1) {
			ObjectList food = new ObjectList();
			BattleUtils.collectTargets(hero, food, 1, rune, 0, 0);
			if (food.size > 0) {
				String[] names = new String[food.size];
				for (int i = 0; i < names.length; i++) {
					names[i] = runeName((Item) food.items[i]);
				}
				show(FEED, "升级 " + runeName(rune), names, Arrays.copyOf(food.items, food.size));
				return;
			}
			RaceMessage.createMessageByIndex((byte) 62);
		} else if (BattleUtils.containsUnit(hero, rune, (byte) 0) == 1) {
			RaceMessage.createMessageByIndex((byte) 77);
		} else {
			int code = BattleUtils.addUnit(hero, rune);
			if (code != 1) {
				RaceMessage.createMessageByIndex((byte) (code == -2 ? 78 : 79));
			} else {
				SaveManager.updateSave(32);
			}
		}
		showRunes();
	}

	/**
	 * The rune bagItem absorbs food, its worth (BattleUtils.getTotalStat) going to its level
	 * (tb_runeexgain); refused when that would take it above the hero's level (30).
	 */
	static void feed(Item food) {
		BattleUnit hero = BattleUnit.hero;
		Item rune = bagItem;
		int worth = BattleUtils.getTotalStat(food);
		if (BattleUtils.getMoveInfo(rune, worth, hero.getLevel())[1] != -1) {
			RaceMessage.createMessageByIndex((byte) 30);
		} else {
			BattleUtils.moveUnit(hero, rune, worth);
			BattleUtils.removeUnit(hero, food);
			food.release();
			if (BattleUtils.containsUnit(hero, rune, (byte) 0) == 1) {
				BattleUtils.rebuildGroups(hero);
			}
			SaveManager.updateSave(32);
			RaceMessage.createMessageByIndex((byte) 31);
		}
		showRunes();
	}

	/** The combines of tb_combine2: the item each makes and what it takes. */
	static void showCombine() {
		SpawnPoint[] combines = SpawnPoint.spawns;
		String[] names = new String[combines.length];
		for (int i = 0; i < names.length; i++) {
			SpawnPoint combine = combines[i];
			StringBuilder text = new StringBuilder(Item.describeByKind(combine.typeId, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 1));
			for (int j = 0; j < 2; j++) {
				if (combine.triggerIds[j] != 0) {
					text.append(' ').append(combine.messages[j]).append(' ')
							.append(BattleUnit.hero.countItems(combine.triggerIds[j], (byte) 0, (byte) 1, (byte) 0, (byte) 0))
							.append('/').append(combine.thresholds[j]);
				}
			}
			names[i] = text.toString();
		}
		show(COMBINE, "合成", names, combines);
	}

	/**
	 * An action on bagItem: strengthening and advancing follow Item's rules; an item sold (for its
	 * price) or discarded leaves the bag and the server is told (10094, 10092); an equipped one
	 * stays (该物品被装备中). Equipping and using follow BattleUnit.equip and usePotion. Enchanting
	 * (Item.rollDrop: an attribute of tb_enchant for its kind) shows the item's info box instead.
	 */
	static void item(int action) {
		BattleUnit hero = BattleUnit.hero;
		Item item = bagItem;
		if (action == 0) {
			RaceMessage.createMessageByIndex(Item.canUpgradeState(item) == 2 ? 42 : STRENGTHEN_TEXTS[Item.tryStrengthen(hero, item)]);
		} else if (action == 1) {
			// checked first, as the item it advances to is built from the one it replaces
			int code = Item.getMapY(item) < 0 ? 0 : Item.tryReplace(hero, item, (byte) 0);
			if (code == 1) {
				Item next = Item.cloneForNextLevel(item);
				Item.tryReplace(hero, item, (byte) 1);
				hero.storeItem(next, (byte) 0, (byte) 1, (byte) 0);
			}
			RaceMessage.createMessageByIndex(ADVANCE_TEXTS[code]);
		} else if (action == 4) {
			int code = hero.equip(item);
			if (code != 0) {
				RaceMessage.createMessageByIndex((byte) code);
			}
		} else if (action == 5) {
			RaceMessage.createMessageByIndex((byte) hero.usePotion(item));
		} else if (action == 6 && Item.isEquipType(item) == 1) {
			Item.rollDrop(item);
			hero.recalcStats(null);
			hero.applyStats(null);
			SaveManager.updateSave(16);
			// a copy: the box releases what it shows
			Notifier.createItemInfo(Item.copyOf(item), 0, (byte) 0);
			return;
		} else if (action == 6) {
			RaceMessage.createMessageByIndex((byte) 2);
		} else if (Item.containsItem(item, hero) == 1) {
			RaceMessage.createMessageByIndex((byte) 70);
		} else {
			if (action == 2) {
				AggroManager.sendItemSell(hero, item);
				hero.addGold(item.info.price * item.getActionValue());
			} else {
				AggroManager.sendItemDiscard(hero, item);
			}
			hero.consumeItem(item, item.getActionValue());
		}
		SaveManager.updateSave(16);
		showBag();
	}

	/** The settings, each on or off. */
	static void showSettings() {
		String[] names = new String[SETTING_NAMES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = SETTING_NAMES[i] + (GameConfig.displayTable[i][0] != 0 ? " 开" : " 关");
		}
		show(SETTINGS, "设置", names, null);
	}

	/** The pay centre (10031): the offers, with the VIP level and the total recharged. */
	static void showRecharge() {
		int n = PriceTable.rechargeIds == null ? 0 : PriceTable.rechargeIds.length;
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = PriceTable.rechargeAmounts[i] + "元 " + PriceTable.rechargeBonus[i] + "钻石";
		}
		show(RECHARGE, "充值 VIP" + BattleUnit.hero.vipLevel + " 已充" + BattleUnit.hero.rechargeTotal + "元", names, null);
	}

	/** The HUD's SHOP: the stock of tb_store with its prices, then the promotions. */
	static void showShop() {
		int n = StageSpawn.entries.length;
		String[] names = new String[n + 1];
		Object[] slots = new Object[n + 1];
		for (int i = 0; i < n; i++) {
			names[i] = Item.describeItem(StageSpawn.spawnsA[i], (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 1) + " "
					+ StageSpawn.entries[i].position + "钻石";
			slots[i] = StageSpawn.entries[i];
		}
		names[n] = "促销";
		show(SHOP, "商城", names, slots);
	}

	/** Screen 51, the server's offer for a slot: OK buys it (10038; it comes as a reward), BACK closes. */
	static void offer(DangleScreen s) {
		TouchPanel tp = TouchPanel.findPanel(51);
		int cmd = tp == null ? -1 : tp.getTouchId(4);
		if (cmd != 0 && cmd != 1) {
			return;
		}
		tp.reset();
		DangleScreen.resetUi(s);
		if (cmd == 1) {
			return;
		}
		if (BattleUnit.hero.getDiamond() < s.params[2]) {
			// its "recharge" answer opens the recharge list
			noDiamonds = Notifier.createNoDiamonds(0);
		} else {
			AggroManager.sendShopBuy(shopSlot, Item.getKeyId(s.items[0]));
		}
	}

	private static void show(int listKind, String title, String[] options, Object[] objects) {
		kind = listKind;
		rows = objects;
		open = Notifier.createMenu(0, 0, title, options, 6, 0, 0, 0, 0, (byte) 0);
	}

	/** Each frame with the HUD. */
	static void update() {
		if (noDiamonds != null && noDiamonds.state == 2) {
			int recharge = noDiamonds.result;
			noDiamonds.release();
			noDiamonds = null;
			if (recharge == 1) {
				showRecharge();
			}
			return;
		}
		// the offer (10037 sets params[0]) and the promotions (10083) once they come
		if (offerAsked && DangleScreen.get(51).params[0] == 1) {
			offerAsked = false;
			DangleScreen.create(51, null, 0);
		}
		if (promotionsAsked && QuestStep.list != null) {
			promotionsAsked = false;
			String[] names = new String[QuestStep.list.length];
			for (int i = 0; i < names.length; i++) {
				QuestStep step = QuestStep.list[i];
				Item item = Item.createItemByKind(step.itemId, 0, 0, step.count, null);
				names[i] = step.name + Item.describeItem(item, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 1) + " "
						+ step.price + "钻石 " + step.sold + "/" + step.limit;
			}
			show(PROMOTIONS, "促销", names, QuestStep.list);
		}
		if (opening != null && (opening.state == 2 || opening.result != -1)) {
			if (opening.result == 1) {
				BattleUnit.hero.sightFlags[BattleUtils.countActiveSlots(BattleUnit.hero)] = 1;
				SaveManager.updateSave(32);
			}
			if (flipped && opening.result != -1) {
				// the flip's reply (10044) says only whether it opened: 打开成功, or 打开失败，钻石不够
				RaceMessage.createMessageByIndex((byte) (opening.result == 1 ? 80 : 81));
			}
			opening.release();
			opening = null;
			showRunes();
			return;
		}
		String text = typed;
		if (text != null) {
			typed = null;
			chat(text);
		}
		if (open == null || open.state != 2) {
			return;
		}
		int row = open.result == 1 ? open.selected[0] : -1;
		open.release();
		open = null;
		if (row < 0) {
			return;
		}
		switch (kind) {
		case RECHARGE:
			// the server makes the order (10082) and the platform's payment opens for it
			AggroManager.sendPayRequest(row);
			break;
		case REWARDS:
			if (rows[row] instanceof int[]) {
				// the server opens a full box: its reward goes to the bag (not full: 未能达成任务目标, 51)
				AggroManager.sendBoxOpen(((int[]) rows[row])[0]);
			} else if (row == 0) {
				AggroManager.sendDailyCheck();
			} else if (rows[row] instanceof Integer) {
				// the event is reported (10122); the flags asked again (10123) say whether it is still on
				AggroManager.sendEventReport((Integer) rows[row]);
				AggroManager.requestEventFlags();
			} else {
				AggroManager.claimBounds((Bounds) rows[row]);
			}
			break;
		case MAIL: {
			TimedEffect mail = (TimedEffect) rows[row];
			if (mail.offsets != null) {
				AggroManager.requestMailAttachment(mail);
			} else {
				TimedEffect.release(mail);
			}
			break;
		}
		case CHAT:
			if (row == 0) {
				TextInputDialog.createInputDialog(Midlet.instance, "聊天", "", "发送", (byte) 0, msg -> typed = msg);
			}
			break;
		case SETTINGS:
			// a row switches its setting, which applies at once and is kept in gameConfig.dat
			GameConfig.displayTable[row][0] = (byte) (GameConfig.displayTable[row][0] != 0 ? 0 : 1);
			GameConfig.applyDisplayConfig();
			SaveManager.saveConfig();
			showSettings();
			break;
		case SKILLS: {
			// SkillState's codes 1-7 are RaceMessage's texts 20-26 (升级成功 ... 学习CD时间未到)
			SkillState skill = (SkillState) rows[row];
			byte code = SkillState.tryLevelUp(skill, BattleUnit.hero, (byte) 0);
			if (code == 1) {
				AggroManager.sendSkillUpgrade(BattleUnit.hero, skill);
			}
			RaceMessage.createMessage((byte) (code == 8 ? 99 : code + 19));
			showSkills();
			break;
		}
		case SHOP:
			if (rows[row] == null) {
				QuestStep.list = null;
				promotionsAsked = AggroManager.requestPromotions() == 1;
			} else {
				shopSlot = ((StageSpawn) rows[row]).layer;
				DangleScreen.get(51).params[0] = 0;
				offerAsked = AggroManager.requestShopItem(shopSlot) == 1;
			}
			break;
		case PROMOTIONS:
			// 10084 answers itself: the reward (7), sold out, over the limit or not enough diamonds
			AggroManager.sendPromotionBuy(((QuestStep) rows[row]).id, 1);
			break;
		case EXCHANGE:
			// 10033 answers itself: the gold got, or why not (RaceMessage 46-48)
			AggroManager.sendTreasureOpen(row);
			break;
		case SMS: {
			// the order (screen 32) takes the frames and the keys until it is left; what it buys is
			// BattleUnit.purchaseItem's
			Skill item = (Skill) rows[row];
			ItemDef def = new ItemDef();
			def.id = item.id;
			def.name = item.name;
			def.quality = item.quality;
			def.value = item.price;
			SmsOrder.startOrder(def);
			DangleScreen.get(32).phase = 1;
			SmsOrder.current = SmsOrder.findBySource(def);
			// its screens draw no buttons: the view's lower corners are the soft keys it reads (20, 21)
			TouchPanel keys = TouchPanel.findPanel(32);
			if (keys == null) {
				keys = new TouchPanel(32, "sms");
			}
			keys.updateRegion(0, 0, GameConfig.mapY - 80, 160, 80);
			keys.updateRegion(2, GameConfig.mapX - 160, GameConfig.mapY - 80, 160, 80);
			keys.reset();
			TouchPanel.instance = keys;
			break;
		}
		case BAG:
			bagItem = (Item) rows[row];
			show(ITEM, Item.describeItem(bagItem, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 1), ITEM_ACTIONS.clone(), null);
			break;
		case ITEM:
			item(row);
			break;
		case COMBINE:
			// Item.checkSpawnTrigger's codes 1-4: 合成成功, 素材不足, 背包已满, not the hero's job
			RaceMessage.createMessageByIndex(COMBINE_TEXTS[Item.checkSpawnTrigger((SpawnPoint) rows[row]) - 1]);
			showCombine();
			break;
		case RUNES:
			if (rows[row] == null) {
				// the reply (10080) takes the cost, or says why not (66, 47; all open: 2); the second
				// row's (10044) says whether it opened
				int holes = BattleUtils.countActiveSlots(BattleUnit.hero);
				flipped = row == 1;
				if ((flipped ? AggroManager.sendFlip(holes) : AggroManager.sendFlipRequest(holes)) == 1) {
					opening = Notifier.createWaiting("请等待", 0, 0);
				}
				break;
			}
			bagItem = (Item) rows[row];
			show(RUNE, BattleUtils.getUnitName(bagItem, (byte) 0, (byte) 0), RUNE_ACTIONS.clone(), null);
			break;
		case RUNE:
			rune(row);
			break;
		case FEED:
			feed((Item) rows[row]);
			break;
		case LOTTERY:
			// one draw (10040): its prize comes as reward 12, or not enough diamonds (52)
			AggroManager.sendAttributeLevel(((TerrainTemplate) rows[row]).group, 1);
			break;
		default:
			AggroManager.requestPlayer(((EntityGroup) rows[row]).id);
			break;
		}
	}

	/** A chat line goes out unless it is too long or comes too soon after the last one. */
	static void chat(String text) {
		long now = GeneralUtils.nowMillis();
		if (text.length() > CHAT_MAX) {
			Notifier.createTooLong(0);
		} else if (lastChat != 0 && now - lastChat < AggroManager.chatLimit * 1000L) {
			Notifier.createChatTooFast(0);
		} else if (AggroManager.sendChat(text) == 1) {
			lastChat = now;
		}
	}
}
