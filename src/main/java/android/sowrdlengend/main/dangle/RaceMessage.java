/*
 * Shows short on-screen messages in several styles: a notice bar, text sliding in from the right,
 * toasts that float up, item-gain popups stacked one under another, and a scrolling announcement.
 * Messages come from a fixed pool of 120 reusable objects tracked by the parallel arrays pool and
 * inUse, and each one is filed in messageLists under its type. updateAll moves messages and counts
 * down their time each frame, removing and recycling the ones that are done, while drawAll paints
 * them. For types 1, 3, 4 and 7 only the first message in the list is advanced or drawn, so the
 * rest wait their turn. initPools has to run before any message is created, updated or drawn.
 */
package android.sowrdlengend.main.dangle;

import game.data.UnitInfo;
import engine.BitmapWrapper;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import app.table.GameConfig;
import app.table.Sprite;

public final class RaceMessage {

	/**
	 * Derived from GameConfig.maxTime, but no method shown here reads it.
	 */
	public static final int tickInterval = (int) (500L / GameConfig.maxTime);

	/**
	 * Indexed by message type, so slot i holds only messages whose type is i. The slots stay null
	 * until initPools fills them.
	 */
	public static ObjectList[] messageLists = new ObjectList[8];
	/**
	 * Slots are created lazily by obtain and kept after recycle, so a pooled object is reused
	 * rather than rebuilt.
	 */
	public static RaceMessage[] pool = new RaceMessage[120];    // 消息池
	public static byte freeCount = 120;    // 消息池空节点数
	/**
	 * Index i flags pool[i] as in use (1) or free (0). obtain sets the flag and recycle clears it.
	 */
	public static byte[] inUse = new byte[120];    // 消息池已用的节点标记

	/**
	 * Built once, by the first type 7 message drawn, at that message's bounds width and the line
	 * spacing plus 6. Every later scroll announcement reuses the same bar background.
	 */
	public static BitmapWrapper trackImage = null;

	public byte type;
	public Object attachment = null;
	public int posX = 0;
	public int posY = 0;
	public int minX = 0;
	public int targetY = 0;
	public int speedX = 0;
	public int speedY = 0;
	public int scroll = 0;
	public int offset = 0;
	public int scrollLimit = 0;
	public int extra = 0;
	public Rect2 bounds = null;
	public TextLayout label = null;
	public int lifetime = 0;
	public byte subtype = 0;
	public String text = null;
	public short messageIndex = -1;
	public byte level = 0;
	public UnitInfo item = null;
	public ObjectList children = new ObjectList();

	public static byte activeCount = (byte) 0;
	/**
	 * obtain increments this for each type 3 message it creates, and updateAll decrements it when
	 * one expires.
	 */
	public static byte totalCount = (byte) 0;

	public static String[] messageTexts;

	static {
		RaceMessage.messageTexts = new String[] {"技能冷却中", "魔力不足", "不能使用", "背包已满", "功能尚未开启", "不需要使用", "继承成功",
				"强化成功", "只能继承相同类型的装备", "不能继承本件装备", "被继承的装备强化等级要高于当前装备", "该装备强化等级已经是最高级,不能再强化", "强化石不足(可从世界战役中获得)",
				"金币不足(可从关卡或金币领换系统中获得)", "强化冷却时间未到", "该物品已经是最高阶", "进阶需要的材料不足", "进阶所需金币不足", "进阶成功", "升级失败", "升级成功", "技能未开放",
				"金钱不足", "可用技能点不足", "技能已达上限", "前置技能不符合要求", "学习CD时间未到", "被动技能不能被绑定", "未学会的技能不能绑定", "人物正在攻击中无法重置技能",
				"所选符文石等级不可超过角色等级，请去关卡副本提升角色等级后再升级符文石", "升级成功", "冷却中,暂时无法使用", "不需要补充", "巨剑骑士无法装备此物品",
				"魔法骑士无法装备此物品", "装备等级不够", "未转职无法装备此物品", "该物品已经被装备", "不能安装空的装备", "该物品已经不能进阶了!", "该物品不能被进阶", "该装备不能被强化",
				"金钱不足,无法激活", "等级不足,无法激活", "绑定完毕", "今天已经领取过", "钻石数量不足", "VIP等级不够", "还不能领取该奖励", "已经领取过该奖励", "未能达成任务目标",
				"抽奖失败", "充值成功", "充值失败", "无法连接到服务器", "今天的战斗次数已达上限", "行动力不够", "你的等级无法挑战", "副本CD时间未到", "只有通关后才可以进行快速战斗",
				"合成成功", "素材不足", "转职成功", "已经领取过该奖励", "成就未达成，不能领取奖励", "金币不足", "已达组队人员上限", "您还没有组队成员", "今日组队攻略数已达上限",
				"该物品被装备中", "购买成功", "传送未打开", "今天的战斗次数已达上限", "行动力不够", "你的等级无法挑战", "当前BOSS死亡状态", "已经被装备在符文孔上了",
				"没有被激活的符文孔，请先激活符文孔", "没有空的激活中的符文石孔可以安装", "打开成功", "打开失败，钻石不够", "无法连接到服务器", "连接服务器成功", "登陆成功",
				"强化等级不能超过当前人物等级", "当前禁止使用", "VIP等级不够，无法使用碾压功能", "VIP等级不够，无法使用碾压功能", "副本尚未开启", "物品使用成功", "物品使用失败",
				"竞技场入场券不够", "请从左边物品栏选择一件继承的物品", "服务器名字库已经用完，请自己取名把", "封停中IM", "账号密码错误", "输入的字符不合法",
				"服务器人数达到上限，请稍后再尝试", "技能学习等级不能超过人物角色等级", "文本带有敏感词汇，请重新输入", "服务器列表数据中心连接失败", "需要使用到网络，请打开WIFI或GPRS后再尝试",
				"服务器维护中，请稍后登陆", "您角色的职业不能使用该装备", "经验获得了提升", "技能点获得了提升"};
	}

	/** 创建预定义编号的上浮提示 */
	public static RaceMessage createMessage(byte type) {
		// Type 5 toast text is looked up from messageTexts using type as the index.
		return RaceMessage.obtain(null, 5, null, type, 0, 0, null);
	}

	/** 显示物品背包满的提示 */
	public static RaceMessage createBagFullMessage(int remainingItemCount) {
		final RaceMessage createBagFullMessage;
		// -1 selects the predefined entry 3 in messageTexts. Any other count is built into a
		// formatted toast instead.
		if (remainingItemCount == -1) {
			createBagFullMessage = createMessageByIndex((byte) 3);
		} else {
			createBagFullMessage = RaceMessage.createInfoPopup(
					"\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3,\u4f60\u6709" + remainingItemCount + "\u4ef6\u7269\u54c1\u7b49\u5f85\u6536\u53d6");
		}
		return createBagFullMessage;
	}

	/** 创建物品获得动画 */
	public static RaceMessage createItemMessage(UnitInfo item, int level, int subtype, String text) {
		// The argument order swaps level and subtype, and obtain swaps them back, so item.level
		// ends up in the level field and subtype ends up in subtype.
		return RaceMessage.obtain(null, 6, text, -1, subtype, level, item);
	}

	/**
	 * 从消息池（最多120条）中分配一条消息，按类型设置位置、速度与时长，
	 * 并加入对应类型的消息列表。池已满时记录日志并返回null。
	 *
	 * 消息类型：
	 *   1 : 单行通知条，同一时间只处理1条
	 *   3 : 从右侧滑入的文字，同一时间只处理1条
	 *   4 : 屏幕中上方的上浮提示，新提示会替换旧提示
	 *   5 : 屏幕下方的上浮提示
	 *   6 : 物品信息，新消息排在上一条下方
	 *   7 : 滚动公告，同一时间只处理1条
	 *
	 * @param attachment 未使用
	 * @param type       消息类型
	 * @param text       消息正文（类型5且index不为-1时不使用）
	 * @param index      预定义消息编号(-1=使用text,其余=从messageTexts查找)
	 * @param subtype    存入level字段
	 * @param level      存入subtype字段
	 * @param item       附带的物品信息
	 * @return 分配的消息对象，池满时为null
	 */
	public static RaceMessage obtain(final Object attachment, final int type, final String text,
			final int index, final int subtype, final int level, final UnitInfo item) {
		RaceMessage freeMessage = null;
		// Linear scan for the first free slot. freeCount only skips the scan when every slot is
		// taken.
		if (RaceMessage.freeCount > 0) {
			for (int i = 0; i < 120; ++i) {
				if (RaceMessage.inUse[i] == 0) {
					if (RaceMessage.pool[i] == null) {
						RaceMessage.pool[i] = new RaceMessage();
					}
					--RaceMessage.freeCount;
					RaceMessage.inUse[i] = 1;
					freeMessage = RaceMessage.pool[i];
					break;
				}
			}
		}

		RaceMessage message;
		// When the pool is full the caller gets null. Each create helper except createScrollText
		// returns that null unchecked.
		if (freeMessage == null) {
			GeneralUtils.logIfEnabled(4, "RaceMessage Malloc 失败内存空间不足");
			message = null;
		} else {
			message = freeMessage;
		}
		final RaceMessage raceMessage = message;

		if (raceMessage != null) {
			// Pooled objects keep old values for scroll and offset, and recycle does not reset
			// them, so they are cleared here.
			raceMessage.scroll = 0;
			raceMessage.offset = 0;
			raceMessage.type = (byte) type;
			raceMessage.attachment = null;
			raceMessage.text = text;
			raceMessage.messageIndex = (short) index;
			raceMessage.level = (byte) subtype;
			raceMessage.subtype = (byte) level;
			raceMessage.item = item;

			switch (type) {
			case 1: {    // 单行通知条
				// The bar is inset 3 px on each side, so its width is the viewport width minus 6.
				// The top edge comes from a sprite block position. With a 480 px viewport the
				// width is 474 and posX is 3 + 237 = 240, the bar's center.
				raceMessage.bounds = new Rect2();
				final int lineSpacing = Painter.getLineSpacing();
				final int centerX
						= Sprite.getBlockXY(DangleScreen.renderer, DangleScreen.spriteTable[15], 0, 20)[1];
				raceMessage.bounds.set(3, centerX,
						GameConfig.viewport.width - 3 - 3, lineSpacing + 2);
				raceMessage.posX = raceMessage.bounds.left + raceMessage.bounds.width / 2;
				raceMessage.posY = raceMessage.bounds.top + lineSpacing;
				raceMessage.lifetime = 3000;
				break;
			}
			case 3: {    // 从右侧滑入的文字
				raceMessage.attachment = null;
				raceMessage.text = text;
				raceMessage.posX = GameConfig.viewport.right;
				raceMessage.posY = GameConfig.viewport.top + 2;
				// The text slides from the right edge until its left edge is one full text width
				// past the viewport's left edge, so it ends fully off screen. With right 480, left
				// 0, a text width of 120 and 12 px per update, it travels 600 px in 50 updates.
				raceMessage.minX = GameConfig.viewport.left - Painter.measureText(raceMessage.text);
				raceMessage.speedX = 12;
				// Counted in updates, not milliseconds. updateAll decrements it by one after the
				// slide has finished.
				raceMessage.lifetime = 8;
				++RaceMessage.totalCount;
				break;
			}
			case 4: {    // 飘字弹出
				// Only one type 4 toast is kept. An older one is removed and recycled before the
				// new one is added.
				if (RaceMessage.messageLists[4].size > 0) {
					((RaceMessage) RaceMessage.messageLists[4].items[0]).removeFromList();
				}
				raceMessage.text = text;
				raceMessage.posX = GameConfig.viewport.left + GameConfig.viewport.width / 2;
				raceMessage.posY = GameConfig.viewport.top + GameConfig.viewport.height / 3;
				raceMessage.minX = raceMessage.posX;
				raceMessage.targetY = raceMessage.posY - Painter.getLineSpacing();
				raceMessage.speedY = -2;
				// Milliseconds. After the toast reaches targetY, updateAll subtracts
				// GameConfig.baseTime from this each update.
				raceMessage.lifetime = 2000;
				break;
			}
			case 5: {    // 屏幕下方的上浮提示
				if (index == -1) {
					raceMessage.text = text;
				} else {
					raceMessage.text = RaceMessage.messageTexts[index];
				}
				final int lineSpacing = Painter.getLineSpacing();
				raceMessage.posX = GameConfig.viewport.left + GameConfig.viewport.width / 2;
				raceMessage.posY = GameConfig.viewport.top + GameConfig.viewport.height
						- GameConfig.viewport.height / 3;
				raceMessage.minX = raceMessage.posX;
				// The toast rises five lines at 2 px per update. With a line spacing of 20 that is
				// 100 px, or 50 updates, after which a lifetime of 0 removes it on the next
				// update.
				raceMessage.targetY = raceMessage.posY - lineSpacing * 5;
				raceMessage.lifetime = 0;
				raceMessage.speedY = -2;
				break;
			}
			case 6: {    // 物品信息弹出
				// The popup starts at the bottom of a sprite-defined rectangle and rises to that
				// rectangle's top. drawAll clips to the same rectangle.
				final Rect2 clip = Sprite.getDrawRect(DangleScreen.renderer, DangleScreen.spriteTable[15], 0, 19, 18);
				raceMessage.posX = GameConfig.viewport.left + clip.left;
				raceMessage.posY = GameConfig.viewport.top + clip.bottom;
				if (RaceMessage.messageLists[raceMessage.type].size > 0) {
					// 排在上一条物品信息的下方
					final int minY = ((RaceMessage) RaceMessage.messageLists[raceMessage.type].items[RaceMessage.messageLists[raceMessage.type].size
								- 1]).posY + Painter.getLineSpacing() + 4 + 2;
					raceMessage.posY = ((raceMessage.posY >= minY) ? raceMessage.posY : minY);
				}
				raceMessage.targetY = GameConfig.viewport.top + clip.top;
				raceMessage.speedY = -3;
				raceMessage.lifetime = 0;
				break;
			}
			case 7: {    // 全屏滚动公告
				raceMessage.bounds = new Rect2();
				final int lineSpacing2 = Painter.getLineSpacing();
				// Like the type 1 bar, but pinned 3 px from the top instead of at a sprite
				// position.
				raceMessage.bounds.set(3, 3, GameConfig.viewport.width - 3 - 3,
						lineSpacing2 + 2);
				raceMessage.posX = raceMessage.bounds.left + raceMessage.bounds.width / 2;
				raceMessage.posY = raceMessage.bounds.top + lineSpacing2;
				raceMessage.lifetime = 5000;
				break;
			}
			default:
				break;
			}

			// Every type ends up in its own list. A default type is added with only the common
			// fields set.
			RaceMessage.messageLists[raceMessage.type].add(raceMessage);
		}

		return raceMessage;
	}

	/**
	 * Removes this message from its type's list and returns it to the pool through recycle.
	 */
	private void removeFromList() {
		for (int i = 0; i < RaceMessage.messageLists[this.type].size; ++i) {
			if (RaceMessage.messageLists[this.type].items[i] == this) {
				RaceMessage.messageLists[this.type].remove(this);
				this.recycle();
			}
		}
	}

	/** 创建滚动公告(类型7)，文本从右向左滚动 */
	public static RaceMessage createScrollText(String text) {
		// 分配类型7的消息槽位
		final RaceMessage scrollText = obtain(null, 7, text, 0, 0, 0, null);
		// With a full pool there is no bounds or label to set up, so the null is passed straight
		// back.
		if (scrollText == null) {
			return null;
		}
		// 创建用于滚动渲染的TextLayout
		scrollText.label = new TextLayout(0);
		// The very large width keeps the whole announcement on one laid-out line, so it can scroll
		// instead of wrapping.
		scrollText.label.layout(text, scrollText.bounds.left, scrollText.bounds.top, 999999, scrollText.bounds.height);
		// The message starts one bounds width in (at the bar's right end) and expires once the
		// whole text has passed the bar's left end. For a width of 300, a text of 100 and 2 px per
		// frame, that is 200 frames; then the next one scrolls.
		scrollText.scroll = scrollText.bounds.width;
		scrollText.scrollLimit = -Painter.measureText(text);
		return scrollText;
	}

	public static void initPools() {
		// Creates each list only if it is missing, so calling this more than once keeps the
		// messages already queued.
		for (int i = 0; i < RaceMessage.messageLists.length; ++i) {
			if (RaceMessage.messageLists[i] == null) {
				RaceMessage.messageLists[i] = new ObjectList();
			}
		}
	}

	/** 绘制所有消息 */
	public static void drawAll(final CanvasHolder canvas) {
		// Slot counters make each of types 1, 3, 4 and 7 draw only the first message of its list
		// per frame. Types 5 and 6 are all drawn.
		int panelShown = 0;
		int scrollSlots = 1;
		int toastSlots = 1;
		int combatSlots = 1;
		for (int i = 0; i < RaceMessage.messageLists.length; ++i) {
			for (int j = 0; j < RaceMessage.messageLists[i].size; ++j) {
				final RaceMessage raceMessage = (RaceMessage) RaceMessage.messageLists[i].items[j];
				switch (raceMessage.type) {
					// 类型1: 单行通知条
					case 1: {
						if (panelShown == 1) {
							// continue skips restoreClipAlt. That is correct only because this
							// branch never sets a clip.
							continue;
						}
						final int width = Painter.measureText(raceMessage.text);
						final int lineSpacing = Painter.getLineSpacing();
						final int x = raceMessage.posX;
						final int y = raceMessage.posY;
						Painter.setColorWithAlpha(DangleScreen.HIGHLIGHT_FRAMES, 100);
						// The backdrop starts one line above bounds.top and is three lines tall,
						// so it frames the text drawn at bounds.top.
						Painter.fillRectStyled(canvas, raceMessage.bounds.left, raceMessage.bounds.top - lineSpacing, raceMessage.bounds.width, lineSpacing + (lineSpacing + lineSpacing));
						Painter.setColorFromArray(canvas, DangleScreen.HIGHLIGHT_FRAMES);
						// Text at least as wide as the bar is scrolled one pixel per frame.
						// Shorter text is drawn at its fixed scroll position.
						if (width >= raceMessage.bounds.width) {
							Painter.setColorFromArray(canvas, DangleScreen.whiteColor);
							DangleScreen.drawItemCell(canvas, 0, raceMessage.label, raceMessage.bounds.left, raceMessage.bounds.top, raceMessage.bounds.width, raceMessage.bounds.height, raceMessage.bounds.left, raceMessage.bounds.top, raceMessage.scroll, 1, (byte) 1);
							--raceMessage.scroll;
						} else {
							Painter.setColorFromArray(canvas, DangleScreen.whiteColor);
							DangleScreen.drawItemCell(canvas, 0, raceMessage.label, raceMessage.bounds.left, raceMessage.bounds.top, raceMessage.bounds.width, raceMessage.bounds.height, raceMessage.bounds.left, raceMessage.bounds.top, raceMessage.scroll, 1, (byte) 1);
						}
						panelShown = 1;
						continue;
					}

					// 类型3: 从右侧滑入的文字
					case 3: {
						if (combatSlots <= 0) {
							continue;
						}
						--combatSlots;
						final int x = raceMessage.posX;
						final int y = raceMessage.posY;
						Painter.fillRgb(canvas, DangleScreen.HIGHLIGHT_FRAMES[0], DangleScreen.HIGHLIGHT_FRAMES[1], DangleScreen.HIGHLIGHT_FRAMES[2]);
						// The strip runs from minX to the right edge of the viewport, not just
						// under the text, so it grows in from the right as the text slides.
						Painter.fillRectStyled(canvas, raceMessage.minX, raceMessage.posY - 2, GameConfig.viewport.right - raceMessage.minX, Painter.getLineSpacing() + 4);
						Painter.fillRgb(canvas, DangleScreen.colorRed[0], DangleScreen.colorRed[1], DangleScreen.colorRed[2]);
						Painter.drawText(canvas, raceMessage.text, x, y, 0);
						continue;
					}

					// 类型4与类型5: 带描边的上浮提示
					case 4: {
						if (toastSlots <= 0) {
							continue;
						}
						--toastSlots;
					}
					// fallthrough
					case 5: {
						// Type 4 toasts are drawn only when this GameMain toggle is nonzero. Even
						// so, updateAll still advances and expires them.
						if (raceMessage.type == 4 && GameMain.debugToggles[GameMain.itemFlag] == 0) {
							continue;
						}
						Painter.setColorFromArray(canvas, DangleScreen.HIGHLIGHT_FRAMES);
						// The clip cuts off everything above targetY, so the toast appears to rise
						// out of a line instead of being drawn above it.
						Painter.clipToRectBase(canvas, 0, raceMessage.targetY, GameConfig.viewport.width, GameConfig.viewport.height - raceMessage.targetY);
						// Four copies offset one pixel diagonally make an outline, and the copy in
						// the second color is drawn on top at the true position.
						Painter.drawText(canvas, raceMessage.text, raceMessage.posX + 1, raceMessage.posY + 1, 40);
						Painter.drawText(canvas, raceMessage.text, raceMessage.posX + 1, raceMessage.posY - 1, 40);
						Painter.drawText(canvas, raceMessage.text, raceMessage.posX - 1, raceMessage.posY + 1, 40);
						Painter.drawText(canvas, raceMessage.text, raceMessage.posX - 1, raceMessage.posY - 1, 40);
						Painter.setColorFromArray(canvas, DangleScreen.BUTTON_FRAMES);
						Painter.drawText(canvas, raceMessage.text, raceMessage.posX, raceMessage.posY, 40);
						break;
					}

					// 类型6: 物品信息弹出消息
					case 6: {
						int x = raceMessage.posX;
						final int y = raceMessage.posY;
						final Object attachment = raceMessage.attachment;
						short[] primary = null;
						short[] secondary = null;
						// The outline color (secondary) and the fill color (primary) are chosen
						// from the item's kind, from two specific packed codes and from
						// item.level. A null array leaves out that layer.
						if (Item.isGold(raceMessage.item) == 1) {
							primary = DangleScreen.cursorOffsetsC;
							secondary = DangleScreen.layoutTableO;
						} else {
							final int itemCode = Item.packId(raceMessage.item.kind, raceMessage.item.spriteX);
							switch (raceMessage.item.kind) {
								case 1:
								case 2:
									primary = DangleScreen.layoutTableO;
									secondary = Item.pickArray(raceMessage.subtype);
									break;
								case 3:
									primary = DangleScreen.PANEL_CLIP;
									secondary = DangleScreen.layoutTableN;
									break;
								case 4: {
									primary = DangleScreen.PANEL_CLIP;
									secondary = DangleScreen.layoutTableN;
									if (itemCode == 4012) {
										primary = DangleScreen.DAILY_LIMIT_INDEX;
										secondary = DangleScreen.layoutTableO;
										break;
									}
									if (itemCode == 4013) {
										primary = DangleScreen.SPECIAL_CLIP;
										secondary = DangleScreen.layoutTableO;
										break;
									}
									if (raceMessage.item.level == 2 || raceMessage.item.level == 4) {
										primary = DangleScreen.colorRed;
										break;
									}
									if (raceMessage.item.level == 3 || raceMessage.item.level == 5) {
										primary = DangleScreen.FRAME_CLIP;
										break;
									}
									break;
								}
								case 6:
									primary = DangleScreen.cursorOffsetsC;
									secondary = DangleScreen.layoutTableO;
									break;
								default:
									break;
							}
						}
						final Rect2 clip = Sprite.getDrawRect(DangleScreen.renderer, DangleScreen.spriteTable[15], 0, 19, 18);
						Painter.clipToRectBase(canvas, GameConfig.viewport.left + clip.left, GameConfig.viewport.top + clip.top, GameConfig.viewport.width, clip.height);
						Painter.setColorWithAlpha(DangleScreen.HIGHLIGHT_FRAMES, 100);
						// Without an item the box is ten characters wide and one line plus 4 px
						// high. An item adds 40 px for its icon and a height of at least 40. With
						// a char width of 12 and a line spacing of 18, that gives 120 by 22, or
						// 160 by 40 with an item.
						int height = 4 + Painter.getLineSpacing();
						int width = Painter.getCharWidth() * 10;
						if (raceMessage.item != null) {
							width = 40 + width;
							if (height <= 40) {
								height = 40;
							}
						}
						Painter.fillRectStyled(canvas, x, y - 2, width, height);
						if (raceMessage.item != null) {
							if (raceMessage.item.kind != 6) {
								Item.drawSpriteAt(canvas, raceMessage.item.width, x, y);
							}
							// The text is shifted past the 40 px icon column whether or not kind 6
							// skipped drawing the icon.
							x += 40;
						}
						Painter.setColorFromArray(canvas, DangleScreen.HIGHLIGHT_FRAMES);
						if (secondary != null) {
							Painter.setColorFromArray(canvas, secondary);
							Painter.drawText(canvas, raceMessage.text, x - 1, y - 1, 0);
							Painter.drawText(canvas, raceMessage.text, x + 1, y + 1, 0);
							Painter.drawText(canvas, raceMessage.text, x + 1, y - 1, 0);
							Painter.drawText(canvas, raceMessage.text, x - 1, y + 1, 0);
						}
						if (primary != null) {
							Painter.setColorFromArray(canvas, primary);
							Painter.drawText(canvas, raceMessage.text, x, y, 0);
							break;
						}
						break;
					}

					// 类型7: 全屏幕滚动消息
					case 7: {
						if (scrollSlots <= 0) {
							continue;
						}
						--scrollSlots;
						Painter.measureText(raceMessage.text);
						final int lineSpacing2 = Painter.getLineSpacing();
						if (RaceMessage.trackImage == null) {
							// Chained assignment: the bitmap is cached in trackImage, and its
							// graphics are used once to paint the translucent bar.
							final CanvasHolder graphics = (RaceMessage.trackImage = BitmapWrapper.create(raceMessage.bounds.width, lineSpacing2 + 6)).getGraphics();
							Painter.setColorWithAlpha(DangleScreen.HIGHLIGHT_FRAMES, 100);
							Painter.fillRectStyled(graphics, 0, 0, raceMessage.bounds.width, lineSpacing2 + 6);
						}
						final int x = raceMessage.posX;
						final int y = raceMessage.posY;
						Painter.drawBitmap(canvas, RaceMessage.trackImage, raceMessage.bounds.left, 0, 0);
						Painter.setColorFromArray(canvas, DangleScreen.whiteColor);
						DangleScreen.drawItemCell(canvas, 0, raceMessage.label, raceMessage.bounds.left, raceMessage.bounds.top, raceMessage.bounds.width, raceMessage.bounds.height, raceMessage.bounds.left, raceMessage.bounds.top, raceMessage.scroll, DangleScreen.alignEnd, (byte) 1);
						// Scroll moves during drawing and not in updateAll, so the announcement's
						// speed depends on frame rate. updateAll only checks scroll against
						// scrollLimit to expire it.
						raceMessage.scroll -= 2;
						continue;
					}

					default:
						continue;
				}
				// Reached only through break, by types 4, 5 and 6, which are the branches that set
				// a clip. Branches that end in continue bypass it.
				Painter.restoreClipAlt(canvas);
			}
		}
	}

	public static RaceMessage createMessageByIndex(final byte index) {
		// index must be a valid position in messageTexts, because obtain indexes the array
		// directly for type 5.
		return RaceMessage.obtain(null, 5, null, index, 0, 0, null);
	}

	public static RaceMessage createTextPopup(final String text) {
		return RaceMessage.obtain(null, 5, text, -1, 0, 0, null);
	}

	public static RaceMessage createInfoPopup(final String s) {
		return RaceMessage.obtain(null, 5, s, -1, 0, 0, null);
	}

	/** 更新所有消息的位置与时长，到期的消息被移除 */
	public static void updateAll() {
		// Uses the same per-type slot rules as drawAll, so a message that is not drawn also does
		// not age.
		int panelShown = 0;
		int scrollSlots = 1;
		int toastSlots = 1;
		int combatSlots = 1;
		for (int i = 0; i < RaceMessage.messageLists.length; ++i) {
			for (int j = 0; j < RaceMessage.messageLists[i].size; ++j) {
				final RaceMessage raceMessage = (RaceMessage) RaceMessage.messageLists[i].items[j];
				boolean finished = false;
				switch (raceMessage.type) {
					case 1: {
						if (panelShown == 1) {
							continue;
						}
						panelShown = 1;
						// Type 1 counts down in milliseconds from 3000, regardless of how far its
						// text has scrolled.
						raceMessage.lifetime -= GameConfig.baseTime;
						if (raceMessage.lifetime <= 0) {
							finished = true;
							break;
						}
						break;
					}
					case 3: {
						if (combatSlots <= 0) {
							continue;
						}
						--combatSlots;
						if (raceMessage.posX > raceMessage.minX) {
							raceMessage.posX -= raceMessage.speedX;
							// The clamp stops an overshoot. Once posX equals minX the slide ends
							// and the frame countdown begins.
							raceMessage.posX = ((raceMessage.posX >= raceMessage.minX) ? raceMessage.posX : raceMessage.minX);
							break;
						}
						// Post-decrement: a lifetime of 8 allows 9 updates at rest before removal.
						if (raceMessage.lifetime-- <= 0) {
							finished = true;
							--RaceMessage.totalCount;
							break;
						}
						break;
					}
					case 4: {
						if (toastSlots <= 0) {
							continue;
						}
						--toastSlots;
					}
					// fallthrough
					case 5: {
						if (raceMessage.posY != raceMessage.targetY) {
							raceMessage.posY += raceMessage.speedY;
							// The clamp only works upward, because speedY is negative. A toast
							// stops exactly on targetY and only then starts using its lifetime.
							raceMessage.posY = ((raceMessage.posY >= raceMessage.targetY) ? raceMessage.posY : raceMessage.targetY);
							break;
						}
						if (raceMessage.lifetime <= 0) {
							finished = true;
							break;
						}
						raceMessage.lifetime -= GameConfig.baseTime;
						break;
					}
					case 6: {
						if (raceMessage.posY > raceMessage.targetY) {
							// No clamp here, so a popup may stop up to 2 px above targetY. Once
							// posY is at or above it, the popup counts down its frame lifetime.
							raceMessage.posY += raceMessage.speedY;
							break;
						}
						if (raceMessage.lifetime-- <= 0) {
							finished = true;
							break;
						}
						break;
					}
					case 7: {
						if (scrollSlots <= 0) {
							continue;
						}
						--scrollSlots;
						// Announcements stay until drawAll has moved scroll down to scrollLimit,
						// which is minus the text width.
						if (raceMessage.scroll > raceMessage.scrollLimit) {
							break;
						}
						finished = true;
						break;
					}
					default:
						break;
				}
				if (finished) {
					raceMessage.removeFromList();
					// removeFromList shifts later items down one index, so stepping back keeps the
					// next message from being skipped.
					--j;
				}
			}
		}
	}

	/** 移除所有物品信息消息(类型6)，参数未使用 */
	public static void removeItemMessages(final int ignored) {
		for (int i = 0; i < RaceMessage.messageLists.length; ++i) {
			int j = 0;
			while (j < RaceMessage.messageLists[i].size) {
				final RaceMessage raceMessage = (RaceMessage) RaceMessage.messageLists[i].items[j];
				if (raceMessage.type == 6) {
					// The item is removed by position, then the decrement before ++j makes the
					// next pass look at the item that moved into slot j.
					RaceMessage.messageLists[i].removeAt(j);
					raceMessage.recycle();
					--j;
				}
				++j;
			}
		}
	}

	private void recycle() {
		boolean found = false;
		// The slot is found by identity, so an object that did not come from pool is only logged
		// and not counted as free.
		for (int i = 0; i < 120; ++i) {
			if (RaceMessage.pool[i] == this) {
				++RaceMessage.freeCount;
				RaceMessage.inUse[i] = 0;
				found = true;
				break;
			}
		}
		if (!found) {
			GeneralUtils.logIfEnabled(4, "RaceMessage Free 内存队列内没有找到该内存");
		}
		if (this.label != null) {
			// The label is cleared before it is dropped. Only type 7 messages, set up by
			// createScrollText, create one in the code shown.
			this.label.clear();
			this.label = null;
		}
		if (this.bounds != null) {
			this.bounds = null;
		}
		this.item = null;
		this.attachment = null;
		this.text = null;
		this.level = 0;
		this.messageIndex = -1;
		this.speedY = 0;
		this.speedX = 0;
		this.targetY = 0;
		this.minX = 0;
		// Resets both coordinates to 0. scroll, offset and subtype are left as they are, and
		// obtain overwrites them on the next reuse.
		final int posX = 0;
		this.posY = posX;
		this.posX = posX;
		this.type = 0;
		this.lifetime = 0;
	}

}
