package android.sowrdlengend.main.dangle;

import app.table.ScriptEngine;

import engine.GeneralUtils;
import engine.TouchPanel;

import game.data.Actor;
import game.data.EntityGroup;
import game.data.RankEntry;

/**
 * The HUD's MENU, TASK, SKILL and SHOP buttons (regions 5, 7, 8 and 9 of touch panel 15). MENU
 * lists the features that talk to the server: the instance sweep and chapter reward, the arena and
 * the leaderboard, the team and the nation war; TASK lists the hero's tasks, where an offered task
 * is taken and a finished one handed in; SKILL and SHOP open ServiceMenu's skills and shop. Lists
 * are type-3 Notifier menus (a row is confirmed by tapping it while it is selected); update runs
 * with the HUD each frame and acts on what was confirmed or answered.
 */
final class HudMenu {
	static final String[] FEATURES = {"碾压副本", "章节奖励", "竞技场", "排行榜", "组队", "国战", "充值", "活动", "兑换码", "每日奖励", "邮件", "聊天", "玩家", "设置", "兑换金币", "抽奖", "短信购买", "背包", "合成", "符文"};
	/** The stage the sweep clears and the chapter whose reward is claimed. */
	static final int SWEEP_STAGE = 1;
	static final int CHAPTER = 0;

	/** What is on screen: the open menu or dialog, and which list it is (the LIST_ values). */
	static Notifier open;
	static int kind;
	/** MENU's rows a page shows, so that the list stays within the view; a last row 更多 turns it. */
	static final int PAGE_ROWS = 4;
	static int page;
	static final int LIST_FEATURES = 0, LIST_TASKS = 1, LIST_SHOWN = 2, LIST_TEAM = 3, TASK_OFFER = 4, LIST_ARENA = 5;
	/** The objects behind the rows of the open list. */
	static Object[] rows;
	/** A request under way: its wait dialog (null when the reply is polled) and what it was for. */
	static Notifier wait;
	static int waiting;
	static final int NONE = 0, SWEEP = 1, CHAPTER_REWARD = 2, ARENA = 3, RANKS = 4, TEAM = 5, CHALLENGE = 6;
	static int teamPage;

	private HudMenu() {
	}

	static void update(TouchPanel hud) {
		if (open != null) {
			closed();
			return;
		}
		if (waiting != NONE) {
			answered();
			// only a wait dialog holds the HUD: a polled reply may never come (an empty reward
			// sets nothing), and the next request takes its place
			if (wait != null) {
				return;
			}
		}
		int cmd = hud == null ? -1 : hud.getTouchId(4);
		if (cmd == 5) {
			hud.reset();
			page = 0;
			showFeatures();
		} else if (cmd == 7) {
			hud.reset();
			showTasks();
		} else if (cmd == 8) {
			hud.reset();
			// the points of the levels gained since the last visit come first (10042)
			AggroManager.requestSkillPoints(BattleUnit.hero);
			ServiceMenu.showSkills();
		} else if (cmd == 9) {
			hud.reset();
			ServiceMenu.showShop();
		} else if (cmd != -1) {
			// the other buttons (ATK, the skills) are keys while held: a touch left active after its
			// release would take the next press anywhere only to end it
			hud.reset();
		}
	}

	/** A page of FEATURES, then 更多 for the next page (after the last, the first again). */
	private static void showFeatures() {
		int n = pageRows();
		String[] names = new String[n + 1];
		System.arraycopy(FEATURES, page * PAGE_ROWS, names, 0, n);
		names[n] = "更多";
		show(LIST_FEATURES, "功能", names, null);
	}

	/** How many of FEATURES the current page shows. */
	private static int pageRows() {
		return Math.min(PAGE_ROWS, FEATURES.length - page * PAGE_ROWS);
	}

	private static void show(int listKind, String title, String[] options, Object[] objects) {
		kind = listKind;
		rows = objects;
		open = Notifier.createMenu(0, 0, title, options, 6, 0, 0, 0, 0, (byte) 0);
	}

	/** The hero's tasks that are offered, in progress or waiting to be handed in. */
	private static void showTasks() {
		BattleUnit hero = BattleUnit.hero;
		int n = 0;
		for (int i = 0; hero.questTasks != null && i < hero.questTasks.length; i++) {
			if (hero.questTasks[i].state >= 2 && hero.questTasks[i].state <= 4) {
				n++;
			}
		}
		if (n == 0) {
			Notifier.createInfoBox(0, "没有任务", (byte) 1);
			return;
		}
		String[] names = new String[n];
		Object[] tasks = new Object[n];
		n = 0;
		for (int i = 0; i < hero.questTasks.length; i++) {
			QuestTask task = hero.questTasks[i];
			if (task.state >= 2 && task.state <= 4) {
				names[n] = task.config.name + " (" + QuestTask.stateNames[task.state] + ")";
				tasks[n++] = task;
			}
		}
		show(LIST_TASKS, "任务", names, tasks);
	}

	/** The open menu or dialog: once it is closed, acts on the row confirmed. */
	private static void closed() {
		if (kind == TASK_OFFER) {
			// the offer is taken by closing it (its only button); autoClose has released it
			if (Notifier.queue.indexOf(open) < 0) {
				QuestTask task = (QuestTask) rows[0];
				ScriptEngine.setTaskState(task, 3, GeneralUtils.obtainStringBuffer().append("接受任务"));
				QuestTask.addToList(task);
				open = null;
			}
			return;
		}
		if (open.state != 2) {
			return;
		}
		int row = open.result == 1 ? open.selected[0] : -1;
		open.release();
		open = null;
		if (row < 0) {
			return;
		}
		switch (kind) {
		case LIST_FEATURES:
			if (row == pageRows()) {
				page = (page + 1) * PAGE_ROWS < FEATURES.length ? page + 1 : 0;
				showFeatures();
			} else {
				feature(page * PAGE_ROWS + row);
			}
			break;
		case LIST_TASKS:
			task((QuestTask) rows[row]);
			break;
		case LIST_TEAM: {
			// a member leaves the team, another character joins it (10050), then the list again
			Actor a = (Actor) rows[row];
			if (AggroManager.sendAttributeChoice(a.id, (byte) (Actor.actors.indexOf(a) >= 0 ? 0 : 1)) == 1) {
				requestTeam();
			}
			break;
		}
		case LIST_ARENA: {
			// a challenge of the one at that rank: the server weighs the hero's combat power (stat
			// 36, as uploadHero sends it), and its reply (10056) opens the result screen (39)
			EntityGroup e = (EntityGroup) rows[row];
			send(CHALLENGE, AggroManager.sendRankChallenge(e.id, e.rank, BattleUnit.hero.getStat(36)), true);
			break;
		}
		default:
			break;
		}
	}

	private static void feature(int row) {
		BattleUnit hero = BattleUnit.hero;
		switch (row) {
		case 0:
			// the sweep clears a stage at once, for the VIP levels that allow it
			if (AggroManager.levelFlagsA[hero.vipLevel] == 1) {
				send(SWEEP, AggroManager.sendStageStart(SWEEP_STAGE, 1), true);
			} else {
				AggroManager.showVipHint(1);
			}
			break;
		case 1:
			DangleScreen.get(61).rewardBuffer = null;
			send(CHAPTER_REWARD, AggroManager.sendChapterReward(CHAPTER, (byte) 1), false);
			break;
		case 2:
			send(ARENA, AggroManager.requestArenaList(), true);
			break;
		case 3:
			// the reply (10013) is polled for: its handler answers no wait dialog, and sets resultMode
			AggroManager.rankType = 0;
			AggroManager.resultMode = -1;
			send(RANKS, AggroManager.requestRankList(0), false);
			break;
		case 4:
			requestTeam();
			break;
		case 5:
			DangleScreen.create(88, null, 0);
			break;
		default:
			// the rows after these six (ServiceMenu)
			ServiceMenu.feature(row - 6);
			break;
		}
	}

	private static void requestTeam() {
		teamPage = Actor.nextCounter();
		send(TEAM, AggroManager.requestActorList(teamPage), false);
	}

	/** A request sent: its reply is awaited under a wait dialog, or polled for. */
	private static void send(int what, int sent, boolean withDialog) {
		if (sent == 1) {
			waiting = what;
			wait = withDialog ? Notifier.createWaiting("请等待", 0, 0) : null;
		}
	}

	/** A task of the list: an offer is shown to be taken, a finished one is handed in. */
	private static void task(QuestTask task) {
		switch (task.state) {
		case 2:
			kind = TASK_OFFER;
			rows = new Object[] {task};
			open = Notifier.createTaskDialog(task);
			break;
		case 3:
			Notifier.createInfoBox(0, task.config.name + "{n}" + task.description(), (byte) 1);
			break;
		default:
			// the server is told the task is done (10090) and asked for its reward (10099)
			ScriptEngine.setTaskState(task, 5, GeneralUtils.obtainStringBuffer().append("提交任务"));
			QuestTask.refreshTask(task);
			AggroManager.sendTaskUpdate(BattleUnit.hero, task);
			AggroManager.sendReviveCheck(0);
			break;
		}
	}

	/** The reply of the request under way: shows what it brought. */
	private static void answered() {
		int result = 1;
		if (wait != null) {
			if (wait.state != 2 && wait.result == -1) {
				return;
			}
			result = wait.result;
			wait.release();
			wait = null;
		} else if (waiting == CHAPTER_REWARD && DangleScreen.get(61).rewardBuffer == null
				|| waiting == TEAM && Actor.counter != teamPage || waiting == RANKS && AggroManager.resultMode == -1) {
			return;
		}
		int what = waiting;
		waiting = NONE;
		if (result != 1) {
			return;
		}
		switch (what) {
		case CHAPTER_REWARD:
			DangleScreen.create(61, null, 0);
			break;
		case ARENA: {
			// the ranks near the hero's, then those who took the hero's rank (复仇, helperListA)
			int ranks = AggroManager.rankListA.size;
			int n = ranks + AggroManager.helperListA.size;
			String[] names = new String[n];
			Object[] opponents = new Object[n];
			for (int i = 0; i < n; i++) {
				EntityGroup e = (EntityGroup) (i < ranks ? AggroManager.rankListA.items[i] : AggroManager.helperListA.items[i - ranks]);
				names[i] = (i < ranks ? "第" + e.rank + "名 " : "复仇 ") + e.name;
				opponents[i] = e;
			}
			show(LIST_ARENA, "竞技场", names, opponents);
			break;
		}
		case RANKS: {
			int n = AggroManager.effectListA.size;
			String[] names = new String[n];
			for (int i = 0; i < n; i++) {
				RankEntry e = (RankEntry) AggroManager.effectListA.items[i];
				names[i] = (i + 1) + ". " + e.name + "  " + e.score;
			}
			show(LIST_SHOWN, "排行榜", names, null);
			break;
		}
		case TEAM: {
			// the members first (a tap lets one go), then the others (a tap invites one)
			int n = Actor.actors.size + Actor.pendingActors.size;
			String[] names = new String[n];
			Object[] actors = new Object[n];
			for (int i = 0; i < n; i++) {
				boolean member = i < Actor.actors.size;
				Actor a = (Actor) (member ? Actor.actors.items[i] : Actor.pendingActors.items[i - Actor.actors.size]);
				names[i] = (member ? "队员 " : "邀请 ") + a.name + " Lv" + a.level;
				actors[i] = a;
			}
			show(LIST_TEAM, "组队", names, actors);
			break;
		}
		default:
			// the sweep's and the challenge's replies opened their result screens (40, 39) themselves
			break;
		}
	}
}
