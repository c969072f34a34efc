/*
 * A static network layer for the game client that uses three sockets. gameChannel carries login,
 * role and gameplay traffic, resourceChannel fetches the server list, and updateChannel downloads
 * files. Each request method checks or opens a connection, writes its fields into a PacketData,
 * packs it with the next sequence number and a message id, sends it, and releases the buffer.
 * processIncoming polls each connected channel for one message per call and dispatches it by type
 * to a handler. The handlers write into the shared static fields below, and when the topmost
 * Notifier has type 17 they store the reply code in its result. Most gameplay requests also need
 * gameReady, which a successful 10018 enter-game reply sets.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.ScriptEngine;
import app.table.Sprite;
import engine.ByteStream;
import engine.GeneralUtils;
import engine.CanvasHolder;
import engine.MathUtils;
import engine.MessageBuffer;
import engine.ObjectList;
import engine.PacketData;
import engine.Painter;
import engine.SocketManager;
import engine.TextFormat;
import game.data.Actor;
import game.data.Bounds;
import game.data.EffectSlot;
import game.data.EntityGroup;
import game.data.ItemSlot;
import game.data.MailSlot;
import game.data.MonsterMgr;
import game.data.NoticeEntry;
import game.data.NpcDef;
import game.data.PooledBuffer;
import game.data.PriceTable;
import game.data.Quest;
import game.data.QuestStep;
import game.data.RankEntry;
import game.data.ServerEntry;
import game.data.ShopConfig;
import game.data.ShopDef;
import game.data.SkillDef;
import game.data.TimedEffect;

import java.io.UnsupportedEncodingException;

public final class AggroManager {
	/**
	 * curMapId/curMapX/curMapY hold the map and tile coordinates and curTileX/curTileY hold the
	 * pixel position, as updateMapPosition fills them from a pending switch or from the hero.
	 */
	public static int curMapId;
	public static int curMapX;
	public static int curMapY;
	public static int curTileX;
	public static int curTileY;
	/**
	 * Set by the 10013 rank reply; 0 selects the branch that reads the effect timers, any other
	 * value selects the reward-timer branch.
	 */
	public static int resultMode;
	/**
	 * ensureConnected opens gameChannel to this host and port; the 10082 payment reply also builds
	 * its URL from serverHost and payPort.
	 */
	public static String serverHost;
	public static int serverPort;
	/**
	 * Endpoint that requestServerList opens resourceChannel on; the channel is closed again as
	 * soon as the 10107 list has been parsed.
	 */
	public static String resourceHost;
	public static int resourcePort;
	/**
	 * Three separate sockets; processIncoming polls each one that is connected, and only
	 * gameChannel drives updateTimers and the gameplay handlers.
	 */
	public static SocketManager gameChannel = new SocketManager();
	public static SocketManager resourceChannel = new SocketManager();
	public static SocketManager updateChannel = new SocketManager();
	public static long lastPingTime = 0L;
	public static String accountName = "";
	// update server, payment page port: settings UpdateAddress and PayPort of gameconfig.ini
	public static String updateHost;
	public static int updatePort;
	public static int payPort;
	public static long lastLoginTime = 0L;
	public static String loginName = "";
	public static String deviceModel = "";
	/**
	 * deviceId and macAddress are appended by enterGame after the name, password and role fields.
	 */
	public static String deviceId = "";
	public static String macAddress = "";
	/**
	 * Account field values: login sends idFieldName and pwdFieldName as credentials, and the
	 * quick-register reply 10105 overwrites all three. isIdDefault, isPasswordDefault and
	 * isNameDefault return 1 while a field is empty or still equals its initial text, compared
	 * without case.
	 */
	public static String idFieldName = "ID";
	public static String pwdFieldName = "PWD";
	public static String nameFieldName = "name";
	public static String tempText1 = "";
	public static String tempText2 = "";
	// kept in gameConfig.dat by SaveManager.saveConfig/loadConfig
	public static int Act_Mode = 0;
	/**
	 * The literal text "null" stands for no account until setLogin stores real values; loginCheck,
	 * createRole, requestRoleInfo, requestSave and sendSaveSlot send loginId.
	 */
	public static String loginId = "null";
	public static String loginPassword = "null";
	/**
	 * Role name and role id of the selected save; setLogin resets them to null and -1, and
	 * setRole, 10001 and 10018 fill them. savedFileVersion comes from 10007 and is sent back by
	 * createRole.
	 */
	public static String savedFileName = null;
	public static int savedFileVersion = 0;
	public static int savedFileIndex = -1;
	/**
	 * Filled by the 10001 login reply as alternating entries: role name (String), then slot
	 * (Integer), one pair per role.
	 */
	public static ObjectList loginBuffer = new ObjectList();
	/**
	 * Set to 1 by a successful 10018 reply and cleared by disconnect and clearReady. Most gameplay
	 * requests refuse to send while it is 0, and ensureConnected uses it to resend enterGame after
	 * a reconnect.
	 */
	public static byte gameReady = 0;
	public static int playerLevel = 0;
	/**
	 * serverTime() is serverTimeBase plus the local seconds elapsed since serverTimeOffset was
	 * taken. For example, a server stamp of 1000 received at local second 50 gives 1012 at local
	 * second 62.
	 */
	public static int serverTimeBase = 0;
	public static int serverTimeOffset = 0;
	/**
	 * Five parallel per-slot arrays filled by the 10039 reply. updateTimers uses monsterIds[k] as
	 * the base time, monsterAtk[k] as the step length and counts monsterLevels[k] down toward
	 * zero.
	 */
	public static int[] monsterIds = new int[3];
	public static int[] monsterLevels = new int[3];
	public static int[] monsterHp = new int[3];
	public static int[] monsterAtk = new int[3];
	public static int[] monsterFlags = new int[3];
	/**
	 * The 10078 reply overwrites these values; updateTimers uses panelWidthB as the seconds per
	 * energy step.
	 */
	public static int panelWidthA = 600;
	public static int panelHeightA = 100;
	public static int panelWidthB = 600;
	public static int panelHeightB = 100;
	/**
	 * bonusValueB is the base time of the hero's energy regeneration, set by 10012 and moved
	 * forward by updateTimers each time whole steps are credited.
	 */
	public static int bonusValueA = 0;
	public static int bonusValueB = 0;
	public static int bonusValueC = 0;
	public static int bonusValueD = 0;
	/**
	 * rankListA and helperListA hold the EntityGroups shown by the 10012 arena reply, and cardList
	 * caches entities that leave those lists so a later partial record can reuse them. bestRank
	 * points at the hero's own entry.
	 */
	public static ObjectList itemListA = new ObjectList();
	public static ObjectList itemListB = new ObjectList();
	public static EntityGroup selectedCard = null;
	public static ObjectList rankListA = new ObjectList();
	public static ObjectList rankListB = new ObjectList();
	public static ObjectList helperListA = new ObjectList();
	public static ObjectList rankListC = new ObjectList();
	public static ObjectList cardList = new ObjectList();
	public static EntityGroup bestRank = null;
	public static byte flagByte = 0;
	public static int counterA = 0;
	public static int[] maxEnergy = {790};
	public static int[] energyCost = {3};
	public static int[] staminaMax = {18};
	public static int[] staminaUsed = new int[1];
	/**
	 * Recovery parameters from 10078. updateTimers recovers panelLimitA toward cooldownD in steps
	 * of cooldownC seconds, and rateA toward cooldownB in steps of cooldownA seconds.
	 */
	public static int cooldownA = 60;
	public static int cooldownB = 100;
	public static int counterB = 0;
	public static int counterC = 0;
	/**
	 * rateA is a recovering amount whose base time is rateB, as updateTimers treats them; 10024
	 * resets both.
	 */
	public static int rateA = 100;
	public static int rateB = 0;
	public static int rateC = 0;
	public static int slotIndexA = -1;
	public static int slotIndexB = -1;
	public static ItemSlot rewardRecordA = new ItemSlot();
	public static int cooldownC = 60;
	public static int cooldownD = 100;
	public static ObjectList effectListA = new ObjectList();
	public static ObjectList effectListB = new ObjectList();
	public static int effectCount = 0;
	public static int effectTimerA = 0;
	public static int effectTimerB = 0;
	public static int nextActionTime = 0;
	/**
	 * panelLimitA is the current recovering amount and panelValueA its base time in server
	 * seconds; 10024 sets both and updateTimers advances them.
	 */
	public static int panelLimitA = 100;
	public static int panelValueA = 0;
	public static int rewardTimeA = 0;
	public static int rewardTimeB = 0;
	public static int rewardTimeC = 0;
	/**
	 * Rank list type sent by requestRankList after a 10056 challenge reply, and passed to
	 * NpcDef.rankLevel to scale the scores in 10013 and 10019.
	 */
	public static int rankType = 0;
	public static int stepSize = 1;
	/**
	 * -1 means no pending map switch; otherwise updateMapPosition takes the map and tile from here
	 * once and then resets pendingMapId to -1.
	 */
	public static int pendingMapId = -1;
	public static int pendingMapX = -1;
	public static int pendingMapY = -1;
	public static ItemSlot rewardRecordB = new ItemSlot();
	public static ObjectList cardListB = new ObjectList();
	public static int cardCounter = 0;
	/**
	 * Entries are released through Bounds.release by clearPendingBounds, which syncAll and the
	 * 10027 reply call before the achievement states are refreshed.
	 */
	public static ObjectList pendingBounds = new ObjectList();
	public static int battleCount = 0;
	public static int activeCardCount = 0;
	public static int readyCardCount = 0;
	public static int itemCounter = 0;
	/**
	 * The four reward record objects are reused for every 10029 reply. The matching active* field
	 * points at a record only while the latest reply contained it, and recountStatus counts the
	 * active records whose progress has reached their target.
	 */
	public static MailSlot rewardRecordC = new MailSlot();
	public static EffectSlot rewardRecordD = new EffectSlot();
	public static ItemSlot activeItemRecord = null;
	public static ItemSlot activeBuffRecord = null;
	public static MailSlot activeMailRecord = null;
	public static EffectSlot activeEffectRecord = null;
	/**
	 * Six VIP bytes read by 10013 only when GameConfig.version is at least 1059; otherwise they
	 * keep their previous values.
	 */
	public static byte vipLevelA = 0;
	public static byte vipLevelB = 0;
	public static byte vipLevelC = 0;
	public static byte vipLevelD = 0;
	public static byte vipLevelE = 0;
	public static byte vipLevelF = 0;
	public static byte eventFlagA = 0;
	public static byte eventFlagB = 0;
	public static byte shopFlagA = 0;
	public static byte shopFlagB = 0;
	public static byte extraFlag = 0;
	public static byte actorFlag = 0;
	public static String promoText = "";
	public static String doubleAttackText = "==\u73b0\u5728\u6218\u6597\u53ef\u83b7\u5f97{@005}\u53cc\u500d\u653b\u51fb\u529b{@001}\u6548\u679c\u3002  ";
	public static String doubleDropText = "==\u6bcf\u6b21\u6218\u6597{@005}\u602a\u7269\u6389\u843d\u7269\u54c1\u53cc\u500d\u6982\u7387{@001}\u3002  ";
	public static String doubleItemText = "==\u6bcf\u6b21\u6218\u6597\u5c06\u83b7\u5f97{@005}\u53cc\u500d\u7269\u54c1\u5956\u52b1{@001}\u3002  ";
	public static String doubleExpText = "==\u6bcf\u6b21\u6218\u6597\u5c06\u83b7\u5f97{@005}\u53cc\u500d\u7ecf\u9a8c\u5956\u52b1{@001}\u3002  ";
	public static String doubleRechargeText = "==\u6bcf\u6b21\u5145\u503c\u5c06\u83b7\u5f97{@005}\u53cc\u500d\u94bb\u77f3{@001}\u3002  ";
	public static String firstRechargeText = "==\u9996\u6b21\u5145\u503c\u5c06\u83b7\u5f97{@005}\u53cc\u500d\u94bb\u77f3{@001}\u3002 ";
	public static ObjectList noticeList = new ObjectList();
	public static ObjectList rechargeList = new ObjectList();
	/**
	 * Kill and death counts that pollWar reports while warStateA is 1 or 2; a 10126 join reply
	 * resets both.
	 */
	public static int warKills = 0;
	public static int warDeaths = 0;
	public static int[] warRewardCount = {10};
	/**
	 * 10125 copies its four ints here in wire order, as limitB, valueD, limitA and valueC.
	 */
	public static int warRoundA = 9999999;
	public static int warTimeLimit = 9999999;
	public static int warRoundB = 0;
	public static int warTimeLimitB = 0;
	/**
	 * Filled by 10124: a member with player type 1 goes to warTeamA, any other type to warTeamB.
	 */
	public static ObjectList warTeamA = new ObjectList();
	public static ObjectList warTeamB = new ObjectList();
	public static ObjectList warListC = new ObjectList();
	public static ObjectList warMembers = new ObjectList();
	public static ObjectList warListD = new ObjectList();
	/**
	 * One-element array holding 1 when the last 10125 status had isJoin 1, otherwise 0; 10124
	 * picks spawn list A when it is 1 and list B otherwise.
	 */
	public static int[] warSide = {1};
	public static int warModeA = 0;
	public static int warModeB = 0;
	public static int warStateA = 0;
	/**
	 * Milliseconds left until pollWar may send again inside the war stage; each send resets it to
	 * 3000.
	 */
	public static int warPollTimer = 0;
	public static int warFieldId = 0;
	public static int warScoreC = 0;
	public static int warScoreD = 0;
	public static String warHint = "{c}\u6bcf\u59298~9\u70b9\u5f00\u6218";
	public static ResultPoller resultPoller = null;
	/**
	 * Per-VIP-level tables indexed 0 to 5. The 10072 reply overwrites the first count entries,
	 * 10051 indexes levelFlagsC and levelFlagsD by the hero's VIP level, and showVipHint searches
	 * them for the lowest qualifying level.
	 */
	public static short[] levelThresholds = {60, 70, 80, 90, 105, 120};
	public static short[] levelStats = {0, 10, 20, 30, 40, 50};
	public static byte[] levelFlagsA = {0, 1, 1, 1, 1, 1};
	public static byte[] levelFlagsB = {2, 2, 2, 3, 3, 4};
	public static byte[] levelCostsA = {4, 4, 5, 6, 7, 8};
	public static byte[] levelFlagsC = {1, 0, 0, 0, 0, 0};
	public static byte[] levelFlagsD = {1, 1, 1, 0, 0, 0};
	public static byte[] levelFlagsE = {0, 0, 1, 1, 1, 1};
	/**
	 * Pairs of {gate id, count}; getGateCount and setGateCount find a pair by linear search, a
	 * missing id reads as 0, and a write to a missing id is ignored.
	 */
	public static int[][] gateCounters = {{4002, 0}, {4003, 0}, {4004, 0}};
	/**
	 * The 10052 version reply stores a string here when its status is 1, and into serverUrl
	 * otherwise.
	 */
	public static String serverPasswordA = "password";
	public static String serverUrl = "www.update.example";
	public static int timeoutSeconds = 60;
	public static long lastSyncTime = 0L;
	/**
	 * Three chat channels, each a ring of 100 entries of {name, content, time}.
	 * chatIndexes[channel] holds {next write slot, wrapped flag}, where the flag becomes 1 after
	 * the first wrap.
	 */
	public static String[][][] chatLogs = new String[3][100][3];
	public static int[][] chatIndexes = new int[3][2];
	public static int chatState = 0;
	public static int chatLimit = 10;
	public static int netCounter = 0;
	public static long lastRequestTime = 0L;
	public static long lastRecvTime = 0L;
	/**
	 * checkVersion sends mapIdB, and a successful 10018 enter copies it into mapIdA.
	 */
	public static int mapIdA = 1001;
	public static int mapIdB = 1001;
	/**
	 * Rows of {rank, flip percent, flip price} from 10043; findRankEntry picks a row by matching
	 * column 0.
	 */
	public static int[][] rankTable = null;
	/**
	 * Set to 1 before the first 10119 send, so requestScratchCard sends at most once while it
	 * stays 1.
	 */
	public static byte cardQueryDone = 0;
	/**
	 * Download state for updateChannel. 10115 allocates fileBuffer at the announced size and
	 * resets fileOffset, 10117 appends chunks at fileOffset, and 10118 writes the buffer to disk
	 * and sets fileDone.
	 */
	public static byte[] fileBuffer = null;
	public static int fileDone = 0;
	public static int fileOffset = 0;
	public static String fileNameA = "";
	public static String fileNameB = "";
	public static String fileBasePath = "";
	public static byte updateFlag = 90;
	/**
	 * Three-part {hours, minutes, seconds} outputs written by calcRecovery and calcRegen. Every
	 * call first zeroes them, so after updateTimers they describe the last timer it computed.
	 */
	public static int[] countdownTime = new int[3];
	public static int[] countdownRemain = new int[3];
	/**
	 * serverTime stamp of the last 10073 send; sendPing sends nothing again until 10 server
	 * seconds have passed.
	 */
	public static long lastActionTime = 0L;
	/**
	 * Last position and map sent by sendMapSelect, kept so an identical selection is not sent
	 * twice; lastTargetId -1 means a clear was already sent.
	 */
	public static int lastTargetX = 0;
	public static int lastTargetY = 0;
	public static int lastTargetId = -1;
	/**
	 * uploadHero first fills this with a copy of the role data it wrote, then replaces it with the
	 * whole packed 10011 packet.
	 */
	public static byte[] pendingPacket = null;
	/**
	 * sendFlagA lets uploadHero send once until it is set again, and sendFlagC must be 1 for the
	 * other-player messages to be applied.
	 */
	public static byte sendFlagA = 1;
	public static byte sendFlagB = 1;
	public static byte sendFlagC = 1;
	/**
	 * mailListA holds EntityGroups of nearby players from 10036, mailListB the BattleUnits created
	 * for them by 10057, and mailListD strings from 10073.
	 */
	public static ObjectList mailListA = new ObjectList();
	public static ObjectList mailListB = new ObjectList();
	public static ObjectList mailListC = new ObjectList();
	public static ObjectList mailListD = new ObjectList();
	/**
	 * Set by the 10062 reply: {1, byte} when its id is 1, otherwise null.
	 */
	public static int[] activeRank = null;
	public static NoticeEntry activeNotice = null;
	public static byte loginCounter = 0;
	/**
	 * One-shot switch for sendHeroStatus: the first call clears it and sends 10014, and later
	 * calls return 1 without sending until it is set to 1 again.
	 */
	public static byte cardFlagA = 1;

	public static void clearReady() {
		gameReady = 0;
	}

	/**
	 * Quick registration: sends 10105 with one marker byte and needs only an open socket, not
	 * gameReady. The 10105 reply stores the issued id, password and role through setLogin and
	 * setRole.
	 */
	public static int requestQuickRegister() {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			// Shared request pattern: PacketData(1) starts a buffer, write appends fields, pack
			// prepends the header with the next sequence number and the message id, send reports
			// success as nonzero, and release returns the buffer.
			PacketData pd = new PacketData((byte) 1);
			pd.write((byte) 1);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10105);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendCheckState() {
		int ok1 = 0;
		// Requests that test isConnected first never reopen a closed socket, because the
		// short-circuit stops before ensureConnected; they simply return 0.
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10079);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Fetches the server list over resourceChannel, opening it here if needed. Midlet messages 5
	 * and 6 bracket the blocking waitOpen. Message 101 reports a failed open and 102 reports no
	 * network; in both cases nothing is sent and 0 is returned.
	 */
	public static int requestServerList() {
		int ok1 = 0;
		int flag;
		if (resourceChannel.isOpen() == 0) {
			if (Midlet.isNetworkAvailable(Midlet.instance)) {
				resourceChannel.open(resourceHost, resourcePort);
				Midlet.sendMessage(5);
				flag = resourceChannel.waitOpen();
				if (flag == 0) {
					RaceMessage.createMessageByIndex((byte) 101);
				}
			} else {
				RaceMessage.createMessageByIndex((byte) 102);
				flag = 0;
			}
			Midlet.sendMessage(6);
		} else {
			flag = 1;
		}
		if (flag != 0) {
			PacketData pd = new PacketData((byte) 1);
			// The client's channel id is the whole 10107 request body; the reply is parsed in
			// processIncoming.
			pd.write(DorrevikSdk.channelId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10107);
			ok1 = resourceChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Called repeatedly; each call takes at most one message from each connected channel, so a
	 * burst of replies is drained over several calls. Every message starts with three ints, of
	 * which only the middle one (the type) is used, and ends with a six-byte trailer.
	 */
	public static void processIncoming() {
		int done = 0;
		if (resourceChannel.session.isConnected()) {
			MessageBuffer msg = resourceChannel.poll();
			if (msg != null) {
				PacketData pd = PacketData.wrap(msg.buffer);
				pd.readInt();
				int msgType = pd.readInt();
				pd.readInt();
				// The body position is saved so that reading the trailer does not disturb the body
				// reads that follow; the offset is restored before dispatch.
				int oldPtr = pd.offset;
				// the last six bytes carry the checksum
				pd.offset = pd.buffer.length - 6;
				MathUtils.crc32(pd.buffer, 0, pd.offset);
				pd.readInt();
				pd.offset = oldPtr;
				// Taken before dispatch so the handler's code can be stored in the result of a
				// type-17 Notifier that was showing when the message arrived.
				Notifier notifier = Notifier.currentTop();
				int code;
				int handled;
				switch (msgType) {
				case 10107: {
					String text = pd.readString();
					ServerEntry.list = null;
					// The list is flat comma-separated triplets of id, name and address. For
					// example, "1,A,h:1,2,B,h:2" splits into 6 records, giving 2 ServerEntry
					// objects.
					String[] records = text.split(",");
					ServerEntry.list = new ServerEntry[records.length / 3];
					int index = 0;
					for (int k = 0; k < records.length; k += 3) {
						int serverId = Integer.parseInt(records[k]);
						String serverName = records[k + 1];
						String address = records[k + 2];
						ServerEntry.list[index] = new ServerEntry();
						ServerEntry.list[index].id = serverId;
						ServerEntry.list[index].name = serverName;
						ServerEntry.list[index].address = address;
						index++;
					}
					// From version 1049 a second string follows with id,extra pairs; pairs whose
					// id is not in the new list are skipped.
					if (GameConfig.version >= 1049) {
						String[] extras = pd.readString().split(",");
						for (int k = 0; k < extras.length; k += 2) {
							int serverId = Integer.parseInt(extras[k]);
							String extra = extras[k + 1];
							ServerEntry entry = ServerEntry.find(serverId);
							if (entry != null) {
								entry.extra = extra;
							}
						}
					}
					// Closing the channel makes the next requestServerList reopen it.
					resourceChannel.close();
					code = 1;
					handled = 1;
					break;
				}
				default:
					code = 0;
					handled = 0;
					break;
				}
				if (handled == 1 && notifier != null && notifier.type == 17) {
					notifier.result = (short) code;
				}
				pd.release();
				resourceChannel.recycle(msg);
			}
		}
		// The update channel carries the file download; the notifier is looked up again inside
		// because the outer call result is not kept.
		if (updateChannel.session.isConnected()) {
			MessageBuffer msg = updateChannel.poll();
			if (msg != null) {
				PacketData pd = PacketData.wrap(msg.buffer);
				pd.readInt();
				int msgType = pd.readInt();
				pd.readInt();
				int oldPtr = pd.offset;
				pd.offset = pd.buffer.length - 6;
				MathUtils.crc32(pd.buffer, 0, pd.offset);
				pd.readInt();
				pd.offset = oldPtr;
				Notifier.currentTop();
				switch (msgType) {
				case 10108:
				case 10109:
				case 10115:
				case 10116:
				case 10117:
				case 10118: {
					Notifier notifier = Notifier.currentTop();
					byte flag2;
					int handled;
					switch (msgType) {
					case 10115:
						flag2 = pd.readByte();
						if (updateFlag != 90) {
							updateFlag = 90;
						}
						GeneralUtils.logIfEnabled(4, "\u6587\u4ef6\u66f4\u65b0\u7cfb\u7edf-\u670d\u52a1\u5668\u53cd\u9988-\u68c0\u67e5\u7ed3\u679c:"
								+ (int) flag2);
						// A check result of 0 is followed by the file size; the buffer is
						// reallocated and the offset reset so that 10117 chunks fill it from the
						// start.
						if (flag2 == 0) {
							int size2 = pd.readInt();
							fileBuffer = null;
							fileBuffer = new byte[size2];
							fileOffset = 0;
						}
						handled = 1;
						break;
					case 10116:
						flag2 = 0;
						handled = 0;
						break;
					case 10117: {
						// Chunks accumulate in arrival order. For example, a 10000-byte file sent
						// as 4096, 4096 and 1808 bytes ends with fileOffset 10000.
						int size2 = pd.readInt();
						pd.readInto(fileBuffer, fileOffset, size2);
						fileOffset = size2 + fileOffset;
						flag2 = 0;
						handled = 0;
						break;
					}
					case 10118: {
						fileNameB = pd.readString();
						// isNameInBase rejects absolute names and names with a ".." part; a
						// rejected name reports 0 to the waiting notifier and writes nothing.
						if (!isNameInBase(fileNameB)) {
							flag2 = 0;
							handled = 1;
							break;
						}
						// The file is written under fileBasePath; fileDone and a result of 1 mark
						// the download as finished.
						ByteStream bs = ByteStream.createWriter(fileBasePath + fileNameB, 1);
						bs.writeBytes(fileBuffer);
						bs.save();
						fileDone = 1;
						flag2 = 1;
						handled = 1;
						break;
					}
					default:
						flag2 = 0;
						handled = 0;
						break;
					}
					if (handled == 1 && notifier != null && notifier.type == 17) {
						notifier.result = flag2;
					}
					break;
				}
				default:
					break;
				}
				pd.release();
				updateChannel.recycle(msg);
			}
		}
		// Recovery timers are advanced on every call while the game socket is up, even when no
		// message is waiting.
		if (gameChannel.session.isConnected()) {
			updateTimers();
			MessageBuffer msg = gameChannel.poll();
			if (msg != null) {
				PacketData pd = PacketData.wrap(msg.buffer);
				pd.readInt();
				int msgType = pd.readInt();
				pd.readInt();
				int oldPtr = pd.offset;
				pd.offset = pd.buffer.length - 6;
				MathUtils.crc32(pd.buffer, 0, pd.offset);
				pd.readInt();
				pd.offset = oldPtr;
				Notifier notifier = Notifier.currentTop();
				// When a hero exists, each game message is handled between BattleUnit.onSaveHook
				// and onLoadHook.
				if (BattleUnit.hero != null) {
					BattleUnit.onSaveHook();
				}
				switch (msgType) {
				// Types 0, 1, 2, 10100 and unknown types set done, which reports 1 to a waiting
				// type-17 notifier after dispatch. Type 2 also drops the connection.
				case 0: {
					byte[] bytes = pd.readBytes(pd.readInt());
					try {
						new String(bytes, "GB2312");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					done = 1;
					break;
				}
				case 1:
					done = 1;
					break;
				case 2:
					disconnect();
					done = 1;
					break;
				case 10001:
				case 10002:
				case 10003:
				case 10006:
				case 10007:
				case 10018:
				case 10104:
				case 10105:
					handleLoginMessages(pd, msgType);
					break;
				case 10004:
				case 10005:
				case 10014:
				case 10024: {
					Notifier.currentTop();
					switch (msgType) {
					case 10014:
						break;
					// Field order on the wire: panelLimitA, panelValueA, rateA, rateB,
					// panelHeightB, bonusValueA, playerLevel, rateC, a counter byte, server time,
					// then diamonds.
					case 10024:
						panelLimitA = pd.readInt();
						panelValueA = pd.readInt();
						rateA = pd.readInt();
						rateB = pd.readInt();
						panelHeightB = pd.readInt();
						bonusValueA = pd.readInt();
						playerLevel = pd.readInt();
						rateC = pd.readInt();
						counterB = pd.readByte();
						setServerTime(serverTimeBase = pd.readInt());
						BattleUnit.hero.setDiamond(pd.readInt());
						break;
					default:
						pd.readByte();
						break;
					}
					break;
				}
				case 10008:
				case 10009:
				case 10010:
				case 10013:
				case 10019:
				case 10056:
				case 10085:
					handleRankMessages(pd, msgType);
					break;
				case 10012:
				case 10042:
				case 10079:
					handleArenaMessages(pd, msgType);
					break;
				case 10016:
				case 10020:
				case 10023:
				case 10035:
				case 10049:
				case 10098:
				case 10102:
				case 10121:
					handleRewardMessages(pd, msgType);
					break;
				case 10021:
				case 10022:
				case 10055:
				case 10123: {
					Notifier notifier2 = Notifier.currentTop();
					short code;
					int handled;
					switch (msgType) {
					// A status of 3 carries six reward ints for MonsterMgr; the status itself
					// becomes the wait result.
					case 10021: {
						byte status = pd.readByte();
						code = (short) status;
						if (status == 3) {
							MonsterMgr.rewardValues[0] = pd.readInt();
							MonsterMgr.rewardValues[1] = pd.readInt();
							MonsterMgr.rewardValues[2] = pd.readInt();
							MonsterMgr.rewardValues[3] = pd.readInt();
							MonsterMgr.rewardValues[4] = pd.readInt();
							MonsterMgr.rewardValues[5] = pd.readInt();
						}
						handled = 1;
						break;
					}
					case 10022:
						handled = 0;
						code = 1;
						break;
					// Status 1 with mode 1 opens screen 40; status 1 with another mode asks for
					// reward type 3. Both report 1, and any other status is reported as it is.
					case 10055: {
						byte status = pd.readByte();
						byte mode = pd.readByte();
						if (status == 1) {
							if (mode == 1) {
								DangleScreen.create(40, null, 0);
								handled = 1;
								code = 1;
								break;
							}
							requestReward(3);
							handled = 1;
							code = 1;
							break;
						}
						code = (byte) status;
						handled = 1;
						break;
					}
					// The two event flags exist only from version 1059; 10123 never sets a wait
					// result.
					case 10123:
						if (GameConfig.version >= 1059) {
							eventFlagA = pd.readByte();
							eventFlagB = pd.readByte();
							handled = 0;
							code = 1;
							break;
						}
						handled = 0;
						code = 1;
						break;
					default:
						code = (short) pd.readByte();
						handled = 0;
						break;
					}
					if (handled == 1 && notifier2 != null && notifier2.type == 17) {
						notifier2.result = code;
					}
					break;
				}
				case 10027:
				case 10028:
					handleAchievementMessages(pd, msgType);
					break;
				case 10029:
				case 10030:
					handleDailyMessages(pd, msgType);
					break;
				case 10031:
				case 10034:
				case 10082:
					handlePayMessages(pd, msgType);
					break;
				case 10032:
				case 10033: {
					Notifier notifier2 = Notifier.currentTop();
					switch (msgType) {
					// The order of the seven stat ints, two free counters, paid count and diamonds
					// must match the server layout exactly.
					case 10032:
						ShopConfig.statA = pd.readInt();
						ShopConfig.statB = pd.readInt();
						ShopConfig.statC = pd.readInt();
						ShopConfig.statD = pd.readInt();
						ShopConfig.statE = pd.readInt();
						ShopConfig.statF = pd.readInt();
						ShopConfig.statG = pd.readInt();
						ShopConfig.freeCountA = pd.readByte();
						ShopConfig.freeCountB = pd.readByte();
						ShopConfig.paidCount = pd.readInt();
						BattleUnit.hero.setDiamond(pd.readInt());
						break;
					case 10033: {
						byte kind = pd.readByte();
						byte status = pd.readByte();
						// Status 0 shows message 46 for kinds 0 and 1 and 47 for kinds 2 and 3;
						// status 2 shows 48. On status 1 gold is added, diamonds are set, and the
						// counter for the kind advances: kinds 0 and 1 bump a free count, kind 2
						// adds 1 to paidCount and kind 3 adds 10.
						if (status == 0) {
							switch (kind) {
							case 0:
							case 1:
								RaceMessage.createMessageByIndex((byte) 46);
								break;
							case 2:
							case 3:
								RaceMessage.createMessageByIndex((byte) 47);
								break;
							default:
								break;
							}
							break;
						}
						if (status == 2) {
							RaceMessage.createMessageByIndex((byte) 48);
							break;
						}
						if (status == 1) {
							int gold = pd.readInt();
							int diamond = pd.readInt();
							BattleUnit.hero.addGold(gold);
							BattleUnit.hero.setDiamond(diamond);
							RaceMessage.createTextPopup("\u83b7\u5f97\u91d1\u5e01:" + gold);
							switch (kind) {
							case 0:
								ShopConfig.freeCountA++;
								break;
							case 1:
								ShopConfig.freeCountB++;
								break;
							case 2:
								ShopConfig.paidCount++;
								break;
							case 3:
								ShopConfig.paidCount += 10;
								break;
							default:
								break;
							}
						}
						break;
					}
					default:
						break;
					}
					// Both shop messages report 1 whatever their status.
					if (notifier2 != null && notifier2.type == 17) {
						notifier2.result = 1;
					}
					break;
				}
				case 10036:
				case 10054:
				case 10057:
				case 10058:
				case 10071:
					handlePlayerMessages(pd, msgType);
					break;
				case 10037:
				case 10038:
				case 10083:
				case 10084:
					handleShopMessages(pd, msgType);
					break;
				case 10039:
				case 10040:
					handleTreasureMessages(pd, msgType);
					break;
				case 10043:
				case 10044:
				case 10080:
					handleFlipMessages(pd, msgType);
					break;
				case 10046:
				case 10047:
				case 10048:
				case 10050:
					handleActorMessages(pd, msgType);
					break;
				case 10051:
				case 10072:
				case 10081:
					handleVipMessages(pd, msgType);
					break;
				case 10052: {
					Notifier notifier2 = Notifier.currentTop();
					byte code;
					switch (msgType) {
					case 10052: {
						byte status = pd.readByte();
						code = (byte) status;
						// Status 1 carries a string for serverPasswordA. Otherwise a URL follows;
						// the literal "url error" opens an info box, and any other URL sends
						// Midlet message 9.
						if (status == 1) {
							serverPasswordA = pd.readString();
							break;
						}
						if ((serverUrl = pd.readString()).compareTo("url error") == 0) {
							Notifier.createInfoBox(0, "\u8bf7\u524d\u5f80\u5b98\u7f51\u4e0b\u8f7d\u6700\u65b0\u66f4\u65b0\u5305",
									(byte) 1);
							break;
						}
						Midlet.sendMessage(9);
						break;
					}
					default:
						code = 1;
						break;
					}
					if (notifier2 != null && notifier2.type == 17) {
						notifier2.result = code;
					}
					break;
				}
				case 10053: {
					Notifier.currentTop();
					switch (msgType) {
					case 10053: {
						byte kind = pd.readByte();
						String announcement = pd.readString();
						// Kinds 0 and 2 open info box 777 and kinds 1 and 3 become scrolling text;
						// other kinds are read and dropped.
						switch (kind) {
						case 0:
							Notifier.createInfoBox(777, announcement, (byte) 1);
							break;
						case 1:
						case 3:
							RaceMessage.createScrollText(announcement);
							break;
						case 2:
							Notifier.createInfoBox(777, announcement, (byte) 1);
							break;
						default:
							break;
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				case 10061:
					switch (msgType) {
					case 10061: {
						byte channel = pd.readByte();
						String name = pd.readString();
						String content = pd.readString();
						// The channel byte indexes the three preallocated logs directly.
						int[] log = chatIndexes[channel];
						String[][] chatLogBuffer = chatLogs[channel];
						if (log != null) {
							GeneralUtils.refreshCalendar();
							// log[0] is the slot to overwrite. For example, a message written at
							// slot 99 resets the index to 0 and sets the wrapped flag log[1] to 1.
							int pos = log[0];
							chatLogBuffer[pos][0] = null;
							chatLogBuffer[pos][1] = null;
							chatLogBuffer[pos][2] = null;
							chatLogBuffer[pos][0] = name;
							chatLogBuffer[pos][1] = content;
							// The time parts are not zero-padded, so 9:05:03 is stored as
							// "[9:5:3]".
							chatLogBuffer[pos][2] = "[" + GeneralUtils.hour + ":" + GeneralUtils.minute + ":"
									+ GeneralUtils.second + "]";
							// the log is a ring buffer of 100 entries
							if (pos + 1 >= 100) {
								log[0] = 0;
								log[1] = 1;
							} else {
								log[0]++;
							}
						}
						break;
					}
					default:
						break;
					}
					break;
				case 10062:
				case 10110:
				case 10111:
				case 10113:
				case 10114:
					handleRefMessages(pd, msgType);
					break;
				case 10063:
				case 10064:
				case 10112: {
					Notifier notifier2 = Notifier.currentTop();
					int handled;
					byte code;
					switch (msgType) {
					case 10063:
						handled = 0;
						code = 1;
						break;
					case 10064: {
						byte status = pd.readByte();
						System.out.println("\u83b7\u53d6\u5b58\u6863:" + (int) status);
						code = (byte) status;
						// A positive status carries an unused int, the role name and a save size.
						// The name and account are stored before import, and a size of 0 stores
						// only the name; every path reports the status.
						if (status > 0) {
							pd.readInt();
							String name = pd.readString();
							int size = pd.readInt();
							savedFileName = name;
							SaveManager.saveAccount();
							if (size > 0) {
								SaveManager.importSave(pd.readBytes(size), SaveManager.saveFileName(0), name);
								handled = 1;
								SaveManager.finishLoad();
								break;
							}
						}
						handled = 1;
						break;
					}
					case 10112:
						code = pd.readByte();
						handled = 1;
						break;
					default:
						handled = 0;
						code = 1;
						break;
					}
					if (handled == 1 && notifier2 != null && notifier2.type == 17) {
						notifier2.result = code;
					}
					break;
				}
				case 10065:
				case 10066:
				case 10068:
				case 10069:
					handleMailMessages(pd, msgType);
					break;
				case 10073:
				case 10129:
					handleMapMessages(pd, msgType);
					break;
				case 10074:
				case 10075:
				case 10076:
				case 10077:
					handlePositionMessages(pd, msgType);
					break;
				case 10078: {
					Notifier.currentTop();
					switch (msgType) {
					case 10078:
						// Note the reversed order: cooldownD arrives first and cooldownA fourth,
						// then the three panel ints; the daily limit follows only from version
						// 1057.
						cooldownD = pd.readInt();
						cooldownC = pd.readInt();
						cooldownB = pd.readInt();
						cooldownA = pd.readInt();
						panelHeightA = pd.readInt();
						panelWidthA = pd.readInt();
						panelWidthB = pd.readInt();
						if (GameConfig.version >= 1057) {
							BattleUnit.dailyLimit = pd.readInt();
						}
						break;
					default:
						break;
					}
					break;
				}
				case 10099:
				case 10122: {
					Notifier.currentTop();
					switch (msgType) {
					case 10099:
						// A positive byte triggers a follow-up reward request of type 13.
						if (pd.readByte() > 0) {
							requestReward(13);
						}
						break;
					default:
						break;
					}
					break;
				}
				case 10100:
					disconnect();
					Midlet.sendMessage(8);
					done = 1;
					break;
				case 10101: {
					Notifier.currentTop();
					switch (msgType) {
					case 10101: {
						// Status byte, task id, then a flag that asks for reward 14. Status 1 also
						// decrements itemCounter and marks the quest done if it is known.
						byte status = pd.readByte();
						short taskId = pd.readShort();
						if (pd.readByte() > 0) {
							requestReward(14);
						}
						if (status == 1) {
							itemCounter--;
							Quest quest = Quest.findById(taskId);
							if (quest != null) {
								quest.done = 1;
							}
						}
						break;
					}
					default:
						break;
					}
					break;
				}
				case 10120:
					// The length-prefixed payload is read and dropped.
					pd.readBytes(pd.readInt());
					break;
				case 10124:
				case 10125:
				case 10126:
				case 10127:
				case 10128:
					handleWarMessages(pd, msgType);
					break;
				default:
					done = 1;
					break;
				}
				if (BattleUnit.hero != null) {
					BattleUnit.onLoadHook();
				}
				if (done == 1 && notifier != null && notifier.type == 17) {
					notifier.result = 1;
				}
				pd.release();
				gameChannel.recycle(msg);
			}
		} else {
			// A session that is no longer connected is torn down, which also clears gameReady.
			disconnect();
		}
	}

	public static void disconnect() {
		gameReady = 0;
		gameChannel.close();
	}

	/**
	 * Returns 1 at once when the socket is already open, whatever gameReady is. Otherwise it
	 * opens, waits and reports 55 on failure or 102 with no network. If the session had entered a
	 * game, enterGame is resent with the stored credentials; its nested ensureConnected finds the
	 * socket open, so it does not recurse.
	 */
	public static int ensureConnected() {
		int ok1 = 0;
		if (gameChannel.isOpen() == 0) {
			if (gameReady == 0) {
				gameReady = 0;
			}
			if (Midlet.isNetworkAvailable(Midlet.instance)) {
				gameChannel.open(serverHost, serverPort);
				Midlet.sendMessage(5);
				ok1 = gameChannel.waitOpen();
				if (ok1 == 0) {
					RaceMessage.createMessageByIndex((byte) 55);
				} else if (gameReady == 1) {
					enterGame(loginId, loginPassword, savedFileName);
				}
			} else {
				RaceMessage.createMessageByIndex((byte) 102);
			}
			Midlet.sendMessage(6);
		} else {
			ok1 = 1;
		}
		return ok1;
	}

	public static int getReady() {
		return gameReady;
	}

	/**
	 * With netType 0 this returns 1 without sending anything. Otherwise it sends a fixed batch:
	 * monster update, 10078, 10081, rewards 0, 14, 13, 12 and 10, clears pending bounds, then
	 * 10027, 10066, 10072, 10102, hero status and hero upload. A failure makes the result 0, but
	 * the later sends are still attempted.
	 */
	public static int syncAll() {
		int result = 1;
		if (DorrevikSdk.netType != 0) {
			int ok2 = requestMonsterUpdate() == 0 ? 0 : 1;
			int ok1;
			if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else {
				// 10078 and the later 10072 need only a connection, not gameReady.
				PacketData pd = new PacketData((byte) 1);
				pd.write((byte) 1);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10078);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
			if (ok1 == 0) {
				ok2 = 0;
			}
			if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write((byte) 0);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10081);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
			if (ok1 == 0) {
				ok2 = 0;
			}
			if (requestReward(0) == 0) {
				ok2 = 0;
			}
			if (requestReward(14) == 0) {
				ok2 = 0;
			}
			if (requestReward(13) == 0) {
				ok2 = 0;
			}
			if (requestReward(12) == 0) {
				ok2 = 0;
			}
			if (requestReward(10) == 0) {
				ok2 = 0;
			}
			clearPendingBounds();
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				BattleUnit u = BattleUnit.hero;
				PacketData pd = new PacketData((byte) 1);
				pd.write(u.lastHitIndex);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10027);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
			if (ok1 == 0) {
				ok2 = 0;
			}
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10066);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
			if (ok1 == 0) {
				ok2 = 0;
			}
			if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write((byte) 0);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10072);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
			if (ok1 == 0) {
				ok2 = 0;
			}
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10102);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
			// The chain folds the last send, sendHeroStatus and uploadHero into the result, so any
			// single 0 makes syncAll return 0.
			int sent = ok1 == 0 ? 0 : ok2;
			int withStatus = sendHeroStatus(BattleUnit.hero) == 0 ? 0 : sent;
			result = uploadHero(BattleUnit.hero) != 0 ? withStatus : 0;
		}
		return result;
	}

	/**
	 * Same open-and-wait steps as ensureConnected but for updateChannel, and with no login replay.
	 */
	private static int ensureUpdateConnected() {
		int ok1;
		if (updateChannel.isOpen() == 0) {
			ok1 = 0;
			if (Midlet.isNetworkAvailable(Midlet.instance)) {
				updateChannel.open(updateHost, updatePort);
				Midlet.sendMessage(5);
				ok1 = updateChannel.waitOpen();
				if (ok1 == 0) {
					RaceMessage.createMessageByIndex((byte) 101);
				}
			} else {
				RaceMessage.createMessageByIndex((byte) 102);
			}
			Midlet.sendMessage(6);
		} else {
			ok1 = 1;
		}
		return ok1;
	}

	/**
	 * Accepts only relative names with no ".." part, splitting on both slash kinds. For example,
	 * "data/a.bin" passes, while "/a", "\\a", "a/../b" and "..\\x" are rejected, as are null and
	 * "".
	 */
	private static boolean isNameInBase(String name) {
		if (name == null || name.length() == 0 || name.startsWith("/") || name.startsWith("\\")) {
			return false;
		}
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Credits whole recovery steps since each base time and moves the base forward by exactly the
	 * credited steps, keeping partial progress. For example, max 100, current 90, step 60, base
	 * 1000 and now 1130 credit 2: panelLimitA becomes 92 and panelValueA 1120, keeping the extra
	 * 10 seconds.
	 */
	private static void updateTimers() {
		int delta = calcRecovery(cooldownD, panelLimitA, cooldownC, panelValueA);
		if (delta != 0) {
			panelLimitA += delta;
			panelValueA = delta * cooldownC + panelValueA;
		}
		delta = calcRecovery(cooldownB, rateA, cooldownA, rateB);
		if (delta != 0) {
			rateA += delta;
			rateB = delta * cooldownA + rateB;
		}
		if (BattleUnit.hero != null) {
			// Energy uses the capped branch of calcRegen. For example, max 100, energy 40,
			// interval 300, regen 5, base 0 and now 650 give 2 steps, so energy becomes 50 and
			// bonusValueB 600.
			delta = calcRegen(BattleUnit.hero.energyMax, BattleUnit.hero.energy, panelWidthB,
					BattleUnit.hero.energyRegen, bonusValueB);
			if (delta != 0) {
				BattleUnit.hero.energy += BattleUnit.hero.energyRegen * delta;
				// A step may add more than the gap, so energy is clamped to energyMax.
				BattleUnit.hero.energy = BattleUnit.hero.energy > BattleUnit.hero.energyMax
						? BattleUnit.hero.energyMax
						: BattleUnit.hero.energy;
				bonusValueB += delta * panelWidthB;
			}
		}
		for (int k = 0; k < monsterIds.length; k++) {
			if (monsterLevels[k] > 0) {
				// The negated value selects calcRegen's count-down branch with speed 1, so
				// monsterLevels[k] is the amount left and monsterAtk[k] the seconds per unit;
				// slots already at 0 are skipped.
				delta = calcRegen(-monsterHp[k], monsterLevels[k], monsterAtk[k], 1, monsterIds[k]);
				if (delta != 0) {
					monsterLevels[k] -= delta;
					monsterLevels[k] = monsterLevels[k] < 0 ? 0 : monsterLevels[k];
					monsterIds[k] = delta * monsterAtk[k] + monsterIds[k];
				}
			}
		}
	}

	private static void clearPendingBounds() {
		// Bounds.release is called once per pending entry before the list itself is emptied.
		for (int i = 0; i < pendingBounds.size; i++) {
			Bounds.release();
		}
		pendingBounds.clear();
	}

	/**
	 * Drops cached entities that are in neither helperListA nor rankListA, comparing references,
	 * and releases them. The index is stepped back after removeAt so the element that shifted into
	 * slot i is also checked.
	 */
	private static void pruneCardCache() {
		for (int i = 0; i < cardList.size; i++) {
			EntityGroup temp = (EntityGroup) cardList.items[i];
			boolean ok = false;
			for (int j = 0; j < helperListA.size; j++) {
				EntityGroup temp2 = (EntityGroup) helperListA.items[j];
				if (temp2 != null && temp == temp2) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				for (int j = 0; j < rankListA.size; j++) {
					EntityGroup temp2 = (EntityGroup) rankListA.items[j];
					if (temp2 != null && temp == temp2) {
						ok = true;
						break;
					}
				}
			}
			if (!ok) {
				cardList.removeAt(i);
				i--;
				temp.release();
			}
		}
	}

	private static byte isConnected() {
		return gameChannel.isOpen() == 0 ? (byte) 0 : (byte) 1;
	}

	/**
	 * Compares references, so a unit is a member only if that exact object is in warMembers.
	 */
	public static byte isWarMember(BattleUnit u) {
		return warMembers.indexOf(u) != -1 ? (byte) 1 : (byte) 0;
	}

	public static int sendTradeSetting(byte id, byte star) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				pd.write(id);
				pd.write(star);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10070);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	public static int sendAttributeChoice(int index, byte attrIndex) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(index);
			pd.write(attrIndex);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10050);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendPositionSwap(int id1, int id2) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(id1);
			pd.write(id2);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10074);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendReinforce(int id, int mode, byte star) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(id);
			pd.write(mode);
			pd.write(star);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10047);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Returns 1 without sending when netType is 0 or inAmount is not positive. With more than 6
	 * other players loaded in mailListB it returns 0. The body is a zero int, item id, hero pixel
	 * position, then in and out amounts as shorts.
	 */
	public static int sendAttack(int itemId, int outAmount, int inAmount) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (inAmount > 0) {
				if (mailListB.size > 6) {
					ok1 = 0;
				} else {
					PacketData pd = new PacketData((byte) 1);
					pd.write(0);
					pd.write((short) itemId);
					pd.write(BattleUnit.hero.posX);
					pd.write(BattleUnit.hero.posY);
					pd.write((short) inAmount);
					pd.write((short) outAmount);
					byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10036);
					ok1 = gameChannel.send(bytes, 0, bytes.length);
					pd.release();
				}
			}
		}
		return ok1;
	}

	/**
	 * Counts the steps gained since base and fills the countdown arrays
	 * with the time until full and until the next step.
	 */
	public static int calcRecovery(int max, int current, int step, int base) {
		// For example, max 10, current 7, step 60, base 1000 and now 1150 give elapsed 150 and
		// count 2. That leaves 30 seconds to full and 30 seconds to the next step.
		int count = 0;
		int now = serverTime();
		countdownRemain[0] = 0;
		countdownRemain[1] = 0;
		countdownRemain[2] = 0;
		countdownTime[0] = 0;
		countdownTime[1] = 0;
		countdownTime[2] = 0;
		if (current < max) {
			int elapsed = now - base;
			count = elapsed / step;
			// The count is capped at the missing amount, so a base far in the past cannot
			// overshoot the maximum.
			if (count > max - current) {
				count = max - current;
			}
			int seconds = (max - current) * step + base - now;
			// Once the full time has passed, the countdowns stay zero but the capped count is
			// still returned.
			if (seconds >= 0) {
				countdownRemain[0] = seconds / 3600;
				countdownRemain[1] = seconds % 3600 / 60;
				countdownRemain[2] = seconds % 60;
				int next = step - elapsed % step;
				countdownTime[0] = next / 3600;
				countdownTime[1] = next % 3600 / 60;
				countdownTime[2] = next % 60;
			}
		}
		return count;
	}

	/**
	 * With a positive cdelta it counts steps toward the cap cdelta from the current value
	 * fullfactor, gaining speed per step of maxstep seconds. With a negative cdelta it counts
	 * fullfactor down by speed per step. It returns 0 when cdelta is 0, a divisor is 0, or the
	 * projected finish time has already passed.
	 */
	public static int calcRegen(int cdelta, int fullfactor, int maxstep, int speed, int base) {
		int step = 0;
		int timer0 = serverTime();
		int timer1 = timer0 - base;
		countdownRemain[0] = 0;
		countdownRemain[1] = 0;
		countdownRemain[2] = 0;
		countdownTime[0] = 0;
		countdownTime[1] = 0;
		countdownTime[2] = 0;
		if (cdelta > 0) {
			int duration = cdelta - fullfactor;
			if (fullfactor < cdelta && speed != 0 && maxstep != 0) {
				// Seconds to finish are ceil(gap / speed) steps of maxstep after base. For
				// example, a gap of 60, speed 5 and maxstep 300 give 12 steps, finishing 3600
				// seconds after base.
				int seconds = (int) MathUtils.ceil((double) ((float) duration / speed)) * maxstep + base - timer0;
				if (seconds >= 0) {
					step = timer1 / maxstep;
					countdownRemain[0] = seconds / 3600;
					countdownRemain[1] = seconds % 3600 / 60;
					countdownRemain[2] = seconds % 60;
					int next = base + maxstep - timer0;
					countdownTime[0] = next / 3600;
					countdownTime[1] = next % 3600 / 60;
					countdownTime[2] = next % 60;
				}
			}
		} else if (cdelta < 0) {
			if (fullfactor != 0 && speed != 0 && maxstep != 0) {
				int seconds = (int) MathUtils.ceil((double) ((float) fullfactor / speed)) * maxstep + base - timer0;
				if (seconds >= 0) {
					step = timer1 / maxstep;
					countdownRemain[0] = seconds / 3600;
					countdownRemain[1] = seconds % 3600 / 60;
					countdownRemain[2] = seconds % 60;
					int next = base + maxstep - timer0;
					countdownTime[0] = next / 3600;
					countdownTime[1] = next % 3600 / 60;
					countdownTime[2] = next % 60;
				}
			}
		} else {
			step = 0;
		}
		return step;
	}

	public static int requestMailAttachment(TimedEffect e) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write(e.effectId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10069);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Returns 1 once the packet is handed to send, without checking the send result.
	 */
	public static int claimBounds(Bounds bounds) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			BattleUnit u = BattleUnit.hero;
			PacketData pd = new PacketData((byte) 1);
			pd.write(u.lastHitIndex);
			pd.write((short) bounds.id);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10028);
			gameChannel.send(bytes, 0, bytes.length);
			pd.release();
			ok1 = 1;
		}
		return ok1;
	}

	public static int sendPickup(BattleUnit u, int furnitureId) {
		int ok1 = 0;
		if (u != null && BattleUnit.isActive(u) != 0 && isConnected() != 0 && ensureConnected() != 0
				&& gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((short) furnitureId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10088);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendTargetAction(BattleUnit u, EntityGroup group, int type) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(u.lastHitIndex);
			pd.write(group.id);
			pd.write((byte) type);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10026);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendSkillUpgrade(BattleUnit u, SkillState skill) {
		int ok1 = 0;
		if (u != null && BattleUnit.isActive(u) != 0 && isConnected() != 0 && ensureConnected() != 0
				&& gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(skill.template.code);
			pd.write((short) skill.level);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10091);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendTaskUpdate(BattleUnit u, QuestTask task) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (u != null && BattleUnit.isActive(u) != 0) {
				if (isConnected() == 0) {
					ok1 = 0;
				} else if (ensureConnected() == 0) {
					ok1 = 0;
				} else if (gameReady == 0) {
					ok1 = 0;
				} else {
					PacketData pd = new PacketData((byte) 1);
					pd.write(task.config.id);
					byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10090);
					ok1 = gameChannel.send(bytes, 0, bytes.length);
					pd.release();
				}
			} else {
				ok1 = 0;
			}
		}
		return ok1;
	}

	/**
	 * sendItemUse, sendItemEquip, sendItemSell and sendItemDiscard share one body, the item key id
	 * as a short plus its info flags, and differ only in message id.
	 */
	public static int sendItemUse(BattleUnit u, Item it) {
		int ok1 = 0;
		if (u != null && BattleUnit.isActive(u) != 0 && isConnected() != 0 && ensureConnected() != 0
				&& gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((short) Item.getKeyId(it));
			pd.write(it.info.flags);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10095);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Sends only when GameMain.clearAllFlag and netType are both nonzero, otherwise returns 1. A
	 * repeated clear, or a selection at the same hero position and map as the last one sent,
	 * returns 0 without sending.
	 */
	public static int sendMapSelect(BattleUnit u, GameMap furniture) {
		int ok1 = 1;
		if (GameMain.clearAllFlag != 0 && DorrevikSdk.netType != 0) {
			if (furniture == null) {
				if (lastTargetId == -1) {
					return 0;
				}
			} else if (lastTargetX == u.posX && lastTargetY == u.posY && furniture.map.mapId == lastTargetId) {
				return 0;
			}
			if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(u.lastHitIndex);
				if (furniture == null) {
					pd.write(-1);
					lastTargetId = -1;
				} else {
					lastTargetX = u.posX;
					lastTargetY = u.posY;
					lastTargetId = furniture.map.mapId;
					pd.write((int) furniture.map.mapId);
					// Pixel positions become tile indices by integer division; for example, posX
					// 100 with a tileSize of 16 is tile 6.
					pd.write((short) (u.posX / GameMap.tileSize));
					pd.write((short) (u.posY / GameMap.tileSize));
				}
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10054);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * A null target sends nothing and still returns 1.
	 */
	public static int sendTargetSelect(GameMap furniture) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				if (furniture != null) {
					pd.write(BattleUnit.hero.lastHitIndex);
					pd.write((int) furniture.map.mapId);
					byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10071);
					ok1 = gameChannel.send(bytes, 0, bytes.length);
					pd.release();
				}
			}
		}
		return ok1;
	}

	public static int sendFileName(String ln) {
		int ok1 = 0;
		if (ensureUpdateConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(ln);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10116);
			ok1 = updateChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * The server answers with 10115, whose result byte decides whether the file is downloaded.
	 */
	public static int sendFileCheck(String urlCheckFile, String md5) {
		int ok1 = 0;
		if (ensureUpdateConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(urlCheckFile);
			pd.write(md5);
			GeneralUtils.logIfEnabled(4, "\u6587\u4ef6\u66f4\u65b0\u7cfb\u7edf-\u68c0\u67e5\u6587\u4ef6:" + urlCheckFile
					+ ",MD5:" + md5);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10115);
			ok1 = updateChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * The third field is the role field; ensureConnected passes savedFileName here when it replays
	 * the login. A status of 1 in the 10018 reply sets gameReady.
	 */
	public static int enterGame(String name, String pwd, String model) {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(name);
			pd.write(pwd);
			pd.write(model);
			pd.write(deviceId);
			pd.write(macAddress);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10018);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Decodes one player record; the read order must match the server layout exactly. It needs
	 * BattleUnit.hero, because the number of skill entries is the hero's first skill row length
	 * minus one. Each skill, item and partner slot starts with a presence int, and items carry an
	 * optional attribute array whose length comes first.
	 */
	private static EntityGroup readEntity(PacketData pd) {
		EntityGroup a = new EntityGroup();
		a.id = pd.readInt();
		a.stats[18] = pd.readInt();
		a.stats[16] = pd.readShort();
		a.stats[17] = pd.readShort();
		a.name = pd.readString();
		a.stats[9] = pd.readShort();
		a.type = pd.readByte();
		a.scoreA = pd.readInt();
		a.scoreB = pd.readInt();
		a.stats[8] = pd.readInt();
		a.rank = pd.readShort();
		a.stats[0] = pd.readInt();
		a.stats[1] = pd.readInt();
		a.stats[2] = pd.readInt();
		a.stats[3] = pd.readInt();
		a.stats[4] = pd.readInt();
		a.stats[5] = pd.readInt();
		a.stats[6] = pd.readInt();
		a.stats[7] = pd.readInt();
		for (int i = 0; i < BattleUnit.hero.skillSlots[0].length - 1; i++) {
			if (pd.readInt() == 1) {
				int skillId = pd.readInt();
				int level = pd.readInt();
				a.links[i][0] = skillId;
				a.links[i][1] = level;
			}
		}
		for (int i = 0; i < 8; i++) {
			if (pd.readInt() != 0) {
				int d1 = pd.readInt();
				int d2 = pd.readInt();
				int d3 = pd.readInt();
				int d4 = pd.readInt();
				int[] idx;
				if (d4 != 0) {
					idx = new int[d4];
					for (int j = 0; j < d4; j++) {
						idx[j] = pd.readInt();
					}
				} else {
					idx = null;
				}
				// Items are rebuilt with Item.createItemByKindFrom from kind, quality, strengthen
				// and the attribute array.
				a.items[i] = Item.createItemByKindFrom(d1, d3, d2, 1, idx, Item.obtain((byte) 1));
			}
		}
		for (int i = 0; i < 6; i++) {
			if (pd.readInt() != 0) {
				int partnerId = pd.readInt();
				int level = pd.readInt();
				a.effects[i] = BattleUtils.initUnit(partnerId, Item.obtain((byte) 0));
				a.effects[i].setStrengthen(level);
			}
		}
		// Stats are recomputed and the partner slots rebuilt after all parts are read.
		BattleUtils.refreshStatus(a);
		BattleUtils.rebuildSlots(a.effects, a.buffer, a.reserves);
		return a;
	}

	/**
	 * A pending map switch, when present, wins and is consumed; otherwise the hero's current map
	 * and pixel position are used and converted to tile coordinates.
	 */
	public static void updateMapPosition() {
		if (pendingMapId != -1) {
			curMapId = pendingMapId;
			curMapX = pendingMapX;
			curMapY = pendingMapY;
			int[] xy = GameMap.toPixelCoords(curMapX, curMapY);
			curTileX = xy[0];
			curTileY = xy[1];
			pendingMapId = -1;
		} else {
			curMapId = GameMap.current.map.mapId;
			int[] xy = GameMap.toTileCoords((int) BattleUnit.hero.posX, (int) BattleUnit.hero.posY);
			curMapX = xy[0];
			curMapY = xy[1];
			curTileX = BattleUnit.hero.posX;
			curTileY = BattleUnit.hero.posY;
		}
	}

	/**
	 * netCounter caps this client's share of ScriptEngine.netWaitCount at one, so repeated calls
	 * with the same flag do not change the count twice; the 10062 reply releases it.
	 */
	public static void setScriptWaiting(byte flag) {
		if (flag == 1) {
			if (netCounter == 0) {
				netCounter = 1;
				ScriptEngine.netWaitCount++;
				GeneralUtils.logIfEnabled(8, "byScript Net+:" + ScriptEngine.netWaitCount);
			}
		} else if (netCounter == 1) {
			netCounter = 0;
			ScriptEngine.netWaitCount--;
			GeneralUtils.logIfEnabled(8, "byScript Net-:" + ScriptEngine.netWaitCount);
		}
	}

	/**
	 * Shows the lowest VIP level whose table entry qualifies. Types 0 and 1 look for a 1 in
	 * levelFlagsE and levelFlagsA, types 2 and 3 look for a 0 in levelFlagsC and levelFlagsD. With
	 * the initial tables these give Vip2, Vip1, Vip1 and Vip3; with no match no popup is shown.
	 */
	public static void showVipHint(int type) {
		int i = 0;
		switch (type) {
		case 0:
			for (; i < levelFlagsE.length; i++) {
				if (levelFlagsE[i] == 1) {
					RaceMessage.createInfoPopup("\u78be\u538b\u529f\u80fd\u9700\u8981 Vip" + i
							+ "\u53ca\u4ee5\u4e0a\u7b49\u7ea7\u624d\u80fd\u4f7f\u7528");
					break;
				}
			}
			break;
		case 1:
			for (; i < levelFlagsA.length; i++) {
				if (levelFlagsA[i] == 1) {
					RaceMessage.createInfoPopup("\u78be\u538b\u529f\u80fd\u9700\u8981 Vip" + i
							+ "\u53ca\u4ee5\u4e0a\u7b49\u7ea7\u624d\u80fd\u4f7f\u7528");
					break;
				}
			}
			break;
		case 2:
			for (; i < levelFlagsC.length; i++) {
				if (levelFlagsC[i] == 0) {
					RaceMessage.createInfoPopup("CD\u65f6\u95f4\u672a\u5230, Vip" + i
							+ "\u53ca\u4ee5\u4e0a\u7b49\u7ea7\u53ef\u4ee5\u514dCD\u65f6\u95f4");
					break;
				}
			}
			break;
		case 3:
			for (; i < levelFlagsD.length; i++) {
				if (levelFlagsD[i] == 0) {
					RaceMessage.createInfoPopup("CD\u65f6\u95f4\u672a\u5230, Vip" + i
							+ "\u53ca\u4ee5\u4e0a\u7b49\u7ea7\u53ef\u4ee5\u514dCD\u65f6\u95f4");
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the game socket's sent and received byte counters at the left edge, on row y.
	 */
	public static void drawStatus(CanvasHolder g, int x, int y) {
		if (gameChannel != null) {
			Painter.drawTextOutlined(g, "s:" + gameChannel.bytesSent + "B r:" + gameChannel.bytesReceived + "B", 2, y, 0,
					DangleScreen.textColor, DangleScreen.shadowColor);
		} else {
			Painter.drawTextOutlined(g, "\u672a\u8054\u7f51", 2, y, 0, DangleScreen.textColor, DangleScreen.shadowColor);
		}
	}

	/**
	 * 10074 and 10076 report their flag, and a flag other than 1 also asks for a monster update.
	 * 10077 carries a bit mask: bit 1 brings {gate id, count} pairs and bit 2 a diamond total. It
	 * then reaches the default branch, so it sets no wait result.
	 */
	private static void handlePositionMessages(PacketData pd, int msgId) {
		int handled = 0;
		Notifier notifier = Notifier.currentTop();
		byte flag;
		switch (msgId) {
		case 10074:
		case 10076:
			flag = pd.readByte();
			if (flag != 1) {
				requestMonsterUpdate();
				handled = 1;
				break;
			}
			handled = 1;
			break;
		case 10077: {
			byte updateFlags = pd.readByte();
			if ((updateFlags & 1) != 0) {
				byte monsterCount = pd.readByte();
				for (int i = 0; i < monsterCount; i++) {
					setGateCount(pd.readInt(), pd.readInt());
				}
			}
			if ((updateFlags & 2) != 0) {
				BattleUnit.hero.setDiamond(pd.readInt());
			}
		}
		default:
			flag = 0;
			break;
		}
		if (handled == 1 && notifier != null && notifier.type == 17) {
			notifier.result = flag;
		}
	}

	/**
	 * Adds the entity to cardList unless that same object is already cached.
	 */
	private static void cacheEntity(Object obj) {
		if (cardList.indexOf(obj) == -1) {
			findCachedEntity(((EntityGroup) obj).id);
			cardList.add(obj);
		}
	}

	/**
	 * Swaps every reference to oldObj in cardList, helperListA and rankListA, so a refreshed full
	 * record replaces the cached one everywhere.
	 */
	private static void replaceEntity(Object oldObj, Object newObj) {
		int idx = cardList.indexOf(oldObj);
		if (idx != -1) {
			cardList.items[idx] = newObj;
		}
		idx = helperListA.indexOf(oldObj);
		if (idx != -1) {
			helperListA.items[idx] = newObj;
		}
		idx = rankListA.indexOf(oldObj);
		if (idx != -1) {
			rankListA.items[idx] = newObj;
		}
	}

	/**
	 * Also copies the name and id onto the hero when one exists, then persists the account.
	 */
	private static void setRole(String name, int id) {
		savedFileName = name;
		savedFileIndex = id;
		if (BattleUnit.hero != null) {
			BattleUnit.hero.roleName = savedFileName;
			BattleUnit.hero.lastHitIndex = id;
		}
		SaveManager.saveAccount();
	}

	public static int serverTime() {
		return serverTimeBase + (GameConfig.currentSeconds() - serverTimeOffset);
	}

	public static int sendWarJoin(byte a) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(a);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10126);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendFlipRequest(int itemId) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((byte) itemId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10080);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendLootRequest(int index, byte flag) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(index);
			pd.write(flag);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10048);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendWorldAdvance(int x, int y) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(x);
			pd.write(y);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10075);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendRankChallenge(int targetId, int rank, int value) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write((short) targetId);
			pd.write((short) rank);
			pd.write(value);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10056);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendQuestReport(int bagIndex, int additionalSlots, int modFlags, int offset, int attributeId) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(bagIndex);
			pd.write(additionalSlots);
			pd.write(modFlags);
			pd.write(offset);
			pd.write(attributeId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10062);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Returns 1 once the packet is handed to send, without checking the send result; the reply is
	 * 10101.
	 */
	public static int sendTrackComplete(BattleUnit u, int taskId) {
		int ok1 = 0;
		if (u != null && BattleUnit.isActive(u) != 0 && isConnected() != 0 && ensureConnected() != 0
				&& gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((short) taskId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10101);
			gameChannel.send(bytes, 0, bytes.length);
			pd.release();
			ok1 = 1;
		}
		return ok1;
	}

	public static int sendItemSell(BattleUnit u, Item it) {
		int ok1 = 0;
		if (u != null && BattleUnit.isActive(u) != 0 && isConnected() != 0 && ensureConnected() != 0
				&& gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((short) Item.getKeyId(it));
			pd.write(it.info.flags);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10094);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * The reply handler names the new role from nameFieldName, not from roleName, and stores the
	 * returned id through setRole.
	 */
	public static int createRole(String roleName) {
		int ok1 = 0;
		String name = loginId;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(name);
			pd.write(roleName);
			pd.write(savedFileVersion);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10003);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendPurchaseCheck(String productId, String skuId) {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(productId);
			pd.write(skuId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10104);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10065 shows "[sender]text" as scrolling text and sets no result. 10066 adds mails as
	 * TimedEffects, and 10069 delivers an attachment. Only 10069 reports 1 to a waiting notifier.
	 */
	private static void handleMailMessages(PacketData pd, int msgId) {
		Notifier notifier = Notifier.currentTop();
		int handled;
		switch (msgId) {
		case 10065: {
			pd.readByte();
			RaceMessage.createScrollText("[" + pd.readString() + "]" + pd.readString());
		}
		default:
			handled = 0;
			break;
		case 10066: {
			// Any mail at all also queues map event 8 with a delay of 1000.
			short count = pd.readShort();
			if (count > 0) {
				GameMain.queueMapEvent(8, 1000);
			}
			for (int k = 0; k < count; k++) {
				int id = pd.readInt();
				byte kind = pd.readByte();
				short year = pd.readShort();
				byte month = pd.readByte();
				byte day = pd.readByte();
				byte hour = pd.readByte();
				byte min = pd.readByte();
				byte sec = pd.readByte();
				String from = pd.readString();
				String title = pd.readString();
				byte rewardSize = pd.readByte();
				int[] rewardElements = null;
				String rewards = "";
				if (rewardSize > 0) {
					// Rewards are stored flat as {itemId, amount, strengthen} triples, so reward i
					// starts at index i * 3.
					rewardElements = new int[rewardSize * 3];
					for (int i = 0; i < rewardSize; i++) {
						int itemId = pd.readInt();
						int amount = pd.readInt();
						int strengthen = pd.readInt();
						rewardElements[i * 3] = itemId;
						rewardElements[i * 3 + 1] = amount;
						rewardElements[i * 3 + 2] = strengthen;
						rewards = rewards + itemId + "-" + amount + "-" + strengthen + "/";
					}
				}
				TimedEffect.add(new TimedEffect(kind, (byte) 0, (byte) 1, year, month, day, hour, min, sec, title,
						from, id, rewardElements));
				System.out.println("\u63a5\u53d7EMAIL...[" + (int) year + "-" + (int) month + "-" + (int) day + " "
						+ (int) hour + ":" + (int) min + ":" + (int) sec + "]pid:" + id + "," + title + "," + from
						+ "," + rewards);
			}
			handled = 0;
			break;
		}
		case 10068:
			handled = 0;
			break;
		case 10069: {
			handled = 1;
			int pid = pd.readInt();
			byte count = pd.readByte();
			if (count > 0) {
				ObjectList items = GeneralUtils.obtainScratchBuffer();
				for (int i = 0; i < count; i++) {
					int itemId = pd.readInt();
					int quantity = pd.readInt();
					items.add(Item.createItemByKind(itemId, 0, pd.readInt(), quantity, null));
				}
				// The attachment is taken only if the whole list fits. Then the mail is marked as
				// read (state 1) and deleted on the server. A full bag shows a warning and keeps
				// the mail, while an empty attachment list just deletes it.
				if (BattleUnit.hero.canHold(items, (byte) 1) == 1) {
					Notifier.createItemList(items, "", (byte) 0, 0, 0).autoClose = 1;
					BattleUnit.hero.addItems(items, (byte) 0, (byte) 1, (byte) 1);
					TimedEffect mail = TimedEffect.find(pid);
					if (mail != null) {
						mail.state = 1;
					}
					sendMailDelete(pid);
					break;
				}
				Notifier.createBagFull(-1);
				break;
			}
			sendMailDelete(pid);
			break;
		}
		}
		if (handled == 1 && notifier != null && notifier.type == 17) {
			notifier.result = 1;
		}
	}

	/**
	 * Counts the unit's sightFlags equal to 1 and returns the rankTable row whose rank equals that
	 * count; for example, three set flags select the row starting with 3. It returns null with no
	 * table or no match.
	 */
	public static int[] findRankEntry(BattleUnit u) {
		int count = 0;
		for (int i = 0; i < u.sightFlags.length; i++) {
			if (u.sightFlags[i] == 1) {
				count++;
			}
		}
		if (rankTable != null) {
			for (int i = 0; i < rankTable.length; i++) {
				if (rankTable[i][0] == count) {
					return rankTable[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns 1 once the packet is handed to send; the 10042 reply credits the points.
	 */
	public static byte requestSkillPoints(BattleUnit u) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(u.lastHitIndex);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10042);
			gameChannel.send(bytes, 0, bytes.length);
			pd.release();
			ok1 = 1;
		}
		return (byte) ok1;
	}

	/**
	 * Mask 127 asks for every part; the 10077 reply handler reads the gate-count bit 1 and the
	 * diamond bit 2.
	 */
	public static int requestMonsterUpdate() {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((byte) 127);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10077);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int requestShopItem(int keyLen) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(keyLen);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10037);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * The 10049 reward reply puts its items into screen 61's reward buffer.
	 */
	public static int sendChapterReward(int index, byte flag) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(index);
			pd.write(flag);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10049);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendAttributeLevel(int oldIndex, int newIndex) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write(oldIndex);
			pd.write((byte) newIndex);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10040);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendAbilityChange(int id, int level, int x) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write((short) id);
			pd.write(level);
			pd.write(x);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10010);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendItemEquip(BattleUnit u, Item it) {
		int ok1 = 0;
		if (u != null && BattleUnit.isActive(u) != 0 && isConnected() != 0 && ensureConnected() != 0
				&& gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((short) Item.getKeyId(it));
			pd.write(it.info.flags);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10093);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Always posts to chat channel 0; a 10061 echo is what fills the chat log.
	 */
	public static int sendChat(String text) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write((byte) 0);
			pd.write(text);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10061);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Bit 1 recounts the achievements in Bounds.table with state 1, and bit 8 recounts the active
	 * reward records whose progress has reached their target; other bits are ignored.
	 */
	private static void recountStatus(byte flag) {
		if ((flag & 1) != 0) {
			activeCardCount = 0;
			for (int i = 0; i < Bounds.table.length; i++) {
				if (Bounds.table[i].state == 1) {
					activeCardCount++;
				}
			}
		}
		if ((flag & 8) != 0) {
			readyCardCount = 0;
			if (activeItemRecord != null && activeItemRecord.progress >= activeItemRecord.target) {
				readyCardCount++;
			}
			if (activeBuffRecord != null && activeBuffRecord.progress >= activeBuffRecord.target) {
				readyCardCount++;
			}
			if (activeMailRecord != null && activeMailRecord.progress >= activeMailRecord.target) {
				readyCardCount++;
			}
			if (activeEffectRecord != null && activeEffectRecord.progress >= activeEffectRecord.target) {
				readyCardCount++;
			}
		}
	}

	/**
	 * 10051 and 10081 set the hero's VIP level, which 10051 then uses as an index into the
	 * six-entry tables. 10072 rewrites those tables.
	 */
	private static void handleVipMessages(PacketData pd, int msgId) {
		Notifier.currentTop();
		switch (msgId) {
		case 10051: {
			pd.readByte();
			byte vipLv = pd.readByte();
			BattleUnit.hero.vipLevel = (byte) vipLv;
			if (BattleUnit.hero.vipLevel > 0) {
				// At a level whose flag is 0 the skill timers are stopped; a 0 in levelFlagsC
				// clears the hero's cooldown. Both are followed by a type-15 reward request.
				if (levelFlagsD[BattleUnit.hero.vipLevel] == 0) {
					for (int i = 0; i < BattleUnit.hero.skills.size; i++) {
						((SkillState) BattleUnit.hero.skills.items[i]).stopTimer();
					}
				}
				if (levelFlagsC[BattleUnit.hero.vipLevel] == 0) {
					BattleUnit.hero.cooldownStart = 0L;
					BattleUnit.hero.cooldownTime = 0;
				}
				requestReward(15);
			}
			break;
		}
		case 10072: {
			byte count = pd.readByte();
			for (int i = 0; i < count; i++) {
				levelStats[i] = pd.readShort();
				levelFlagsA[i] = pd.readByte();
				levelThresholds[i] = pd.readShort();
				levelFlagsD[i] = pd.readByte();
				levelCostsA[i] = pd.readByte();
				levelFlagsB[i] = pd.readByte();
				levelFlagsC[i] = pd.readByte();
				levelFlagsE[i] = pd.readByte();
				// Per-level reward lists exist from version 1041; the arrays are regrown only when
				// too short, so a shorter list leaves the older tail entries in place.
				if (GameConfig.version >= 1041) {
					byte rewardCount = pd.readByte();
					if (rewardCount > 0) {
						ShopDef sd = ShopDef.get(i);
						if (sd.itemIds.length < rewardCount) {
							sd.itemIds = new int[rewardCount];
							sd.counts = new int[rewardCount];
						}
						for (int j = 0; j < rewardCount; j++) {
							sd.itemIds[j] = pd.readShort();
							sd.counts[j] = pd.readInt();
						}
					}
				}
			}
			break;
		}
		case 10081: {
			pd.readByte();
			byte vipLv = pd.readByte();
			BattleUnit.hero.vipLevel = vipLv;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A new login drops the previously selected role before the account is saved.
	 */
	private static void setLogin(String name, String pwd) {
		loginId = name;
		loginPassword = pwd;
		savedFileName = null;
		savedFileIndex = -1;
		SaveManager.saveAccount();
	}

	public static int requestScratchCard() {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			if (cardQueryDone == 1) {
				ok1 = 1;
			} else {
				cardQueryDone = 1;
				PacketData pd = new PacketData((byte) 1);
				pd.write((byte) 1);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10119);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	public static int requestActorList(int index) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(index);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10046);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendShopBuy(int index, int itemId) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(index);
			pd.write(itemId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10038);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Answers a server 10110 query: type 1 sends a map event's data word, type 2 a global script
	 * register; other types send only the type.
	 */
	private static int sendRefValue(int type, int i, int d) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(type);
			if (type == 1) {
				pd.write((int) GameMap.mapEvents[i].data[d]);
			} else if (type == 2) {
				pd.write(ScriptEngine.globalRegs[i]);
			}
			System.out.println("\u53d1\u9001MsgType_GetRef");
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10110);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Sends the hero's role snapshot as 10011 once, then returns 1 without sending while sendFlagA
	 * stays 0. The layout is eight stats, each skill slot, eight equipment slots and the current
	 * items, each slot starting with a presence int.
	 */
	public static int uploadHero(BattleUnit u) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			if (sendFlagA != 0) {
				sendFlagA = 0;
				PacketData pd = new PacketData((byte) 1);
				u.addItems(null, (byte) 0, (byte) 1, (byte) 1);
				pd.write(u.lastHitIndex);
				int posBegin = pd.offset;
				BattleUnit.onSaveHook();
				pd.write(u.getStat(36));
				pd.write(u.getStat(15));
				pd.write(u.getStat(2));
				pd.write(u.getStat(4));
				pd.write(u.getStat(20));
				pd.write(u.getStat(19));
				pd.write(u.getStat(17));
				pd.write(u.getStat(16));
				BattleUnit.onLoadHook();
				for (int i = 0; i < u.skillSlots[0].length - 1; i++) {
					if (u.skillSlots[0][i].content != null) {
						SkillState sa = (SkillState) u.skillSlots[0][i].content;
						pd.write(1);
						pd.write((int) sa.template.code);
						pd.write(sa.level);
					} else {
						pd.write(0);
					}
				}
				for (int i = 0; i < 8; i++) {
					if (u.equipList[i] != null) {
						pd.write(1);
						// The equipment id is kind * 1000 + spriteX; for example, kind 3 with
						// spriteX 25 is sent as 3025.
						pd.write(u.equipList[i].info.kind * 1000 + u.equipList[i].info.spriteX);
						pd.write((int) u.equipList[i].getStrengthen());
						pd.write((int) u.equipList[i].getQuality());
						if (u.equipList[i].attrs != null) {
							pd.write(u.equipList[i].attrs.length);
							for (int j = 0; j < u.equipList[i].attrs.length; j++) {
								pd.write(u.equipList[i].attrs[j]);
							}
							// The continue skips the trailing zero count written for an item
							// without attributes.
							continue;
						}
						pd.write(0);
					} else {
						pd.write(0);
					}
				}
				for (int i = 0; i < u.currentItems.length; i++) {
					Item e = u.currentItems[i];
					if (e != null) {
						pd.write(1);
						pd.write((int) e.info.spriteX);
						pd.write((int) e.getStrengthen());
					} else {
						pd.write(0);
					}
				}
				int posEnd = pd.offset;
				// keep a copy of the role data written since posBegin
				pendingPacket = new byte[posEnd - posBegin];
				MathUtils.memcpy(pd.buffer, posBegin, pendingPacket, 0, posEnd - posBegin);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10011);
				pendingPacket = bytes;
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
				u.addItems(null, (byte) 1, (byte) 1, (byte) 1);
				return ok1;
			}
			ok1 = 1;
		}
		return ok1;
	}

	public static int sendItemDiscard(BattleUnit u, Item it) {
		int ok1 = 0;
		if (u != null && BattleUnit.isActive(u) != 0 && isConnected() != 0 && ensureConnected() != 0
				&& gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((short) Item.getKeyId(it));
			pd.write(it.info.flags);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10092);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendCdKey(String cdkey) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(cdkey);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10098);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10043 rebuilds rankTable and the per-slot flip costs, 10044 reports whether a flip
	 * succeeded, and 10080 applies the price of a single flip.
	 */
	private static void handleFlipMessages(PacketData pd, int msgId) {
		int handled = 0;
		Notifier notifier = Notifier.currentTop();
		short flag;
		switch (msgId) {
		case 10043: {
			BattleUnit.hero.setDiamond(pd.readInt());
			byte rCount = pd.readByte();
			// The table is replaced only when its row count changes; otherwise the rows are
			// overwritten in place.
			if (rankTable != null && rankTable.length != rCount) {
				for (int i = 0; i < rankTable.length; i++) {
					rankTable[i] = null;
				}
				rankTable = null;
			}
			if (rankTable == null) {
				rankTable = new int[rCount][3];
			}
			for (int i = 0; i < rCount; i++) {
				byte rank = pd.readByte();
				byte flipPercentage = pd.readByte();
				int flipPrice = pd.readInt();
				rankTable[i][0] = rank;
				rankTable[i][1] = flipPercentage;
				rankTable[i][2] = flipPrice;
			}
			byte costCount = pd.readByte();
			for (int i = 0; i < costCount; i++) {
				byte index = pd.readByte();
				BattleUtils.bonusB[index] = pd.readByte();
				BattleUtils.bonusA[index] = pd.readInt();
			}
			flag = 1;
			break;
		}
		case 10044: {
			byte flipId = pd.readByte();
			pd.readByte();
			BattleUnit.hero.setDiamond(pd.readInt());
			if (flipId == 1) {
				handled = 1;
				flag = 1;
				break;
			}
			flag = 0;
			handled = 1;
			break;
		}
		case 10080: {
			byte flipFlag = pd.readByte();
			flag = (short) flipFlag;
			if (flipFlag == 2) {
				RaceMessage.createMessageByIndex((byte) 2);
				handled = 1;
				break;
			}
			// The price slot is the hero's current active-slot count. bonusB 0 means a gold price
			// and any other value a diamond price.
			int index = BattleUtils.countActiveSlots(BattleUnit.hero);
			BattleUtils.bonusB[index] = pd.readByte();
			BattleUtils.bonusA[index] = pd.readInt();
			if (flipFlag == 1) {
				if (BattleUtils.bonusB[index] == 0) {
					// Gold must be strictly greater than the price. For example, price 500 with
					// 600 gold leaves 100, but exactly 500 gold shows message 66 and reports 0.
					if (BattleUnit.hero.getGold() > BattleUtils.bonusA[index]) {
						BattleUnit.hero.addGold(-BattleUtils.bonusA[index]);
						handled = 1;
						break;
					}
					RaceMessage.createMessageByIndex((byte) 66);
					flag = 0;
					handled = 1;
					break;
				}
				BattleUnit.hero.addDiamond(-BattleUtils.bonusA[index]);
				handled = 1;
				break;
			}
			if (flipFlag == 0) {
				if (BattleUtils.bonusB[index] == 0) {
					RaceMessage.createMessageByIndex((byte) 66);
					handled = 1;
					break;
				}
				RaceMessage.createMessageByIndex((byte) 47);
				handled = 1;
				break;
			}
			handled = 1;
			break;
		}
		default:
			flag = 1;
			break;
		}
		if (handled == 1 && notifier != null && notifier.type == 17) {
			notifier.result = flag;
		}
	}

	public static byte isIdDefault() {
		return !idFieldName.equalsIgnoreCase("ID") && idFieldName.length() > 0 ? (byte) 0 : (byte) 1;
	}

	/**
	 * Returns 1 once the packet is handed to send; the 10033 reply updates gold, diamonds and the
	 * free or paid counters.
	 */
	public static int sendTreasureOpen(int type) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			BattleUnit u = BattleUnit.hero;
			PacketData pd = new PacketData((byte) 1);
			pd.write(u.lastHitIndex);
			pd.write((byte) type);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10033);
			gameChannel.send(bytes, 0, bytes.length);
			pd.release();
			ok1 = 1;
		}
		return ok1;
	}

	public static int sendPointChange(int pointNum, int mapId) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				pd.write((short) pointNum);
				pd.write((byte) mapId);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10022);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * One-shot through cardFlagA: level, job and gold are sent once until the flag is set again.
	 */
	public static int sendHeroStatus(BattleUnit u) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			if (cardFlagA == 0) {
				ok1 = 1;
			} else {
				cardFlagA = 0;
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				pd.write((short) u.getLevel());
				pd.write((byte) u.getJob());
				pd.write(u.getGold());
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10014);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * 10039 reads server time, diamonds, then one record per monster slot (int, byte, int, int,
	 * short), so the count comes from the array length. 10040 deducts a gold cost and requests
	 * reward 12 on success, and shows message 52 otherwise. Both report 1.
	 */
	private static void handleTreasureMessages(PacketData pd, int msgId) {
		Notifier notifier = Notifier.currentTop();
		BattleUnit u = BattleUnit.hero;
		switch (msgId) {
		case 10039:
			setServerTime(pd.readInt());
			u.setDiamond(pd.readInt());
			if (monsterIds.length != monsterIds.length) {
				monsterLevels = new int[(monsterIds = new int[monsterIds.length]).length];
				monsterHp = new int[monsterIds.length];
				monsterAtk = new int[monsterIds.length];
			}
			for (int i = 0; i < monsterIds.length; i++) {
				int id = pd.readInt();
				byte level = pd.readByte();
				int hp = pd.readInt();
				int atk = pd.readInt();
				short flags = pd.readShort();
				monsterIds[i] = id;
				monsterLevels[i] = level;
				monsterHp[i] = hp;
				monsterAtk[i] = atk;
				monsterFlags[i] = flags;
			}
			break;
		case 10040: {
			BattleUnit.onSaveHook();
			byte status = pd.readByte();
			BattleUnit.hero.setDiamond(pd.readInt());
			if (status == 1) {
				byte costType = pd.readByte();
				int cost = pd.readInt();
				if (costType == 0) {
					u.addGold(-cost);
				}
				pd.readByte();
				requestReward(12);
			} else {
				RaceMessage.createMessageByIndex((byte) 52);
			}
			BattleUnit.onLoadHook();
			break;
		}
		default:
			break;
		}
		if (notifier != null && notifier.type == 17) {
			notifier.result = 1;
		}
	}

	public static byte isPasswordDefault() {
		return !pwdFieldName.equalsIgnoreCase("PWD") && pwdFieldName.length() > 0 ? (byte) 0 : (byte) 1;
	}

	public static int sendBoxOpen(int index) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			BattleUnit u = BattleUnit.hero;
			PacketData pd = new PacketData((byte) 1);
			pd.write(u.lastHitIndex);
			pd.write((byte) index);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10030);
			gameChannel.send(bytes, 0, bytes.length);
			pd.release();
			ok1 = 1;
		}
		return ok1;
	}

	/**
	 * Sends a single int under any message id; the id is not checked.
	 */
	public static int sendIntMessage(int msgId, int value) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(value);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), msgId);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10124 loads both teams and sends the hero to a random spawn point of its side. 10125 stores
	 * the war status, 10126 is the join result, 10127 the enter result, and 10128 a state change.
	 */
	private static void handleWarMessages(PacketData pd, int msgId) {
		int handled = 0;
		Notifier notifier = Notifier.currentTop();
		byte flag;
		switch (msgId) {
		case 10124: {
			int countA = pd.readInt();
			int countB = pd.readInt();
			warMembers.clear();
			warListD.clear();
			warListC.clear();
			warTeamA.clear();
			warTeamB.clear();
			// Every member record is prefixed by a type byte and an unused int before the
			// readEntity body.
			for (int i = 0; i < countA + countB; i++) {
				byte playerType = pd.readByte();
				pd.readInt();
				EntityGroup member = readEntity(pd);
				if (playerType == 1) {
					warTeamA.add(member);
				} else {
					warTeamB.add(member);
				}
			}
			GameMain.switchRequest[8] = 5;
			updateMapPosition();
			SkillDef field = SkillDef.find(warFieldId);
			if (warSide[0] == 1) {
				// The spawn index is drawn from the whole side list; the hero's respawn point is
				// the tile times GameMap.tileSize.
				int idx = GeneralUtils.randomInRange(0, field.spawnA.length - 1);
				GameMain.setSwitchRequest(field.mapId, field.spawnA[idx][0], field.spawnA[idx][1], 0);
				BattleUnit.hero.spawnX = (short) (field.spawnA[idx][0] * GameMap.tileSize);
				BattleUnit.hero.spawnY = (short) (field.spawnA[idx][1] * GameMap.tileSize);
			} else {
				int idx = GeneralUtils.randomInRange(0, field.spawnB.length - 1);
				GameMain.setSwitchRequest(field.mapId, field.spawnB[idx][0], field.spawnB[idx][1], 0);
				BattleUnit.hero.spawnX = (short) (field.spawnB[idx][0] * GameMap.tileSize);
				BattleUnit.hero.spawnY = (short) (field.spawnB[idx][1] * GameMap.tileSize);
			}
			GameMain.switchRequest[6] = 1;
			flag = 1;
			break;
		}
		case 10125: {
			byte isJoin = pd.readByte();
			byte mode = pd.readByte();
			int valueD = pd.readInt();
			int limitB = pd.readInt();
			int valueC = pd.readInt();
			int limitA = pd.readInt();
			// The optional trailing field depends on mode: 0 brings a hint string, 1 a score, 2 a
			// score plus reward count, and 3 a mode byte.
			if (mode == 0) {
				warHint = pd.readString();
			} else if (mode == 1) {
				warScoreC = pd.readInt();
			} else if (mode == 2) {
				warScoreD = pd.readInt();
				warRewardCount = new int[]{pd.readInt()};
			} else if (mode == 3) {
				warModeB = pd.readByte();
			}
			warStateA = isJoin;
			if (isJoin == 1) {
				warSide = new int[]{1};
			} else {
				warSide = new int[1];
			}
			warTimeLimit = limitB;
			warTimeLimitB = valueD;
			warRoundA = limitA;
			warRoundB = valueC;
			warModeA = mode;
			System.out.println("\u56fd\u6218,\u4e3b\u89d2\u662f:" + warSide[0]);
			flag = 1;
			break;
		}
		case 10126:
			// A result of 1 starts polling; kills and deaths reset on every join reply.
			flag = pd.readByte();
			switch (flag) {
			case 1:
				pollWar();
				break;
			default:
				break;
			}
			System.out.println("\u53c2\u52a0\u56fd\u6218\u7ed3\u679c:" + (int) flag);
			warKills = 0;
			warDeaths = 0;
			handled = 1;
			break;
		case 10127:
			flag = pd.readByte();
			// A successful entry immediately asks for the team lists (10124).
			if (flag == 1 && isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
				PacketData request = new PacketData((byte) 1);
				request.write((byte) 0);
				byte[] bytes = request.pack((int) SocketManager.nextSeq(), 10124);
				gameChannel.send(bytes, 0, bytes.length);
				request.release();
			}
			System.out.println("\u8fdb\u5165\u6218\u573a\u7ed3\u679c:" + (int) flag);
			handled = 1;
			break;
		case 10128:
			flag = pd.readByte();
			System.out.println("\u56fd\u6218\u72b6\u6001\u6539\u53d8:" + (int) flag);
			// Only state 3 carries a winner byte. In stage 5, winner 1 as a member or winner 2 as
			// a non-member queues event 0, anything else event 1, and trigger 16 then runs for the
			// hero.
			if (flag != 1 && flag != 2 && flag == 3) {
				byte winner = pd.readByte();
				if (GameMain.stage == 5) {
					if (winner == 1 && isWarMember(BattleUnit.hero) == 1) {
						GameMain.queueMapEventFlagged(0, 1000, (byte) 1);
					} else if (winner == 2 && isWarMember(BattleUnit.hero) == 0) {
						GameMain.queueMapEventFlagged(0, 1000, (byte) 1);
					} else {
						GameMain.queueMapEventFlagged(1, 1000, (byte) 1);
					}
					GameMap.runTriggersOf(16, BattleUnit.hero);
				}
			}
			break;
		default:
			flag = 1;
			break;
		}
		if (handled == 1 && notifier != null && notifier.type == 17) {
			notifier.result = flag;
		}
	}

	public static byte isNameDefault() {
		return !nameFieldName.equalsIgnoreCase("name") && nameFieldName.length() > 0 ? (byte) 0 : (byte) 1;
	}

	public static int sendSaveSlot(int slot) {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(loginId);
			pd.write(slot);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10112);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendStageStart(int first, int second) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write((short) first);
			pd.write((byte) second);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10055);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10036 rebuilds the nearby player list, 10054 moves or removes a player, 10057 creates a
	 * player's unit, 10058 changes its action, and 10071 asks for several players. Most of them
	 * apply only when sendFlagC and GameConfig.flags[1] are both 1.
	 */
	private static void handlePlayerMessages(PacketData pd, int msgId) {
		Notifier.currentTop();
		switch (msgId) {
		case 10036: {
			removeOtherPlayers();
			clearOtherPlayers();
			short count = pd.readShort();
			if (sendFlagC == 1 && GameConfig.flags[1] == 1) {
				for (int i = 0; i < count; i++) {
					// Records are read only while the buffer has data left, so a short list ends
					// early instead of reading past the end.
					if (pd.offset < pd.limit) {
						EntityGroup group = readEntity(pd);
						int keep = 1;
						if (group.id != BattleUnit.hero.lastHitIndex) {
							int index = -1;
							for (int j = 0; j < mailListB.size; j++) {
								if (((BattleUnit) mailListB.items[j]).lastHitIndex == group.id) {
									index = j;
									break;
								}
							}
							// An id that already has a live unit in mailListB is not added to
							// mailListA again.
							if (index != -1) {
								keep = 0;
							}
						}
						if (keep == 1) {
							mailListA.add(group);
						}
					}
				}
				BattleUnit.refreshAll();
			}
			break;
		}
		case 10054: {
			int playerId = pd.readInt();
			byte moving = pd.readByte();
			if (sendFlagC == 1 && GameConfig.flags[1] == 1) {
				// A moving player is placed at tile times tile size; an id with no unit is
				// requested with 10057. A non-moving record removes the player from mailListB and
				// from all units.
				if (moving == 1) {
					short x = pd.readShort();
					short y = pd.readShort();
					boolean found = false;
					for (int i = 0; i < mailListB.size; i++) {
						BattleUnit e = (BattleUnit) mailListB.items[i];
						if (e.lastHitIndex == playerId) {
							e.moveTo((short) (GameMap.current.map.tileWidth * x),
									(short) (GameMap.current.map.tileHeight * y));
							found = true;
							break;
						}
					}
					if (!found) {
						requestPlayer(playerId);
					}
					break;
				}
				for (int i = 0; i < mailListB.size; i++) {
					if (((BattleUnit) mailListB.items[i]).lastHitIndex == playerId) {
						mailListB.removeAt(i);
						break;
					}
				}
				for (int i = 0; i < BattleUnit.allUnits.size; i++) {
					BattleUnit e = (BattleUnit) BattleUnit.allUnits.items[i];
					if (e.lastHitIndex == playerId) {
						BattleUnit.remove(e);
						break;
					}
				}
			}
			break;
		}
		case 10057: {
			EntityGroup group = readEntity(pd);
			boolean found = false;
			for (int i = 0; i < mailListB.size; i++) {
				if (((BattleUnit) mailListB.items[i]).lastHitIndex == group.id) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Sprite 31 is used unless stats[8] is 2, which selects 416; a clip coordinate of
				// -1 falls back to 0, and the sprite is loaded if missing.
				int clothId = 31;
				if (group.stats[8] == 2) {
					clothId = 416;
				}
				int clipX;
				int clipY;
				if (group.stats[16] != -1 && group.stats[17] != -1) {
					clipX = group.stats[16];
					clipY = group.stats[17];
				} else {
					clipY = 0;
					clipX = 0;
				}
				if (Sprite.findById(clothId) == null) {
					Sprite.getOrLoad(clothId, (byte) 0);
					Sprite.reloadSprite(clothId);
				}
				BattleUnit player = BattleUnit.create(clothId, 226, 0, clipX, clipY, 200, 0, 32, (byte) 0, 0, 3);
				player.lastHitIndex = group.id;
				mailListB.add(player);
				int playerId = group.id;
				int idx = -1;
				for (int i = 0; i < mailListA.size; i++) {
					if (((EntityGroup) mailListA.items[i]).id == playerId) {
						idx = i;
						break;
					}
				}
				// A matching summary entry in mailListA is replaced: its old unit is removed and
				// the entity released before the new unit is added.
				if (idx != -1) {
					EntityGroup old = (EntityGroup) mailListA.items[idx];
					BattleUnit oldPlayer = BattleUnit.findById(old.id);
					if (oldPlayer != null) {
						BattleUnit.remove(oldPlayer);
					}
					old.release();
					mailListA.removeAt(idx);
				}
				player.applyEntity(group, (byte) 0);
				BattleUnit.add(player);
				break;
			}
			// A duplicate 10057 for an already present player just releases the decoded record.
			group.release();
			break;
		}
		case 10058: {
			int playerId = pd.readInt();
			int action = pd.readInt();
			for (int i = 0; i < mailListB.size; i++) {
				BattleUnit u = (BattleUnit) mailListB.items[i];
				if (u.lastHitIndex == playerId) {
					u.changeAction(null, action);
					u.refresh();
					break;
				}
			}
			break;
		}
		case 10071: {
			byte count = pd.readByte();
			if (sendFlagC == 1 && GameConfig.flags[1] == 1) {
				for (int i = 0; i < count; i++) {
					requestPlayer(pd.readInt());
				}
			}
			break;
		}
		default:
			break;
		}
	}

	public static int checkVersion() {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(GameConfig.version);
			pd.write(DorrevikSdk.channelId);
			pd.write(mapIdB);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10052);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendStageQuery(int length) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				pd.write((short) length);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10021);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	public static int sendExpChange(int index, int level) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(index);
				pd.write((short) level);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10024);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * 10037 fills screen 51 with an offered item, 10083 loads the promotion list, and 10084 is a
	 * purchase result. Only 10084 sets a wait result.
	 */
	private static void handleShopMessages(PacketData pd, int msgId) {
		int handled = 0;
		Notifier notifier = Notifier.currentTop();
		byte flag;
		dispatch: switch (msgId) {
		case 10037: {
			BattleUnit.hero.setDiamond(pd.readInt());
			byte status = pd.readByte();
			if (status == 0) {
				flag = (byte) status;
				break;
			}
			DangleScreen ui = DangleScreen.get(51);
			int id = pd.readInt();
			int type = pd.readInt();
			int amount = pd.readInt();
			byte hintType = pd.readByte();
			Item item = Item.createItemByKind(id, 0, 0, type, null);
			// Equipment can be bought one at a time (1); other items get 9999.
			int buyType = Item.isEquipType(item) == 1 ? 1 : 9999;
			ui.params[0] = 1;
			ui.params[1] = buyType;
			ui.params[2] = amount;
			ui.params[3] = hintType;
			ui.items[0] = item;
			flag = 1;
			break;
		}
		case 10038:
			flag = (byte) pd.readByte();
			break;
		case 10083:
			if (pd.readByte() == 0) {
				// The step list arrives as a length-prefixed inner packet read through listData;
				// the per-step states, server time and diamonds follow in the outer packet.
				PacketData listData = PacketData.wrap(pd.readBytes(pd.readInt()));
				byte stepCount = listData.readByte();
				if (QuestStep.list != null) {
					for (int k = 0; k < QuestStep.list.length; k++) {
						QuestStep step = QuestStep.list[k];
						step.name = null;
						step.icon = null;
						step.description = null;
						QuestStep.list[k] = null;
					}
					QuestStep.list = null;
				}
				QuestStep.list = new QuestStep[stepCount];
				for (int k = 0; k < stepCount; k++) {
					QuestStep step = new QuestStep();
					step.id = listData.readByte();
					step.type = listData.readByte();
					step.category = listData.readByte();
					step.state = listData.readByte();
					step.itemId = listData.readInt();
					step.count = listData.readInt();
					step.originalPrice = listData.readInt();
					step.price = listData.readInt();
					step.limit = listData.readInt();
					step.discount = listData.readInt();
					step.name = listData.readString();
					step.description = listData.readString();
					step.icon = listData.readString();
					// Each step carries its own server time stamp, so the clock is reset once per
					// step and again after the list.
					setServerTime(listData.readInt());
					step.startTime = listData.readInt();
					step.endTime = listData.readInt();
					System.out.println((int) step.id + "," + step.startTime + "->" + step.endTime + ",curServer:"
							+ serverTime());
					QuestStep.list[k] = step;
				}
				byte stateCount = pd.readByte();
				for (int k = 0; k < stateCount; k++) {
					int stepId = pd.readInt();
					byte state = pd.readByte();
					int price = pd.readInt();
					int sold = pd.readInt();
					QuestStep step = QuestStep.find(stepId);
					if (step != null) {
						step.sold = sold;
						step.state = state;
						step.price = price;
					}
				}
				setServerTime(pd.readInt());
				BattleUnit.hero.setDiamond(pd.readInt());
				if (GameConfig.version >= 1059) {
					promoText = pd.readString();
				}
				DangleScreen.refreshPromotions();
				listData.release();
				flag = 1;
				break;
			}
		default:
			flag = 1;
			break;
		case 10084: {
			int result = pd.readInt();
			flag = (byte) result;
			// Every result except 1 carries the diamond total first. Result 1 brings the step id,
			// amount, diamonds, cost type and, for gold, the gold cost to deduct before the sold
			// count grows; a reward of type 7 is then requested.
			if (result != 1) {
				BattleUnit.hero.setDiamond(pd.readInt());
			}
			switch (result) {
			case 0:
				Notifier.createInfoBox(101, "\u4fc3\u9500\u5df2\u7ecf\u7ed3\u675f", (byte) 1);
				handled = 1;
				break dispatch;
			case 1: {
				int stepId = pd.readInt();
				int amount = pd.readInt();
				BattleUnit.hero.setDiamond(pd.readInt());
				byte costType = pd.readByte();
				QuestStep step = QuestStep.find(stepId);
				if (step != null) {
					if (costType == 0) {
						BattleUnit.hero.addGold(-pd.readInt());
					}
					step.sold = amount + step.sold;
				}
				requestReward(7);
				handled = 1;
				break dispatch;
			}
			case 2:
				Notifier.createInfoBox(101, "\u5e93\u5b58\u4e0d\u8db3", (byte) 1);
				break;
			case 10:
				// its "recharge" answer opens the recharge list (ServiceMenu)
				ServiceMenu.noDiamonds = Notifier.createNoDiamonds(101);
				handled = 1;
				break dispatch;
			case 101:
				Notifier.createInfoBox(101, "\u670d\u52a1\u5668\u7ef4\u62a4\u6682\u65f6\u65e0\u6cd5\u8d2d\u4e70", (byte) 1);
				handled = 1;
				break dispatch;
			case 102:
				Notifier.createInfoBox(101, "\u8d85\u8fc7\u8d2d\u4e70\u9650\u989d", (byte) 1);
				handled = 1;
				break dispatch;
			default:
				break;
			}
			handled = 1;
			break;
		}
		}
		if (handled == 1 && notifier != null && notifier.type == 17) {
			notifier.result = flag;
		}
	}

	/**
	 * Throttled by server seconds: within 10 of the last send it returns 1 without sending.
	 */
	public static int sendPing() {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			if (serverTime() - lastActionTime < 10L) {
				ok1 = 1;
			} else {
				lastActionTime = serverTime();
				PacketData pd = new PacketData((byte) 1);
				pd.write((short) -1);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10073);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	public static int sendFlip(int outAmount) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write((byte) outAmount);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10044);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Decrements the counter of gate 4002 by one whatever index and num are.
	 */
	public static void consumeGate(int index, int num) {
		for (int i = 0; i < gateCounters.length; i++) {
			if (gateCounters[i][0] == 4002) {
				gateCounters[i][1]--;
				break;
			}
		}
	}

	/**
	 * 10031 loads the recharge tiers, items and gifts; 10034 is a recharge result; 10082 passes
	 * payment details to Midlet. Only 10031 reports 1.
	 */
	private static void handlePayMessages(PacketData pd, int msgId) {
		int handled = 0;
		Notifier notifier = Notifier.currentTop();
		switch (msgId) {
		case 10031: {
			int diamond = pd.readInt();
			BattleUnit.hero.setDiamond(diamond);
			BattleUnit.hero.rechargeTotal = pd.readInt();
			byte count = pd.readByte();
			// The arrays are reallocated only when the count changes; item entries are released
			// before they are recreated.
			if (PriceTable.rechargeIds.length != count) {
				PriceTable.rechargeIds = new int[count];
				PriceTable.rechargeAmounts = new int[count];
				PriceTable.rechargeBonus = new int[count];
			}
			for (int i = 0; i < count; i++) {
				PriceTable.rechargeIds[i] = pd.readInt();
				PriceTable.rechargeAmounts[i] = pd.readInt();
				PriceTable.rechargeBonus[i] = pd.readInt();
			}
			byte itemCount = pd.readByte();
			if (PriceTable.itemIds.length != itemCount) {
				if (PriceTable.items != null) {
					for (int i = 0; i < PriceTable.items.length; i++) {
						if (PriceTable.items[i] != null) {
							PriceTable.items[i].release();
						}
						PriceTable.items[i] = null;
					}
				}
				PriceTable.itemIds = new int[itemCount];
				PriceTable.itemCounts = new int[itemCount];
				PriceTable.items = new Item[itemCount];
			}
			for (int i = 0; i < itemCount; i++) {
				PriceTable.itemIds[i] = pd.readInt();
				PriceTable.itemCounts[i] = pd.readInt();
				if (PriceTable.items[i] != null) {
					PriceTable.items[i].release();
					PriceTable.items[i] = null;
				}
				PriceTable.items[i] = Item.createItemByKindFrom(PriceTable.itemIds[i], 0, 0, PriceTable.itemCounts[i], null,
						Item.acquire());
			}
			byte giftCount = pd.readByte();
			if (PriceTable.giftIds.length != giftCount) {
				PriceTable.giftIds = new int[giftCount];
				PriceTable.giftStates = new int[giftCount];
			}
			// handled doubles as the gift loop counter before it is set to 1.
			for (; handled < giftCount; handled++) {
				PriceTable.giftIds[handled] = pd.readInt();
				PriceTable.giftStates[handled] = pd.readByte();
			}
			// rechargeTotal is read again after the gifts, and this second value is the one kept.
			BattleUnit.hero.rechargeTotal = pd.readInt();
			if (GameConfig.version >= 1059) {
				shopFlagA = pd.readByte();
				shopFlagB = pd.readByte();
			}
			handled = 1;
			break;
		}
		case 10034: {
			byte type = pd.readByte();
			pd.readInt();
			int diamond = pd.readInt();
			int total = pd.readInt();
			BattleUnit.hero.setDiamond(diamond);
			BattleUnit.hero.rechargeTotal = total;
			// Type 1 means success: an optional VIP level and a flag asking for reward 8 follow;
			// any other type shows message 54.
			if (type == 1) {
				byte vip = pd.readByte();
				if (pd.readByte() == 1) {
					requestReward(8);
				}
				if (vip > 0) {
					BattleUnit.hero.vipLevel = vip;
				}
				RaceMessage.createMessage((byte) 53);
				break;
			}
			RaceMessage.createMessageByIndex((byte) 54);
			break;
		}
		case 10082: {
			byte status = pd.readByte();
			if (status == 0) {
				RaceMessage.createInfoPopup(pd.readString());
				break;
			}
			if (status == 1) {
				String des = pd.readString();
				int id = pd.readInt();
				int crystals = pd.readInt();
				String tempStr = crystals + "\u9897\u6c34\u6676";
				// The list handed to Midlet is description, id * 100, the crystal text twice, then
				// the payment URL.
				ObjectList gateInfo = new ObjectList();
				gateInfo.add(des);
				gateInfo.add(Integer.valueOf(id * 100));
				gateInfo.add(tempStr);
				gateInfo.add(tempStr);
				String url = "http://" + serverHost + ":" + payPort;
				// on a LAN server the payment host comes from the first server entry
				gateInfo.add(serverHost.indexOf("192.168") != -1
						? "http://" + TextFormat.split(ServerEntry.list[0].address, ":")[0] + ":" + payPort
						: url);
				DorrevikSdk.sendToMidlet(gateInfo);
			}
			break;
		}
		default:
			break;
		}
		if (handled == 1 && notifier != null && notifier.type == 17) {
			notifier.result = 1;
		}
	}

	public static int requestTreasureList() {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10039);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendMailDelete(int mailId) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write(mailId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10068);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendPromotionBuy(int itemId, int number) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(itemId);
			pd.write(number);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10084);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10009 loads the card list, 10013 and 10019 load rank entries, and 10056 is a challenge
	 * result. Only 10009 and 10056 set a wait result.
	 */
	private static void handleRankMessages(PacketData pd, int msgId) {
		int handled = 0;
		Notifier notifier = Notifier.currentTop();
		short code;
		switch (msgId) {
		case 10008:
			code = (short) pd.readByte();
			break;
		case 10009: {
			byte status = pd.readByte();
			pd.readInt();
			if (status == 1) {
				for (int i = 0; i < cardListB.size; i++) {
					((EntityGroup) cardListB.items[i]).release();
				}
				cardListB.clear();
				// Each listed card is preceded by a presence byte; absent ones take no further
				// bytes.
				for (int count = pd.readByte(); count > 0; count--) {
					if (pd.readByte() == 1) {
						EntityGroup card = readEntity(pd);
						cardListB.add(card);
					}
				}
			}
			cardCounter = pd.readInt();
			code = (short) status;
			handled = 1;
			break;
		}
		case 10010:
			code = (short) pd.readByte();
			break;
		case 10013: {
			setServerTime(serverTimeBase = pd.readInt());
			if ((resultMode = pd.readByte()) == 0) {
				effectTimerA = pd.readInt();
				rewardTimeA = pd.readInt();
				effectTimerB = pd.readInt();
				if (GameConfig.version >= 1043) {
					rewardTimeB = pd.readInt();
				}
				// The relative seconds from the server are turned into absolute serverTime stamps;
				// for example, 300 received at serverTime 5000 stores 5300.
				effectTimerB = serverTime() + effectTimerB;
			} else {
				rewardTimeA = 0;
				rewardTimeB = 0;
				effectTimerA = 0;
				rewardTimeC = pd.readInt();
				rewardTimeB = pd.readInt();
				rewardTimeC = serverTime() + rewardTimeC;
			}
			byte count = pd.readByte();
			effectCount = pd.readByte();
			for (int i = 0; i < effectListA.size; i++) {
				((RankEntry) effectListA.items[i]).data = null;
			}
			effectListA.clear();
			int rankLevel = NpcDef.rankLevel(rankType);
			for (int i = 0; i < count; i++) {
				int id = pd.readInt();
				String name = pd.readString();
				// Scores are scaled by the rank level of the current rankType.
				int score = BattleUnit.scaleValue(pd.readInt(), rankLevel);
				int d2 = pd.readInt();
				int d3 = pd.readInt();
				int d4 = pd.readInt();
				effectListA.add(new RankEntry(name, id, score, d2, d3, d4));
			}
			if (GameConfig.version >= 1059) {
				vipLevelF = pd.readByte();
				vipLevelE = pd.readByte();
				vipLevelA = pd.readByte();
				vipLevelB = pd.readByte();
				vipLevelC = pd.readByte();
				vipLevelD = pd.readByte();
				code = 1;
				break;
			}
			code = 1;
			break;
		}
		case 10019: {
			byte count = pd.readByte();
			for (int i = 0; i < effectListB.size; i++) {
				((RankEntry) effectListB.items[i]).data = null;
			}
			effectListB.clear();
			int rankLevel = NpcDef.rankLevel(rankType);
			for (int i = 0; i < count; i++) {
				if (pd.readByte() != 0) {
					int id = pd.readInt();
					String name = pd.readString();
					int score = BattleUnit.scaleValue(pd.readInt(), rankLevel);
					int d2 = pd.readInt();
					int d3 = pd.readInt();
					effectListB.add(new RankEntry(name, id, score, d2, d3, 0));
				}
			}
			code = 1;
			break;
		}
		case 10056: {
			byte status = pd.readByte();
			if (status == 1) {
				DangleScreen.create(39, null, 0);
				code = 1;
			} else {
				code = (byte) status;
			}
			// The rank list of the current type is always requested again after a challenge.
			requestRankList(rankType);
			handled = 1;
			break;
		}
		case 10085:
			requestReward(9);
			code = 1;
			break;
		default:
			code = (short) pd.readByte();
			break;
		}
		if (handled == 1 && notifier != null && notifier.type == 17) {
			notifier.result = code;
		}
	}

	public static int login() {
		int ok1 = 0;
		// the account fields (the platform's member id, or typed): a success makes them loginId
		String loginIdTemp = idFieldName;
		String loginPasswordTemp = pwdFieldName;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(loginIdTemp);
			pd.write(loginPasswordTemp);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10002);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Returns the count of the first pair whose gate id is m, or 0 when there is none.
	 */
	public static int getGateCount(int m) {
		int count = 0;
		for (int i = 0; i < gateCounters.length; i++) {
			if (gateCounters[i][0] == m) {
				count = gateCounters[i][1];
				break;
			}
		}
		return count;
	}

	private static void setGateCount(int m, int n) {
		for (int i = 0; i < gateCounters.length; i++) {
			if (gateCounters[i][0] == m) {
				gateCounters[i][1] = n;
				break;
			}
		}
	}

	/**
	 * 10016 delivers rewards asked for by requestReward, 10020, 10023, 10035 and 10049 deliver
	 * scene rewards, 10098 is a CD key result, and 10102 and 10121 show notices. Only 10098 sets a
	 * wait result.
	 */
	private static void handleRewardMessages(PacketData pd, int msgId) {
		short code = 1;
		Notifier n = Notifier.currentTop();
		int sign;
		switch (msgId) {
		case 10016: {
			int exp = pd.readInt();
			int coin = pd.readInt();
			short size = pd.readShort();
			byte source = pd.readByte();
			String status;
			// The source byte picks the caption; source 11 and unknown values use the default
			// caption.
			switch (source) {
			case 0:
				status = "\u5b98\u65b9\u8d60\u9001";
				break;
			case 1:
				status = "\u4e16\u754cBOSS\u6b7b\u4ea1";
				break;
			case 2:
				status = "\u6311\u6218\u6392\u884c\u699c";
				break;
			case 3:
				status = "\u526f\u672c\u901a\u5173";
				break;
			case 4:
				status = "\u6311\u6218";
				break;
			case 5:
				status = "\u4e16\u754cBOSS";
				break;
			case 6:
				status = "\u4e16\u754cBOSS\u9003\u8dd1";
				break;
			case 7:
				status = "\u9053\u5177\u5546\u57ce";
				break;
			case 8:
				status = "\u94bb\u77f3\u5546\u57ce";
				break;
			case 9:
				status = "\u65a9\u6740\u4e16\u754cBOSS";
				break;
			case 10:
				status = "CDKEY\u793c\u5305";
				break;
			case 12:
				status = "\u7b26\u6587\u62bd\u5956\u7ed3\u679c";
				break;
			case 13:
				status = "\u4efb\u52a1\u5b8c\u6210\u5956\u52b1";
				break;
			case 14:
				status = "\u6210\u5c31\u5b8c\u6210\u5956\u52b1";
				break;
			case 15:
				status = "VIP\u5347\u7ea7";
				break;
			default:
				status = "\u5176\u4ed6\u5956\u52b1";
				break;
			}
			if (size > 0) {
				PooledBuffer items = PooledBuffer.obtain();
				if (exp > 0) {
					items.energy = exp;
				}
				if (coin > 0) {
					items.morale = coin;
				}
				int[] tempIntArr = new int[size];
				// Each item record is eight ints; only id, type, count, strengthen and the sixth
				// int (a slot number) are used.
				for (int i = 0; i < size; i++) {
					int id = pd.readInt();
					int type = pd.readInt();
					int count = pd.readInt();
					int strengthen = pd.readInt();
					pd.readInt();
					int slot = pd.readInt();
					pd.readInt();
					pd.readInt();
					int[] idList = Item.splitId(id);
					items.add(Item.createItemWithValues(idList[0], idList[1], strengthen, count, type, null));
					tempIntArr[i] = slot;
				}
				// When the item message cannot be shown the bag is full; the items are copied into
				// WarehouseData.pendingList with their source and slots, and save slot 12 is
				// updated.
				if (Notifier.createMessage(items, status, (byte) 0, (byte) 2) == null) {
					Notifier.createBagFull(items.items.size);
					WarehouseData wsd = new WarehouseData();
					wsd.itemId = source;
					wsd.extraIds = tempIntArr;
					wsd.data = items.copy((byte) 0);
					WarehouseData.pendingList.add(wsd);
					SaveManager.updateSaveSafe(SaveManager.saveSlot, 12);
				}
				// Every positive slot number is acknowledged to the server with 10017.
				for (int i = 0; i < tempIntArr.length; i++) {
					if (tempIntArr[i] > 0) {
						int mailId = tempIntArr[i];
						if (ensureConnected() != 0 && gameReady != 0) {
							PacketData ack = new PacketData((byte) 1);
							ack.write(mailId);
							byte[] bytes = ack.pack((int) SocketManager.nextSeq(), 10017);
							gameChannel.send(bytes, 0, bytes.length);
							ack.release();
						}
					}
				}
				requestMonsterUpdate();
				sign = 0;
				code = 1;
				break;
			}
			sign = 0;
			code = 1;
			break;
		}
		case 10020:
		case 10023:
		case 10035:
		case 10049: {
			int exp = pd.readInt();
			int coin = pd.readInt();
			short size = pd.readShort();
			byte source = pd.readByte();
			// A reward with no items, no exp and no coin is ignored.
			if (size <= 0 && exp == 0 && coin == 0) {
				sign = 0;
				code = 1;
				break;
			}
			PooledBuffer items = PooledBuffer.obtain();
			items.energy = exp;
			items.morale = coin;
			GeneralUtils.logIfEnabled(4, "\u83b7\u5f97\u5230NET\u5956\u52b1\u6570\u91cf:" + (int) size + "\u7c7b\u578b:"
					+ msgId);
			for (int i = 0; i < size; i++) {
				int id = pd.readInt();
				int type = pd.readInt();
				int count = pd.readInt();
				int strengthen = pd.readInt();
				pd.readInt();
				pd.readInt();
				pd.readInt();
				pd.readInt();
				int[] idList = Item.splitId(id);
				items.add(Item.createItemWithValues(idList[0], idList[1], strengthen, count, type, null));
				GeneralUtils.logIfEnabled(4, "\u5956\u52b1[" + i + "]" + id + "," + type);
			}
			// If the items do not fit, the same pending-list path is used as in 10016; otherwise
			// the rewards are dropped for the hero.
			if (BattleUnit.hero.addItems(items.items, (byte) 0, (byte) 0, (byte) 0) == 0) {
				Notifier.createBagFull(items.items.size);
				WarehouseData wsd = new WarehouseData();
				wsd.itemId = source;
				wsd.data = items.copy((byte) 0);
				WarehouseData.pendingList.add(wsd);
				SaveManager.updateSave(12);
			} else {
				BattleUnit.dropRewards(items, BattleUnit.hero);
			}
			if (msgId == 10023) {
				DangleScreen.get(40).rewardBuffer = items;
				sign = 0;
				code = 1;
				break;
			}
			if (msgId == 10020) {
				DangleScreen.get(39).rewardBuffer = items;
				sign = 0;
				code = 1;
				break;
			}
			if (msgId != 10035 && msgId == 10049) {
				DangleScreen.get(61).rewardBuffer = items;
				sign = 0;
				code = 1;
				break;
			}
			sign = 0;
			code = 1;
			break;
		}
		case 10098:
			code = (short) pd.readInt();
			sign = 1;
			// A code of 1 asks for reward type 10; each failure code opens its own info box.
			switch (code) {
			case -3:
				Notifier.createInfoBox(10, "\u8fd9\u4e2aCDKEY\u7c7b\u578b\u4f60\u5df2\u7ecf\u9886\u53d6\u8fc7\u4e00\u6b21\uff0c\u4e0d\u80fd\u91cd\u590d\u9886\u53d6",
						(byte) 1);
				break;
			case -2:
				Notifier.createInfoBox(10, "CDKEY\u7cfb\u7edf\u7ef4\u62a4\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", (byte) 1);
				break;
			case -1:
				Notifier.createInfoBox(10, "CDKEY\u5df2\u7ecf\u88ab\u4f7f\u7528\u8fc7", (byte) 1);
				// -1 is also a wait's "no answer yet": the wait ends as for a refusal (0)
				code = 0;
				break;
			case 0:
				Notifier.createInfoBox(10, "CDKEY\u4e0d\u6b63\u786e", (byte) 1);
				break;
			case 1:
				requestReward(10);
				break;
			default:
				break;
			}
			break;
		case 10102: {
			byte count = pd.readByte();
			for (int i = 0; i < count; i++) {
				if (pd.readByte() == 1) {
					String text = pd.readString();
					requestReward(0);
					Notifier.createInfoBox(0, text, (byte) 1);
				}
			}
			sign = 0;
			break;
		}
		case 10121: {
			int shown = 0;
			// Notices are read until the six-byte trailer is reached; each shows an info box, and
			// any notice triggers reward type 0.
			while (pd.offset < pd.limit - 6) {
				pd.readByte();
				Notifier.createInfoBox(0, pd.readString(), (byte) 1);
				shown++;
			}
			if (shown > 0) {
				requestReward(0);
				sign = 0;
				break;
			}
			sign = 0;
			break;
		}
		default:
			code = (short) pd.readByte();
			sign = 0;
			break;
		}
		if (sign == 1 && n != null && n.type == 17) {
			n.result = code;
		}
	}

	/**
	 * Sends the stored account with the device IMEI; the 10001 reply lists the account's roles in
	 * loginBuffer.
	 */
	public static int loginCheck() {
		int ok1 = 0;
		String loginIdTemp = loginId;
		String loginPasswordTemp = loginPassword;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(loginIdTemp);
			pd.write(loginPasswordTemp);
			pd.write(Midlet.imei);
			loginBuffer.clear();
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10001);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendPayRequest(int m) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((byte) m);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10082);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * code starts at 2 and is passed to a waiting notifier only where sign is set. Every case
	 * except 10104 sets sign.
	 */
	private static void handleLoginMessages(PacketData pd, int msgId) {
		short code = 2;
		int sign = 0;
		Notifier n = Notifier.currentTop();
		switch (msgId) {
		case 10001: {
			byte status = pd.readByte();
			setServerTime(serverTimeBase = pd.readInt());
			code = (short) status;
			loginBuffer.clear();
			switch (status) {
			case 0:
				RaceMessage.createMessageByIndex((byte) 96);
				break;
			case 1:
				RaceMessage.createMessage((byte) 84);
				break;
			case 3:
				RaceMessage.createMessageByIndex((byte) 97);
				break;
			case 9:
				RaceMessage.createMessageByIndex((byte) 95);
				break;
			case 20:
				RaceMessage.createMessageByIndex((byte) 98);
				break;
			case 21:
				RaceMessage.createMessageByIndex((byte) 103);
				break;
			default:
				break;
			}
			// With status 1 the role list follows; each role is added as a name/slot pair, and the
			// last role read becomes the current role.
			if (status == 1) {
				byte tempCount = pd.readByte();
				loginBuffer.clear();
				for (; sign < tempCount; sign++) {
					int tempSlot = pd.readInt();
					String tempName = pd.readString();
					loginBuffer.add(tempName);
					loginBuffer.add(Integer.valueOf(tempSlot));
					savedFileIndex = tempSlot;
					savedFileName = tempName;
					nameFieldName = tempName;
				}
			}
			sign = 1;
			break;
		}
		case 10002: {
			byte status = pd.readByte();
			code = (short) status;
			if (status == 1) {
				// The typed account field values become the stored login.
				setLogin(idFieldName, pwdFieldName);
				sign = 1;
				break;
			}
			if (status == 21) {
				RaceMessage.createMessageByIndex((byte) 103);
				code = 0;
				sign = 1;
				break;
			}
			sign = 1;
			break;
		}
		case 10003: {
			int answer = pd.readInt();
			setServerTime(serverTimeBase = pd.readInt());
			// A non-negative answer is the new role id; -2, -3 and -4 map to codes 0, 3 and 4, and
			// other negative values keep code 2.
			if (answer >= 0) {
				setRole(nameFieldName, answer);
				sign = 1;
				code = 1;
				break;
			}
			if (answer == -2) {
				code = 0;
				sign = 1;
				break;
			}
			if (answer == -3) {
				code = 3;
				sign = 1;
				break;
			}
			if (answer == -4) {
				code = 4;
				sign = 1;
				break;
			}
			sign = 1;
			break;
		}
		case 10006:
			code = (short) pd.readByte();
			setLogin(pd.readString(), pd.readString());
			sign = 1;
			break;
		case 10007: {
			byte status = pd.readByte();
			if (status == 1) {
				setServerTime(serverTimeBase = pd.readInt());
				String roleName = pd.readString();
				savedFileVersion = pd.readInt();
				nameFieldName = roleName;
				code = status;
				sign = 1;
				break;
			}
			RaceMessage.createMessageByIndex((byte) 94);
			code = status;
			sign = 1;
			break;
		}
		case 10018: {
			byte status = pd.readByte();
			int slot = pd.readInt();
			code = (short) status;
			// Entering the game resets SaveManager, sets gameReady, counts the login, saves the
			// account and uploads the hero if one exists. Status 106 carries the remaining ban
			// hours.
			if (status == 1) {
				savedFileIndex = slot;
				mapIdA = mapIdB;
				SaveManager.reset();
				gameReady = 1;
				loginCounter++;
				SaveManager.saveAccount();
				if (BattleUnit.hero != null) {
					uploadHero(BattleUnit.hero);
					sign = 1;
					break;
				}
			} else {
				if (status == 106) {
					Notifier.createInfoBox(101, "\u4eba\u7269\u5c01\u505c\u4e2d\uff0c\u5269\u4f59:" + pd.readInt()
							+ "\u5c0f\u65f6", (byte) 1);
					sign = 1;
					break;
				}
				if (status == 21) {
					RaceMessage.createMessageByIndex((byte) 103);
					sign = 1;
					break;
				}
			}
			sign = 1;
			break;
		}
		case 10104: {
			byte status = pd.readByte();
			(DorrevikSdk.rewardIds = new int[2])[0] = status;
			DorrevikSdk.rewardIds[1] = 0;
			if (status == 1) {
				byte count = pd.readByte();
				DorrevikSdk.rewardIds[1] = count;
				code = 1;
				break;
			}
		}
		default:
			code = 1;
			break;
		case 10105: {
			byte status = pd.readByte();
			code = (byte) status;
			// A successful quick registration carries the issued account, password, role name and
			// role id, which are stored as the login and role.
			if (status == 1) {
				idFieldName = pd.readString();
				pwdFieldName = pd.readString();
				nameFieldName = pd.readString();
				int roleId = pd.readInt();
				setLogin(idFieldName, pwdFieldName);
				setRole(nameFieldName, roleId);
				sign = 1;
				break;
			}
			if (status == 21) {
				RaceMessage.createMessageByIndex((byte) 103);
				code = 0;
				sign = 1;
				break;
			}
			sign = 1;
			break;
		}
		}
		if (sign == 1 && n != null && n.type == 17) {
			n.result = code;
		}
	}

	public static int requestAccount() {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10006);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	public static int sendFriendDelete(int id) {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(id);
			pd.write(id);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10097);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10029 refreshes the four daily reward records, and 10030 is the result of opening a box.
	 */
	private static void handleDailyMessages(PacketData pd, int msgId) {
		Notifier.currentTop();
		switch (msgId) {
		case 10029: {
			byte hasItem = pd.readByte();
			// All active references are cleared first, so a record missing from this reply stays
			// inactive.
			activeItemRecord = null;
			activeBuffRecord = null;
			activeEffectRecord = null;
			activeMailRecord = null;
			if (hasItem == 1) {
				ItemSlot slot = rewardRecordA;
				slot.type = pd.readByte();
				slot.progress = pd.readByte();
				slot.itemNo = pd.readShort();
				slot.target = pd.readByte();
				slot.itemId = pd.readInt();
				slot.count = pd.readInt();
				if (slot.item != null) {
					((Item) slot.item).release();
				}
				// An item is built only for a nonzero item id; any previous item is released
				// before it is replaced.
				if (slot.itemId != 0) {
					slot.item = Item.createItemByKindFrom(slot.itemId, 0, 0, slot.count, null, Item.acquire());
				}
				activeItemRecord = slot;
			}
			if (pd.readByte() == 1) {
				ItemSlot slot = rewardRecordB;
				slot.type = pd.readByte();
				slot.progress = pd.readByte();
				slot.itemNo = pd.readShort();
				slot.target = pd.readByte();
				slot.itemId = pd.readInt();
				slot.count = pd.readInt();
				if (slot.item != null) {
					((Item) slot.item).release();
				}
				if (slot.itemId != 0) {
					slot.item = Item.createItemByKindFrom(slot.itemId, 0, 0, slot.count, null, Item.acquire());
				}
				activeBuffRecord = slot;
			}
			if (pd.readByte() == 1) {
				MailSlot slot = rewardRecordC;
				slot.type = pd.readByte();
				slot.progress = pd.readByte();
				slot.itemNo = pd.readInt();
				slot.target = pd.readByte();
				slot.itemId = pd.readInt();
				slot.count = pd.readInt();
				if (slot.item != null) {
					((Item) slot.item).release();
				}
				if (slot.itemId != 0) {
					slot.item = Item.createItemByKindFrom(slot.itemId, 0, 0, slot.count, null, Item.acquire());
				}
				activeMailRecord = slot;
			}
			if (pd.readByte() == 1) {
				EffectSlot slot = rewardRecordD;
				slot.type = pd.readByte();
				slot.progress = pd.readByte();
				slot.target = pd.readByte();
				slot.itemId = pd.readInt();
				slot.count = pd.readInt();
				if (slot.item != null) {
					((Item) slot.item).release();
				}
				if (slot.itemId != 0) {
					slot.item = Item.createItemByKindFrom(slot.itemId, 0, 0, slot.count, null, Item.acquire());
				}
				activeEffectRecord = slot;
			}
			recountStatus((byte) 8);
			break;
		}
		case 10030: {
			byte status = pd.readByte();
			if (status == 1) {
				Item item = Item.createItemByKind(pd.readInt(), 0, 0, pd.readInt(), null);
				BattleUnit.hero.storeItem(item, (byte) 1, (byte) 1, (byte) 1);
				break;
			}
			if (status == 2) {
				RaceMessage.createMessageByIndex((byte) 51);
			}
			break;
		}
		default:
			break;
		}
	}

	public static int requestRoleInfo() {
		int ok1 = 0;
		String loginIdTemp = loginId;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(loginIdTemp);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10007);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * The steps in the case list are never sent and return 0; with netType 0 the call returns 1
	 * without sending.
	 */
	public static int sendGuideStep(int step) {
		int ok1 = 0;
		if (BattleUnit.hero != null) {
			switch (step) {
			case 1:
			case 2:
			case 11:
			case 17:
			case 30:
			case 33:
			case 34:
			case 35:
			case 43:
			case 44:
			case 56:
			case 58:
			case 62:
				break;
			default:
				if (DorrevikSdk.netType == 0) {
					ok1 = 1;
					break;
				}
				if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
					PacketData pd = new PacketData((byte) 1);
					pd.write((short) step);
					byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10087);
					ok1 = gameChannel.send(bytes, 0, bytes.length);
					pd.release();
				}
				break;
			}
		}
		return ok1;
	}

	/**
	 * 10027 loads the battle count and achievement states, and 10028 is a claim result. Only 10028
	 * reports to a waiting notifier.
	 */
	private static void handleAchievementMessages(PacketData pd, int msgId) {
		int sign = 0;
		Notifier notifier = Notifier.currentTop();
		switch (msgId) {
		case 10027:
			battleCount = pd.readInt();
			clearPendingBounds();
			// {id, state} records run until the six-byte trailer; unknown ids are skipped.
			while (pd.offset < pd.limit - 6) {
				Bounds b = Bounds.find(pd.readInt());
				byte state = pd.readByte();
				if (b != null) {
					b.state = state;
				}
			}
			recountStatus((byte) 1);
			break;
		case 10028: {
			byte flag = pd.readByte();
			short boundsId = pd.readShort();
			if (flag == 1) {
				int itemId1 = pd.readInt();
				int strengthen1 = pd.readInt();
				int itemId2 = pd.readInt();
				int strengthen2 = pd.readInt();
				if (itemId1 != 0) {
					Item item = Item.createItemByKind(itemId1, 0, 0, strengthen1, null);
					BattleUnit.hero.storeItem(item, (byte) 1, (byte) 1, (byte) 1);
				}
				if (itemId2 != 0) {
					Item item = Item.createItemByKind(itemId2, 0, 0, strengthen2, null);
					BattleUnit.hero.storeItem(item, (byte) 1, (byte) 1, (byte) 1);
				}
			} else {
				if (flag == 0) {
					RaceMessage.createMessageByIndex((byte) 49);
				}
				if (flag == 2) {
					RaceMessage.createMessageByIndex((byte) 50);
				}
			}
			while (sign < Bounds.table.length) {
				Bounds m = Bounds.table[sign];
				if (m.id != boundsId) {
					sign++;
					continue;
				}
				// A successful claim marks the entry 2; otherwise the flag itself becomes its
				// state.
				if (flag == 1) {
					m.state = 2;
				} else {
					m.state = flag;
				}
				break;
			}
			recountStatus((byte) 1);
			sign = 1;
			break;
		}
		default:
			break;
		}
		if (sign == 1 && notifier != null && notifier.type == 17) {
			notifier.result = 1;
		}
	}

	public static int isOnline() {
		return isConnected() == 0 ? 0 : 1;
	}

	/**
	 * Returns 1 without sending when netType is 0. The 10016 reply is handled by
	 * handleRewardMessages, where the type byte picks the reward caption.
	 */
	public static int requestReward(int type) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				pd.write((byte) type);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10016);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * 10012 refreshes the arena energy, timers, rank list and helper list, 10042 credits skill
	 * points, and 10079 returns a state byte.
	 */
	private static void handleArenaMessages(PacketData pd, int msgId) {
		int sign = 0;
		Notifier notifier = Notifier.currentTop();
		byte code;
		switch (msgId) {
		case 10012: {
			setGateCount(4002, pd.readInt());
			BattleUnit.hero.energy = pd.readInt();
			BattleUnit.hero.energyRegen = pd.readInt();
			BattleUnit.hero.energyMax = pd.readInt();
			bonusValueB = pd.readInt();
			setServerTime(serverTimeBase = pd.readInt());
			bonusValueC = pd.readInt();
			byte rankCount = pd.readByte();
			// The old entries are moved into the cardList cache before the list is cleared, so
			// partial records can reuse them.
			for (int i = 0; i < rankListA.size; i++) {
				if (rankListA.items[i] != null) {
					cacheEntity(rankListA.items[i]);
				}
			}
			rankListA.clear();
			for (int i = 0; i < rankCount; i++) {
				if (pd.readByte() != 0) {
					int tempId = pd.readInt();
					byte full = pd.readByte();
					EntityGroup cached = findCachedEntity(tempId);
					EntityGroup temp;
					// A full record is decoded and replaces any cached copy; a partial record
					// carries only the two scores and updates the cached entity with that id.
					if (full == 1) {
						temp = readEntity(pd);
						if (cached != null) {
							replaceEntity(cached, temp);
						}
					} else {
						int scoreA = pd.readInt();
						int scoreB = pd.readInt();
						cached.scoreA = scoreA;
						cached.scoreB = scoreB;
						temp = cached;
					}
					rankListA.add(temp);
					GeneralUtils.logIfEnabled(4, "\u6392\u884c\u699c\u540d\u5355:" + temp.name);
					if (temp != null && temp.id == BattleUnit.hero.lastHitIndex) {
						bestRank = temp;
					}
				}
			}
			byte helperCount = pd.readByte();
			for (int i = 0; i < helperListA.size; i++) {
				if (helperListA.items[i] != null) {
					cacheEntity(helperListA.items[i]);
				}
			}
			helperListA.clear();
			for (int i = 0; i < helperCount; i++) {
				int tempId = pd.readInt();
				// A helper id of 0 or less has no further fields.
				if (tempId > 0) {
					byte full = pd.readByte();
					EntityGroup cached = findCachedEntity(tempId);
					EntityGroup temp;
					if (full == 1) {
						temp = readEntity(pd);
						if (cached != null) {
							replaceEntity(cached, temp);
						}
					} else {
						int scoreA = pd.readInt();
						int scoreB = pd.readInt();
						cached.scoreA = scoreA;
						cached.scoreB = scoreB;
						temp = cached;
					}
					GeneralUtils.logIfEnabled(4, "\u590d\u4ec7\u8005\u540d\u5355:" + temp.name);
					helperListA.add(temp);
				}
			}
			sign = 1;
			code = 1;
			// Entities left in the cache but no longer listed are released.
			pruneCardCache();
			break;
		}
		case 10042: {
			int points = pd.readInt();
			BattleUnit u = BattleUnit.hero;
			// Nonzero points are announced, credited and reset the hero's energy; a zero falls
			// through to the default code 1.
			if (points != 0) {
				Notifier.createSimple("\u83b7\u5f97\u6280\u80fd\u70b9:" + points, 0, 0, 2, 0, null, "\u786e\u5b9a", null,
						0).autoClose = 1;
				u.addSkillPoints(points);
				u.energy = 0;
				code = 1;
				break;
			}
		}
		default:
			code = 1;
			break;
		case 10079:
			code = pd.readByte();
			sign = 1;
			break;
		}
		if (sign == 1 && notifier != null && notifier.type == 17) {
			notifier.result = code;
		}
	}

	public static int requestSave() {
		int ok1 = 0;
		if (ensureConnected() != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(loginId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10064);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * cardCounter is reset before the request, so the count is zero until the 10009 reply arrives.
	 */
	public static int requestCardList(int startNum) {
		int ok1 = 0;
		cardCounter = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write((short) startNum);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10009);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10046 loads the actor page and lists, 10048 updates a round's entities, and 10050 reloads
	 * the first list. Only 10048 reports its code.
	 */
	private static void handleActorMessages(PacketData pd, int msgId) {
		int sign = 0;
		Notifier notifier = Notifier.currentTop();
		byte code;
		switch (msgId) {
		case 10046: {
			Actor.setPage(pd.readShort());
			Actor.round = pd.readByte();
			int len = pd.readInt();
			int len2 = pd.readInt();
			int total = len + len2;
			Actor.countA = len;
			Actor.countB = len2;
			Actor.clearListA();
			Actor.clearListB();
			for (int i = 0; i < total; i++) {
				if (pd.readInt() != 0) {
					Actor a = new Actor();
					a.id = pd.readInt();
					a.type = pd.readByte();
					a.score = pd.readInt();
					a.level = pd.readInt();
					a.name = pd.readString();
					Actor.actors.add(a);
				}
			}
			byte otherCount = pd.readByte();
			for (int i = 0; i < otherCount; i++) {
				Actor a = new Actor();
				a.id = pd.readInt();
				a.name = pd.readString();
				a.level = pd.readInt();
				Actor.pendingActors.add(a);
			}
			byte markCount = pd.readByte();
			for (int i = 0; i < markCount; i++) {
				Actor.mark(pd.readInt(), 1);
			}
			if (GameConfig.version >= 1059) {
				actorFlag = pd.readByte();
				code = 1;
				break;
			}
			code = 1;
			break;
		}
		case 10048:
			code = pd.readByte();
			// Entities are read only for a code of 1 while Actor.active is 1; the loop variable is
			// the shared sign, which is set to 1 afterwards.
			if (code == 1 && Actor.active == 1) {
				Actor.round++;
				byte count = pd.readByte();
				for (; sign < count; sign++) {
					if (pd.readByte() == 1) {
						EntityGroup t = readEntity(pd);
						Actor.setEntity(t.id, t);
					}
				}
			}
			sign = 1;
			break;
		case 10050: {
			Actor.clearListA();
			int len = pd.readInt();
			int total = pd.readInt() + len;
			for (int i = 0; i < total; i++) {
				if (pd.readInt() != 0) {
					Actor a = new Actor();
					a.id = pd.readInt();
					a.type = pd.readByte();
					a.score = pd.readInt();
					a.level = pd.readInt();
					a.name = pd.readString();
					Actor.actors.add(a);
				}
			}
			byte markCount = pd.readByte();
			for (int i = 0; i < markCount; i++) {
				Actor.mark(pd.readInt(), 1);
			}
			code = 1;
			break;
		}
		default:
			code = 1;
			break;
		}
		if (sign == 1 && notifier != null && notifier.type == 17) {
			notifier.result = code;
		}
	}

	/**
	 * Uploads the exported save as hero id, byte length, bytes and SaveManager.saveSeq; it returns
	 * 0 when there is no hero, no connection, no game or no export.
	 */
	public static int uploadSave() {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (BattleUnit.hero == null) {
				ok1 = 0;
			} else if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				byte[] buffer = SaveManager.exportSave();
				if (buffer == null) {
					ok1 = 0;
				} else {
					BattleUnit u = BattleUnit.hero;
					PacketData pd = new PacketData((byte) 1);
					pd.write(u.lastHitIndex);
					pd.write(buffer.length);
					pd.writeBytes(buffer, buffer.length);
					pd.write(SaveManager.saveSeq);
					byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10063);
					ok1 = gameChannel.send(bytes, 0, bytes.length);
					pd.release();
				}
			}
		}
		return ok1;
	}

	/**
	 * nextActionTime is pushed 10 seconds ahead even when the request cannot be sent.
	 */
	public static int requestRankList(int type) {
		int ok1 = 0;
		nextActionTime = serverTime() + 10;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(BattleUnit.hero.lastHitIndex);
			pd.write((short) type);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10013);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	private static void handleMapMessages(PacketData pd, int msgId) {
		int i = 0;
		Notifier.currentTop();
		switch (msgId) {
		case 10073: {
			mailListD.clear();
			int size = pd.readInt();
			for (; i < size; i++) {
				mailListD.add(pd.readString());
			}
			break;
		}
		case 10129: {
			int mapId = pd.readInt();
			int ptx = pd.readInt();
			int pty = pd.readInt();
			// A target on another map becomes a switch request; on the current map the hero is
			// moved directly to the tile's pixel position.
			if (GameMap.current.map.mapId != mapId) {
				GameMain.setSwitchRequest(mapId, ptx, pty, 0);
				break;
			}
			BattleUnit.hero.setPosition((short) (GameMap.tileSize * ptx), (short) (GameMap.tileSize * pty));
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sends the ids and ranks already held so the 10012 reply can send scores only for unchanged
	 * entries; the counts are written as bytes.
	 */
	public static int requestArenaList() {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			BattleUnit u = BattleUnit.hero;
			PacketData pd = new PacketData((byte) 1);
			pd.write(u.lastHitIndex);
			pd.write((byte) rankListA.size);
			pd.write((byte) helperListA.size);
			for (int i = 0; i < rankListA.size; i++) {
				EntityGroup a = (EntityGroup) rankListA.items[i];
				pd.write(a.id);
				pd.write(a.rank);
			}
			for (int i = 0; i < helperListA.size; i++) {
				EntityGroup a = (EntityGroup) helperListA.items[i];
				pd.write(a.id);
				pd.write(a.rank);
			}
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10012);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
			return ok1;
		}
		return ok1;
	}

	public static int requestHelperList(int type) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(type);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10019);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * 10062 answers a script wait, 10110 asks for a map or global value, 10111 sets one, 10113
	 * asks for a task state, and 10114 writes a task state.
	 */
	private static void handleRefMessages(PacketData pd, int msgId) {
		int sign = 0;
		Notifier n = Notifier.currentTop();
		switch (msgId) {
		case 10062: {
			int id = pd.readInt();
			activeRank = null;
			switch (id) {
			case 1:
				(activeRank = new int[2])[0] = id;
				activeRank[1] = pd.readByte();
				break;
			default:
				break;
			}
			setScriptWaiting((byte) 0);
			sign = 1;
			break;
		}
		case 10110: {
			int id = pd.readInt();
			if (id == 1) {
				int mapId = pd.readInt();
				int ref = pd.readInt();
				sendRefValue(id, mapId, ref);
				System.out.println("\u670d\u52a1\u5668\u83b7\u53d6 \u5730\u56feREF\uff1a" + mapId + "," + ref);
				break;
			}
			if (id == 2) {
				int ref = pd.readInt();
				sendRefValue(id, ref, 0);
				System.out.println("\u670d\u52a1\u5668\u83b7\u53d6 \u5168\u5c40REF\uff1a" + ref);
			}
			break;
		}
		case 10111: {
			int id = pd.readInt();
			if (id == 1) {
				int mapId = pd.readInt();
				int ref = pd.readInt();
				int value = pd.readInt();
				ScriptEngine.setMapRef(mapId, ref, value, GeneralUtils.obtainStringBuffer().append("NET=="));
				System.out.println("\u670d\u52a1\u5668\u8bbe\u5b9a \u5730\u56feREF\uff1a" + mapId + "," + ref + ":"
						+ value);
				break;
			}
			if (id == 2) {
				int ref = pd.readInt();
				int value = pd.readInt();
				ScriptEngine.setGlobalRef(ref, value, GeneralUtils.obtainStringBuffer().append("NET=="));
				System.out.println("\u670d\u52a1\u5668\u8bbe\u5b9a \u5168\u5c40REF\uff1a" + ref + ":" + value);
			}
			break;
		}
		case 10113: {
			// The task's state and byte counters are sent back under the same message id.
			int id = pd.readInt();
			if (ensureConnected() != 0 && gameReady != 0) {
				PacketData reply = new PacketData((byte) 1);
				QuestTask task = BattleUnit.hero.getTask(id);
				reply.write(id);
				reply.write(task.state);
				reply.write(task.counters.length);
				for (int i = 0; i < task.counters.length; i++) {
					reply.write((int) task.counters[i]);
				}
				byte[] bytes = reply.pack((int) SocketManager.nextSeq(), 10113);
				gameChannel.send(bytes, 0, bytes.length);
				reply.release();
			}
			break;
		}
		case 10114: {
			int id = pd.readInt();
			int state = pd.readInt();
			int len = pd.readInt();
			int[] scoreList = new int[len];
			for (int i = 0; i < len; i++) {
				scoreList[i] = pd.readInt();
			}
			QuestTask task = BattleUnit.hero.getTask(id);
			task.state = (byte) state;
			for (int i = 0; i < scoreList.length; i++) {
				// Each counter is narrowed to a byte, so 300 is stored as 44.
				task.counters[i] = (byte) scoreList[i];
			}
			break;
		}
		default:
			break;
		}
		if (sign == 1 && n != null && n.type == 17) {
			n.result = 1;
		}
	}

	public static int sendEventReport(int type) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(type);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10122);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * Removes the units of the listed players but keeps the hero and the EntityGroups;
	 * clearOtherPlayers then releases them.
	 */
	public static void removeOtherPlayers() {
		for (int i = 0; i < mailListA.size; i++) {
			EntityGroup e = (EntityGroup) mailListA.items[i];
			if (e != null) {
				BattleUnit a = BattleUnit.findById(e.id);
				if (a != null && a.lastHitIndex != BattleUnit.hero.lastHitIndex) {
					BattleUnit.remove(a);
				}
			}
		}
	}

	public static int sendReviveCheck(int type) {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write((short) type);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10099);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	public static void clearOtherPlayers() {
		for (int i = 0; i < mailListA.size; i++) {
			EntityGroup e = (EntityGroup) mailListA.items[i];
			if (e != null) {
				e.release();
			}
		}
		mailListA.clear();
	}

	public static int requestRankTable() {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write(BattleUnit.hero.lastHitIndex);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10043);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * Pairs a server timestamp with the local second it arrived at, which serverTime uses as its
	 * reference point.
	 */
	private static void setServerTime(int time) {
		serverTimeBase = time;
		serverTimeOffset = GameConfig.currentSeconds();
	}

	public static int enterWar() {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((byte) 1);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10127);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	static int requestPlayer(int targetId) {
		int ok1 = 0;
		if (ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write(targetId);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10057);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Outside stage 5 every call sends. Inside it, GameConfig.lastTime is subtracted per call and
	 * a send happens once the timer is not positive, then it resets to 3000; for example, with
	 * lastTime 50 every sixtieth call sends.
	 */
	public static int pollWar() {
		int ok1 = 1;
		// inside the war scene the poll is throttled by warPollTimer
		if (GameMain.stage != 5 || (warPollTimer = (int) (warPollTimer - GameConfig.lastTime)) <= 0) {
			warPollTimer = 3000;
			if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				// Kills and deaths are reported only while warStateA is 1 or 2; otherwise zeros
				// are sent.
				if (warStateA != 1 && warStateA != 2) {
					pd.write(0);
					pd.write(0);
				} else {
					pd.write(warKills);
					pd.write(warDeaths);
				}
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10125);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	/**
	 * Returns the first cached entity with that id, or null.
	 */
	private static EntityGroup findCachedEntity(int id) {
		EntityGroup a;
		for (int i = 0; i < cardList.size; i++) {
			a = (EntityGroup) cardList.items[i];
			if (a.id == id) {
				return a;
			}
		}
		a = null;
		return a;
	}

	public static int requestPromotions() {
		int ok1 = 0;
		if (isConnected() != 0 && ensureConnected() != 0 && gameReady != 0) {
			PacketData pd = new PacketData((byte) 1);
			pd.write((byte) 0);
			byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10083);
			ok1 = gameChannel.send(bytes, 0, bytes.length);
			pd.release();
		}
		return ok1;
	}

	/**
	 * Needs a hero and an open connection but not gameReady; it returns 1 when netType is 0.
	 */
	public static int sendDailyCheck() {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (BattleUnit.hero == null) {
				ok1 = 0;
			} else if (isConnected() == 0) {
				ok1 = 0;
			} else if (ensureConnected() == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write((byte) 1);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10086);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}

	public static int requestEventFlags() {
		int ok1 = 1;
		if (DorrevikSdk.netType != 0) {
			if (ensureConnected() == 0) {
				ok1 = 0;
			} else if (gameReady == 0) {
				ok1 = 0;
			} else {
				PacketData pd = new PacketData((byte) 1);
				pd.write((byte) 1);
				byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10123);
				ok1 = gameChannel.send(bytes, 0, bytes.length);
				pd.release();
			}
		}
		return ok1;
	}
}
