/*
 * Runs several menu screens: a war status and camp-choice screen (88), a scrolling gift list (87),
 * CDKEY entry (83), a warehouse notice, and a resource update screen that checks files with the
 * server. The open methods set p.screenId, rebuild the screen's buffers and register touch areas.
 * The draw methods render from sprite block positions and from static war and list fields in
 * AggroManager. The handle and update methods run once per frame and read button presses from the
 * screen's TouchPanel, mostly only while p.phase is 0. State is kept in the DangleScreen fields
 * phase, pendingDialog, counters, cellValues and cursorPositions, and in the static fields below.
 */
package battle;

import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.BattleUnit;
import android.sowrdlengend.main.dangle.DangleScreen;
import android.sowrdlengend.main.dangle.Midlet;
import android.sowrdlengend.main.dangle.Notifier;
import android.sowrdlengend.main.dangle.StringSetterEf;
import android.sowrdlengend.main.dangle.TextInputDialog;
import android.sowrdlengend.main.dangle.TextLayout;
import android.sowrdlengend.main.dangle.WarehouseData;

import app.table.GameConfig;
import app.table.Sprite;

import engine.ByteStream;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.MathUtils;
import engine.Painter;
import engine.Rect2;
import engine.TouchPanel;

public final class BattleView {
	/**
	 * Indexed by AggroManager.warStateA (chosen camp) and warModeB (winner). 0 means no camp, 1 is
	 * the attacker and 2 the defender, the same values updateBattleTimer passes to sendWarJoin.
	 */
	public static final String[] FACTION_NAMES = {"未选择", "进攻方", "防守方"};
	/**
	 * Set by syncUpdateFiles for the file being checked. It must stay unchanged between the check
	 * and the transfer, because sendFileName sends it and drawUpdateProgress shows it.
	 */
	public static String currentFileName = "";
	/**
	 * Set to 1 when a spr.spr transfer completes. Read and cleared when the next answer for file
	 * index 3 arrives.
	 */
	public static byte restartPending = 0;
	/**
	 * Milliseconds. While it is positive, syncUpdateFiles only subtracts the frame time. Because
	 * it is static, the pause carries across screens.
	 */
	public static int retryCountdown = 0;
	/**
	 * Example: with 33 ms frames, a 5000 ms pause lasts 152 calls. The same request is then tried
	 * again, because the counters were left unchanged.
	 */
	public static int RETRY_DELAY_MS = 5000;
	/**
	 * Starts as the prompt text. drawCdkeyPrompt draws it, the input dialog gets it as its initial
	 * text, and button 1 sends it as it stands, so sending before any edit sends the prompt.
	 */
	public static String cdkeyInput = "请输入CDKEY";


	/**
	 * Rebuilds the current screen's buffers and lays out three rows of touch areas at sprite
	 * blocks 2, 3 and 4. Each layoutRow result is added to y, which is the next row's start
	 * argument, so each row starts where the previous one ended. The first row starts at 1 and
	 * gets one extra.
	 */
	public static void startSiegeSetup(DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[p.screenId];
		short off = 0;
		int[] xy = GeneralUtils.obtainIntArray(2);
		Sprite spr = p.sprite;
		DangleScreen.resetBuffers(p, p.screenId, 0, 0, (byte)1, (byte)1);
		TouchPanel touch = TouchPanel.findPanel(p.screenId);
		
	    xy = Sprite.getBlockXYInto(spr, sprIdx, off, 2, xy);
		int y = DangleScreen.layoutRow(touch, sprIdx, 1, 1, xy[0], xy[1], 0, 1) + 1;
	    xy = Sprite.getBlockXYInto(spr, sprIdx, off, 3, xy);
		y = y + DangleScreen.layoutRow(touch, sprIdx, 1, y, xy[0], xy[1], 0, 1);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, off, 4, xy);
		y = y + DangleScreen.layoutRow(touch, sprIdx, 1, y, xy[0], xy[1], 0, 1);
		touch.enableAll();
	}

	
	/**
	 * Draws the background panel from frame rect 0–1 of the screen's sprite, then sprite block
	 * layer 0 on top of it.
	 */
	public static void drawStatusPanel(CanvasHolder cv, DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[p.screenId];
		int[] xy = GeneralUtils.obtainIntArray(2);
		Rect2 rc = GeneralUtils.obtainLineSegment();
		StringBuffer sb = GeneralUtils.obtainStringBuffer();
		Sprite spr = p.sprite;
		rc = Sprite.fillDrawRect(spr, sprIdx, 0, 0, 1, rc);
		DangleScreen.drawPanel(cv, 0, rc.left, rc.top, rc.width, rc.height, 0, null, null, 3);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 2, xy);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 3, xy);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 4, xy);
		Sprite.drawBlock(spr, cv, sprIdx, (byte)0, -1, 0, 0);	
	}


	/**
	 * Draws one camp card at offset (offX, offY): a coloured title, a goal text and a "加入" box.
	 * Camp 1 draws the attacker card and any other value the defender card. The offsets arrive by
	 * value, so they survive xy being overwritten here, but the caller's xy array holds new
	 * contents afterwards.
	 */
	private static void drawFactionChoice(CanvasHolder cv, DangleScreen p, int offX, int offY, byte camp, int[] xy, Rect2 rc) {
		// Always uses the sprite of screen 88, the screen openBattleScreen sets up, whatever
		// p.screenId is.
		short sprIdx = DangleScreen.spriteTable[88];
		Sprite spr = p.sprite;
		rc = Sprite.fillDrawRect(spr, sprIdx, 2, 0, 1, rc);
		DangleScreen.drawPanel(cv, 0, offX + rc.left, offY + rc.top, rc.width, rc.height, 0, null, null, 3);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, 2, 2, xy);
	    if (camp == 1) {
	    	Painter.drawTextOutlined(cv, "进攻方", xy[0] + offX, xy[1] + offY, 48, DangleScreen.attackerColors, DangleScreen.tempShorts);
			rc = Sprite.fillDrawRect(spr, sprIdx, 2, 5, 6, rc);	    	
		    TextLayout layout = new TextLayout();
		    layout.layout("{f2}{c}{@001}攻击方目标{n}摧毁防守方的结界石{f0}", offX + rc.left, offY + rc.top, rc.width, rc.height);
		    layout.draw(cv, 0, rc, offX + rc.left, offY + rc.top);
		    layout.clear();
	    } else {
	    	Painter.drawTextOutlined(cv, "防守方", xy[0] + offX, xy[1] + offY, 48, DangleScreen.defenderColors, DangleScreen.tempShorts);	    	
			rc = Sprite.fillDrawRect(spr, sprIdx, 2, 5, 6, rc);	    	
		    TextLayout layout = new TextLayout();
		    layout.layout("{f2}{c}{@001}防守方目标{n}击杀一定数量攻击者{f0}", offX + rc.left, offY + rc.top, rc.width, rc.height);
		    layout.draw(cv, 0, rc, offX + rc.left, offY + rc.top);
		    layout.clear();
	    }
	    rc = Sprite.fillDrawRect(spr, sprIdx, 2, 3, 4, rc);
		Painter.setColorFromArray(cv, DangleScreen.normalFrame);
		DangleScreen.drawTextBox(cv, 3, rc.left + offX, rc.top + offY, rc.width, 0, "加入", 40);		
	    
	}
	
	/**
	 * Draws the one-line status for AggroManager.warModeA at (offX, offY), with the width of frame
	 * rect 1. Mode 0 says it is not war time. Mode 1 shows the minutes to the start, taken from
	 * warScoreC. Mode 2 shows join or "missed" depending on the camp. Mode 3 and any other value
	 * draw nothing.
	 */
	private static void drawBattlePhase(CanvasHolder cv, DangleScreen p, int offX, int offY, Rect2 rc) {
		short sprIdx = DangleScreen.spriteTable[88];
		rc = Sprite.fillDrawRect(p.sprite, sprIdx, 1, 0, 1, rc);
		Painter.setColorFromArray(cv, DangleScreen.normalFrame);		
		switch(AggroManager.warModeA) {
		case 0:
			DangleScreen.drawTextBox(cv, 0, offX, offY, rc.width, 0, "未到战争时期", 40);
			break;
		case 1:
			DangleScreen.drawTextBox(cv, 0, offX, offY, rc.width, 0, "距离战争开始剩余(分钟):" + AggroManager.warScoreC, 40);
			break;				
		case 2:
			if (AggroManager.warModeA == 2) {
				// A warStateA other than 1 or 2 means no camp was chosen. updateBattleTimer sends
				// a join only while the mode is 1.
				if (AggroManager.warStateA != 1 && AggroManager.warStateA != 2) {
					DangleScreen.drawTextBox(cv, 0, offX, offY, rc.width, 0, "你错过了战争预备期的阵营选择，不能参战", 40);
				} else {
					DangleScreen.drawTextBox(cv, 0, offX, offY, rc.width, 0, "加入", 40);	
				}
			}
			break;	
		}
	}

	/**
	 * Draws a row background (block layer 1 of sprite 87) at the offset, then the text at that
	 * block's anchor point 0. Font 0 is switched in and the default font restored afterwards, so
	 * text drawn later in the frame keeps the default font.
	 */
	private static void drawTextRow(CanvasHolder cv, DangleScreen p, int offX, int offY, String text, short[] colors, int[] xy) {
		short sprIdx = DangleScreen.spriteTable[87];
		Sprite spr = p.sprite;
	   	Sprite.drawBlock(spr, cv, sprIdx, (byte)1, -1, offX, offY);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, (byte)1, (byte)0, xy);
	    Painter.initFont(0);
		Painter.setColorFromArray(cv, colors);
		Painter.drawText(cv, text, xy[0] + offX, xy[1] + offY, 40);
		Painter.initDefaultFont(cv);	    
	}

	/**
	 * Frame handler in which only button 0 of touch group 4 acts, closing the screen. getTouchId
	 * returns -1 when there is no press.
	 */
	public static void handleSimpleMenu(DangleScreen p) {
		Notifier dlg = p.pendingDialog;
		int phase = p.phase;
		TouchPanel tp = TouchPanel.findPanel(p.screenId);
		short[] sprTbl = DangleScreen.spriteTable;
   		int idx1 = p.screenId;

		if (p.phase == 0) {

			int cmd = tp.getTouchId(4);
			if (cmd != -1) {
				// The panel is reset only when a press was read.
				tp.reset();
			}
			switch(cmd) {
			case 0:
				DangleScreen.resetUi(p);
				break;
		
			}	
		}
	}



	/**
	 * Builds the notice from the number of parcels in WarehouseData.pendingList. The second line
	 * asks the player to clear space and press claim, and handleItemMenu's button 5 calls
	 * WarehouseData.flushPending.
	 */
	public static void drawWarehouseStatus(CanvasHolder cv, DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[p.screenId];
		int[] xy = GeneralUtils.obtainIntArray(2);
		Rect2 rc = GeneralUtils.obtainLineSegment();
		StringBuffer sb = GeneralUtils.obtainStringBuffer();
		Sprite spr = p.sprite;
		rc = Sprite.fillDrawRect(spr, sprIdx, 0, 0, 1, rc);
		DangleScreen.drawPanel(cv, 0, rc.left, rc.top, rc.width, rc.height, 0, null, null, 3);
		sb.append("仓库内有  ");
		sb.append(WarehouseData.pendingList.size);
		sb.append("  个包裹由于背包空间不足未能领取");
		Painter.setColorFromArray(cv, DangleScreen.whiteColor);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, (byte)0, 2, xy);
		Painter.drawText(cv, sb.toString(), xy[0], xy[1], 40);
		// The same StringBuffer is reused for the second line, so it is emptied between the two
		// lines.
		sb.setLength(0);
		sb.append("请清理空间后点击领取按钮");
	    xy = Sprite.getBlockXYInto(spr, sprIdx, (byte)0, 3, xy);
		Painter.drawText(cv, sb.toString(), xy[0], xy[1], 40);
		sb.setLength(0);
		Sprite.drawBlock(spr, cv, sprIdx, (byte)0, -1, 0, 0);	
		
	}


	/**
	 * Rebuilds the current screen's buffers and enables its touch panel without registering new
	 * touch areas.
	 */
	public static void closeSetupScreen(DangleScreen p) {
		short[] sprTbl = DangleScreen.spriteTable;
		int idx1 = p.screenId;
		Sprite spr = p.sprite;
		DangleScreen.resetBuffers(p, p.screenId, 0, 0, (byte)1, (byte)1);
		TouchPanel.findPanel(p.screenId).enableAll();		
		
	}


	/**
	 * Chooses the text from counters[1], the stage that syncUpdateFiles keeps: 0 is checking and 1
	 * is a transfer with a percentage. Any other stage draws an empty string.
	 */
	public static void drawUpdateProgress(CanvasHolder cv, DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[p.screenId];
		int[] xy = GeneralUtils.obtainIntArray(2);
		Rect2 rc = GeneralUtils.obtainLineSegment();
		StringBuffer sb = GeneralUtils.obtainStringBuffer();
		Sprite spr = p.sprite;
		int[] cnt = p.counters;
		int phase = p.counters[1];
		DangleScreen.drawHeader(cv);		
		switch (phase){
		case 0:		
			sb.append("检查文件中...请稍等");			
			break;
		case 1:
			// Until the transfer buffer exists, nothing is appended and an empty line is drawn.
			if (AggroManager.fileBuffer !=null) {
				int total = AggroManager.fileBuffer.length;
				// Multiplies before dividing, so the integer percentage floors rather than
				// dropping to 0. Example: fileOffset 1500 of a 4000-byte buffer gives 150000 /
				// 4000 = 37%.
				int done =  AggroManager.fileOffset * 100 / total;
				sb.append("更新文件："+ currentFileName );				
				sb.append("  完成度:" + done + "%");
			}
			break;
		}


		xy = Sprite.getBlockXYInto(spr, sprIdx, (byte)0, 4, xy);
		Painter.drawTextOutlined(cv, sb.toString(), xy[0], xy[1], 40, DangleScreen.fontSet, DangleScreen.tempShorts);
		sb.setLength(0);
		Sprite.drawBlock(spr, cv, sprIdx, (byte)0, -1, 0, 0);		
		
	}





	/**
	 * Touch group 4 buttons: 0 closes the screen; 1 and 3 open screen 43, gated by flag bytes 53
	 * and 57; 2 shows the not-open notice; 5 calls WarehouseData.flushPending with the hero. Other
	 * ids are ignored.
	 */
	public static void handleItemMenu(DangleScreen p) {
		Notifier dlg = p.pendingDialog;
		int phase = p.phase;
		TouchPanel tp = TouchPanel.findPanel(p.screenId);
		short[] sprTbl = DangleScreen.spriteTable;
   		int idx1 = p.screenId;

		int target = 0;
		if (p.phase == 0) {

			int cmd = tp.getTouchId(4);
			if (cmd != -1) {
				tp.reset();
			}
			switch(cmd) {
			case 0:
				DangleScreen.resetUi(p);
				break;
			case 1:
				// Screen 43 opens only when flag byte 53 is 1, and it receives 53. Otherwise
				// the not-yet-open notice is shown.
				target = DangleScreen.fetchFlagByte(53);
				if (target == 1) {
					DangleScreen.create(43, null, 53);
					DangleScreen.resetUi(p);
				} else {
					Notifier.createNotOpen(0);
				}
				break;
			case 3:
				// Same gate as button 1, with flag byte 57 both checked and passed to screen 43.
				target = DangleScreen.fetchFlagByte(57);			
				if (target == 1) {
					DangleScreen.create(43, null, 57);
					DangleScreen.resetUi(p);
				} else {
					Notifier.createNotOpen(0);
				}
				break;
			case 2:
				Notifier.createNotOpen(0);
				break;
			case 5:
				WarehouseData.flushPending(BattleUnit.hero);
				break;
			}		
		}	
		
	}






	/**
	 * Draws the current cdkeyInput in white at block 3 of sprite 83, inside panel rect 0–1, then
	 * block layer 0.
	 */
	public static void drawCdkeyPrompt(CanvasHolder cv, DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[83];
		int[] xy = GeneralUtils.obtainIntArray(2);
		Rect2 rc = GeneralUtils.obtainLineSegment();
		Sprite spr = p.sprite;
		rc = Sprite.fillDrawRect(spr, sprIdx, 0, 0, 1, rc);
		DangleScreen.drawPanel(cv, 0, rc.left, rc.top, rc.width, rc.height, 0, null, null, 3);
		xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 3, xy);
		Painter.setColorFromArray(cv, DangleScreen.whiteColor);
		Painter.drawText(cv, cdkeyInput, xy[0], xy[1], 48);
		Sprite.drawBlock(spr, cv, sprIdx, (byte)0, -1, 0, 0);	
	}


	/**
	 * Zeroes counters 0–2. syncUpdateFiles reads these as the file index, stage and transfer step,
	 * so that routine starts again at table.bin in the check stage.
	 */
	public static void resetBattleState(DangleScreen p) {
		short[] sprTbl = DangleScreen.spriteTable;
		int idx1 = p.screenId;
		Sprite spr = p.sprite;
		DangleScreen.resetBuffers(p, p.screenId, 0, 0, (byte)1, (byte)1);
		TouchPanel touch = TouchPanel.findPanel(p.screenId);	
		p.counters[0] = 0;
		p.counters[1] = 0;
		p.counters[2] = 0;		
		touch.enableAll();
		
	}

	/**
	 * Draws a scrolled list on sprite 87: a header row, then each rechargeList string, rowH apart
	 * and clipped to rect 2–3, then the scroll bar and block layer 0. txtY is cellValues[0][3] +
	 * cellValues[0][1]. Example: rowH 30, cursor row 2 ([3] = -60) and [1] = 0 give txtY = -60, so
	 * the list is drawn 60 px higher.
	 */
	public static void drawGiftClaim(CanvasHolder cv, DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[87];
		Rect2 listArea = GeneralUtils.obtainLineSegment();
		int txtY = 0;
		int[] xy = GeneralUtils.obtainIntArray(2);
		Sprite spr = p.sprite;
		txtY = p.cellValues[0][3] + p.cellValues[0][1];
		listArea = Sprite.fillDrawRect(spr, sprIdx, (byte)0, (byte)0, (byte)1, listArea);
		DangleScreen.drawPanel(cv, 0, listArea.left, listArea.top, listArea.width, listArea.height, 0, null, null, 3);
		listArea = Sprite.fillDrawRect(spr, sprIdx, (byte)0, (byte)4, (byte)5, listArea);
		int posA = listArea.left;
		int posB = listArea.top;
		int rowH = listArea.height;
		listArea = Sprite.fillDrawRect(spr, sprIdx, (byte)0, (byte)2, (byte)3, listArea);
		// The clip keeps scrolled rows inside rect 2–3. restoreClipAlt undoes it before the bar is
		// drawn.
		Painter.clipToRect(cv, listArea.left, listArea.top, listArea.width, listArea.height);
		drawTextRow(cv, p, posA, posB + txtY, "CDKEY礼包领取", DangleScreen.fontSet, xy);
		posB += rowH;
		// Entries are cast to String, so the list must hold only strings. Entry i is drawn at posB
		// + (i + 1) * rowH + txtY.
		for (int idx = 0; idx < AggroManager.rechargeList.size; ++idx) {
			drawTextRow(cv, p, posA, posB + txtY, (String)AggroManager.rechargeList.items[idx], DangleScreen.fontSet, xy);
			posB += rowH;
		}
		Painter.restoreClipAlt(cv);
		DangleScreen.drawBarSegments(cv, p, 0, 0, 0, (byte)1, sprIdx, (byte)0, (byte)6, (byte)7, xy);
		Sprite.drawBlock(spr, cv, sprIdx, (byte)0, -1, 0, 0);
	}
	



	// Checks each resource file against the server and downloads it when the server asks for an update.
	public static void syncUpdateFiles(DangleScreen p) {
		// Runs once per frame as a state machine. counters[0] is the file index (0 table.bin, 1
		// sptpg.bin, 2 map.bin, 3 spr.spr, any other value finished). counters[1] is the stage (0
		// check, 1 transfer) and counters[2] the transfer step. p.phase 1 means a wait dialog is
		// pending. The locals are snapshots: counters are written straight into p, and phase and
		// dialog are written back at the end.
		Notifier dlg = p.pendingDialog;
		int phase = p.phase;
		TouchPanel touch = TouchPanel.findPanel(p.screenId);
		short[] sprTbl = DangleScreen.spriteTable;
   		int idx1 = p.screenId;
		int idx2 = p.counters[0];
		int phase1 = p.counters[1];
		int phase2 = p.counters[2];
		// During the countdown neither p.phase nor the dialog is looked at, so a finished dialog
		// waits until the pause ends.
		if (retryCountdown > 0) {
			retryCountdown -= GameConfig.lastTime;
		} else {
			if (p.phase == 0) {
				byte[] dat;
				if (phase1 == 0){
					switch(idx2){
					case 0:
						currentFileName = "table.bin";
						// A file missing from the cache is reported with the hash "0". Otherwise
						// the hash covers only the first bs.length bytes of bs.data.
						ByteStream bs = ByteStream.openCacheFile(AggroManager.fileBasePath + currentFileName);
						if (bs != null) {
							dat = bs.data;
							String str = MathUtils.md5Hex(dat, 0, bs.length);
							bs.save();
							// A return of 1 means the check was sent: a wait dialog opens, and
							// phase 1 sends later frames to the dialog branch. On failure the
							// index and stage stay the same, so the same file is retried after
							// RETRY_DELAY_MS.
							if (AggroManager.sendFileCheck(currentFileName, str) == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据0-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据0-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						} else {
							if (AggroManager.sendFileCheck(currentFileName, "0") == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据0-文件不存在-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据0-文件不存在-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						}
						break;
					case 1:
						currentFileName = "sptpg.bin";
						ByteStream bss = ByteStream.openCacheFile(AggroManager.fileBasePath + currentFileName);
						if (bss != null) {
							dat = bss.data;
							String strr = MathUtils.md5Hex(dat, 0, bss.length);
							bss.save();
							if (AggroManager.sendFileCheck(currentFileName, strr) == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据1-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据1-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						} else {
							if (AggroManager.sendFileCheck(currentFileName, "0") == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据1-文件不存在-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据1-文件不存在-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						}					
						break;
					case 2:
						currentFileName = "map.bin";
						ByteStream bsss = ByteStream.openCacheFile(AggroManager.fileBasePath + currentFileName);
						if (bsss != null) {
							dat = bsss.data;
							String strrr = MathUtils.md5Hex(dat, 0, bsss.length);
							bsss.save();
							if (AggroManager.sendFileCheck(currentFileName, strrr) == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据2-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据2-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						} else {
							if (AggroManager.sendFileCheck(currentFileName, "0") == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据2-文件不存在-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据2-文件不存在-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						}					
						break;					
					case 3:
						// Set on every attempt at index 3, before that file's check is sent.
						AggroManager.updateFlag = 1;
						currentFileName = "spr.spr";
						ByteStream bssss = ByteStream.openCacheFile(AggroManager.fileBasePath + currentFileName);
						if (bssss != null) {
							dat = bssss.data;
							String strrrr = MathUtils.md5Hex(dat, 0, bssss.length);
							bssss.save();
							if (AggroManager.sendFileCheck(currentFileName, strrrr) == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据3-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据3-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						} else {
							if (AggroManager.sendFileCheck(currentFileName, "0") == 1) {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据3-文件不存在-等待回应");
								dlg = Notifier.createWaiting("请等待", 0, 0);
								phase = 1;
							} else {
								GeneralUtils.logIfEnabled(4, "文件更新系统-检查数据3-文件不存在-服务器连接不上");					
								retryCountdown = RETRY_DELAY_MS;
							}
						}					
						break;						
					default:
						// Reached once the index passes 3: opens screen 35, closes this screen and
						// closes the update channel.
						DangleScreen.create(35, null, 0);
						DangleScreen.resetUi(p);
						AggroManager.updateChannel.close();
						break;	
					}
				} else if (phase1 == 1){
					switch(phase2) {
					case 0:
						// Step 0 asks for currentFileName. On success it clears fileDone and moves
						// to step 1, which polls for completion each frame without a dialog, so
						// p.phase stays 0.
						if (AggroManager.sendFileName(currentFileName) == 1) {
							GeneralUtils.logIfEnabled(4, "文件更新系统-发送准备接收成功");
							AggroManager.fileDone = 0;
							p.counters[2] = 1;
						} else {
							GeneralUtils.logIfEnabled(4, "文件更新系统-发送准备接收失败");							
							retryCountdown = RETRY_DELAY_MS;
						}
						break;
					case 1:
						// fileBuffer is dereferenced here, so it must already be set by the time
						// counters[2] reaches 1. The transfer counts as finished only when
						// fileOffset equals the full buffer length exactly and the file is
						// written (10118 sets fileDone): the check that follows hashes the new file.
						if (AggroManager.fileDone == 1 && AggroManager.fileOffset == AggroManager.fileBuffer.length) {
							if (idx2 == 3) {
								// Records that spr.spr was just received, so the following answer
								// for index 3 can show the restart notice below.
								restartPending = 1;
							}
							GeneralUtils.logIfEnabled(4, "文件更新系统-接受完毕，再一次检查");							
							// The file index is not advanced here, so the same file is hashed and
							// checked again. Only an answer with result 1 moves on to the next
							// file.
							phase1 = 0;
							p.counters[1] = phase1;
							p.counters[2] = 0;
						}
						break;
					}
				
				}		
			} else {
				// A state of 2 is handled as a finished dialog. In any other state the dialog and
				// phase 1 are kept for a later frame. After handling, the dialog is released and
				// the phase returns to 0.
				if (dlg.state == 2) {
					switch (dlg.layer) {
					case 0:
						// Result 1 on a layer-0 wait advances to the next file. Any other result starts
						// the transfer for the same file at step 0.
						if (dlg.result == 1) {
							if (idx2 == 3) {
								// restartPending is cleared whether or not it was set, so the
								// restart notice appears at most once per spr.spr download.
								if (restartPending == 1) {
									Notifier.createResourceUpdated(0, 10);
								}
								restartPending = 0;
							}
							GeneralUtils.logIfEnabled(4, "文件更新系统-检查下一个文件");
							// Moves to the next file while the stage stays 0. Example: table.bin
							// answered with 1 sets the index to 1, so the next frame checks
							// sptpg.bin.
							p.counters[0]++;
						} else {
							GeneralUtils.logIfEnabled(4, "文件更新系统-进入更新阶段");
							phase2 = 0;
							p.counters[2] = 0;
							p.counters[1] = 1;
						}
						break;
					case 1:
						// Result 1 on a layer-1 wait returns to the check stage for the same file.
						// Other results change no counters, though the dialog is still released.
						switch(dlg.result) {
						case 1:
							GeneralUtils.logIfEnabled(4, "文件更新系统-传输完毕进入检查");
							phase1 = 0;
							p.counters[1] = phase1;
							p.counters[2] = 0;
							break;
						}
						break;				
				
					}
					dlg.release();
					dlg = null;
					phase = 0;
				}			
			}
			
			// Dialog and phase are stored back into p only here, never during a retry pause.
			p.pendingDialog = dlg;
			p.phase = phase;			
		}
					
	}





	/**
	 * Draws screen 88 for AggroManager.warModeA: the title at block 5, the body in rect 6–7, and
	 * for modes 0–2 the status line from drawBattlePhase at block 2. Mode 3 shows the winner and
	 * no status line.
	 */
	public static void drawBattleState(CanvasHolder cv, DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[88];
		Rect2 rc = GeneralUtils.obtainLineSegment();
		int[] xy = GeneralUtils.obtainIntArray(2);
		Sprite spr = p.sprite;
		rc = Sprite.fillDrawRect(spr, sprIdx, 0, 0, 1, rc);
		DangleScreen.drawPanel(cv, 0, rc.left, rc.top, rc.width, rc.height, 0, null, null, 3);
	    xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 5, xy);				
		switch(AggroManager.warModeA) {
		case 0:
			Painter.drawTextOutlined(cv, "战争未开始", xy[0], xy[1], 40, DangleScreen.normalFrame, DangleScreen.tempShorts);
			rc = Sprite.fillDrawRect(spr, sprIdx, 0, 6, 7, rc);	    	
			TextLayout layout = new TextLayout();
			layout.layout(AggroManager.warHint, rc.left, rc.top, rc.width, rc.height);
			layout.draw(cv, 0, rc, rc.left, rc.top);
			layout.clear();
			xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 2, xy);				
			drawBattlePhase(cv, p, xy[0], xy[1], rc);
			break;
		case 1:
			Painter.drawTextOutlined(cv, "选择阵营", xy[0], xy[1], 40, DangleScreen.normalFrame, DangleScreen.tempShorts);			
			// With a camp chosen, its name is shown. Otherwise two choice cards are drawn at
			// blocks 3 and 4, for camps 1 and 2. xy supplies both the offsets and the scratch
			// space, so it is read again before each card.
			if (AggroManager.warStateA == 1 || AggroManager.warStateA == 2) {
				rc = Sprite.fillDrawRect(spr, sprIdx, 0, 6, 7, rc);	    	
				TextLayout layout1 = new TextLayout();
				layout1.layout("{c}{@001}你选择的阵营是{@005} " + FACTION_NAMES[AggroManager.warStateA] +" {n}{c}{@001}请等待战争开始后，点击下方按钮进入战场", rc.left, rc.top, rc.width, rc.height);
				layout1.draw(cv, 0, rc, rc.left, rc.top);
				layout1.clear();	
			} else {
				xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 3, xy);			
				
				drawFactionChoice(cv, p, xy[0], xy[1], (byte)1, xy, rc);
				xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 4, xy);			
				drawFactionChoice(cv, p, xy[0], xy[1], (byte)2, xy, rc);
			}
			xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 2, xy);
			drawBattlePhase(cv, p, xy[0], xy[1], rc);
			break;							
		case 2:
			Painter.drawTextOutlined(cv, "战争中", xy[0], xy[1], 40, DangleScreen.normalFrame, DangleScreen.tempShorts);			
			rc = Sprite.fillDrawRect(spr, sprIdx, 0, 6, 7, rc);	    	
			// layout is declared in case 0, but the switch body is one scope, so cases 2 and 3
			// assign a new TextLayout to it.
			layout = new TextLayout();
			// Example: warTimeLimitB 3, warTimeLimit 10, warRoundB 5, warRoundA 20 and warScoreD
			// 12 fill the placeholders with "3/10", "5/20" and "12".
			layout.layout("{c}当前战况{n}进攻方[@value001]{n}防守方[@value002]{n}剩余时间(分钟):[@value003]".replace("[@value001]", (AggroManager.warTimeLimitB+ "/"+ AggroManager.warTimeLimit)).replace("[@value002]", (AggroManager.warRoundB + "/" + AggroManager.warRoundA)).replace("[@value003]", ""+AggroManager.warScoreD), rc.left, rc.top, rc.width, rc.height);
			layout.draw(cv, 0, rc, rc.left, rc.top);
			layout.clear();
			xy = Sprite.getBlockXYInto(spr, sprIdx, 0, 2, xy);				
			drawBattlePhase(cv, p, xy[0], xy[1], rc);
			break;		
		case 3:
			Painter.drawTextOutlined(cv, "战争已经结束", xy[0], xy[1], 40, DangleScreen.normalFrame, DangleScreen.tempShorts);
			rc = Sprite.fillDrawRect(spr, sprIdx, 0, 6, 7, rc);	    	
			layout = new TextLayout();
			// warModeB indexes FACTION_NAMES, so it must be 0 to 2; 0 shows the no-camp name.
			layout.layout("{c}战争结束，本次战胜国为:{@005}" + FACTION_NAMES[AggroManager.warModeB], rc.left, rc.top, rc.width, rc.height);
			layout.draw(cv, 0, rc, rc.left, rc.top);
			layout.clear();
			break;					
		}
		Sprite.drawBlock(spr, cv, sprIdx, (byte)0, -1, 0, 0);	
	}




	/**
	 * Switches p to screen 83 and rebuilds its buffers, with a last argument of 0 where the setup
	 * routines above pass 1.
	 */
	public static void openCdkeyScreen(DangleScreen p) {
		short[] sprTbl = DangleScreen.spriteTable;
		Sprite spr = p.sprite;
		p.screenId = 83;
		DangleScreen.resetBuffers(p, p.screenId, 0, 0, (byte)1, (byte)0);
		TouchPanel touch = TouchPanel.findPanel(p.screenId);

	}	
	
	/**
	 * Always uses panel 83. Button 0 closes the screen, 1 sends cdkeyInput, and 2 opens a text
	 * input dialog with the current text as its initial value.
	 */
	public static void handleCdkeyInput(DangleScreen p) {
		Notifier dlg = p.pendingDialog;
		int phase = p.phase;
		TouchPanel tp = null;
		int target = 0;
		short[] sprTbl = DangleScreen.spriteTable;
		if (p.phase == 0) {
			tp = TouchPanel.findPanel(83);
			int cmd = tp.getTouchId(4);
			if (cmd != -1) {
				tp.reset();
			}
			switch(cmd) {
			case 0:
				DangleScreen.resetUi(p);
				break;
			case 1:
				// Only a return of 1 opens the wait dialog, with autoClose set to 1. Any other
				// return shows nothing and nothing is retried.
				if (AggroManager.sendCdKey(cdkeyInput)== 1) {
					dlg = Notifier.createWaiting("请等待", 1, 0);

					dlg.autoClose = 1;
				}
				break;
			case 2:
				target = 0;
				StringSetterEf es = new StringSetterEf();
				TextInputDialog.createInputDialog(Midlet.instance, "输入CDKEY", cdkeyInput, "输入完毕", (byte)target, es);	

				break;

			
			}		
		}
	}
	/**
	 * Reads touch group 4 first, then 16 only if 4 had no press, then 64 only if 16 had none.
	 * target records which fallback group matched, so list id 100 is forwarded to that group.
	 * drawSlotGrid runs on every phase-0 frame before any press is handled.
	 */
	@SuppressWarnings("static-access")
	public static void handleSelectionMenu(DangleScreen p) {
		Notifier dlg = p.pendingDialog;
		int phase = p.phase;
		TouchPanel tp = null;
		short[] sprTbl = DangleScreen.spriteTable;

		int target = 0;
		if (p.phase == 0) {
			tp = TouchPanel.findPanel(p.screenId);
			int cmd = tp.getTouchId(4);
			DangleScreen.drawSlotGrid(p, tp);
			if (cmd == -1) {
				target = 16;
				cmd = tp.getTouchId(16);	
				if (cmd == -1) {

					target = 64;

					cmd = tp.getTouchId(64);
					
					// In the fallback branch the panel is reset only for a group-64 press.
					if (cmd != -1) {
						tp.reset();
					}					
	
				}


				if (cmd != -1)

				switch(cmd) {

				case 100:

					p.pageIndex = 0;

					// pageIndex is forced to 0 and passed as the list position.
					DangleScreen.runTouchListEvent(p, tp, p.pageIndex, (byte)0, (byte)1, target);

					break;

				}			

			} else {
				switch(cmd) {
				case 0://退出
					DangleScreen.resetUi(p);
					break;
				case 1:
					p.pageIndex = 0;
					DangleScreen.updateSlotOffset(p, p.pageIndex, (byte)0, 0);
					break;
				case 2:
					p.pageIndex = 0;
					DangleScreen.updateSlotOffset(p, p.pageIndex, (byte)0, 1);
					break;
				case 100:
					target = 0;
					
					// For list id 100 in group 4, runTouchListEvent returns the tapped row, or -1.
					cmd = DangleScreen.runTouchListEvent(p, tp, target, (byte)0, (byte)1, 4);
					
					if (cmd != -1) {
						// Two-tap selection: the first tap stores the row in
						// cursorPositions[0][0], and a second tap on the same row acts. Example:
						// tap row 0, then row 0 again, and flag byte 69 is checked and screen 69
						// opened if it is 1. A tap on row 3 in between means row 0 needs two taps
						// again. Only row 0 has an action.
						if (p.cursorPositions[0][0] == cmd) {

							switch(cmd) {
							case 0:
								target = DangleScreen.fetchFlagByte(69);			
								if (target == 1) {
									DangleScreen.create(69, null, 0);
								} else {
									Notifier.createNotOpen(0);
								}
								
								break;
							}
						}
						p.cursorPositions[0][0] = cmd;
					}
					break;						
				}
				
				// Reset after any group-4 press, including ids with no case.
				tp.reset();
			}	
		}
	}







	/**
	 * Switches to screen 87 and builds the scrolling touch list id 100. It also sets the scroll
	 * values in cellValues[0] that drawGiftClaim reads.
	 */
	public static void openActivityScreen(DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[87];
		Rect2 rcBox = GeneralUtils.obtainLineSegment();
		Sprite spr = p.sprite;
		p.screenId = 87;
		DangleScreen.resetBuffers(p, p.screenId, 1, 1, (byte)1, (byte)0);
		TouchPanel touch = TouchPanel.findPanel(p.screenId);

		rcBox = Sprite.fillDrawRect(spr, sprIdx, 0, 2, 3, rcBox);
		int corner_x = rcBox.left;
		int corner_y = rcBox.top;
		int surf_w = rcBox.width;
		int surf_h = rcBox.height;

		rcBox = Sprite.fillDrawRect(spr, sprIdx, 0, 4, 5, rcBox);
		int bar_h = rcBox.height;
		int bar_x = rcBox.left;
		int bar_y = rcBox.top;
		// Height visible below where the first row starts. Example: corner_y 100, bar_y 130 and
		// surf_h 400 give view_h = 400 - 30 = 370.
		int view_h = surf_h - (bar_y - corner_y);

		rcBox = spr.getBoxForState(sprIdx, 1, 0);
		int box_w = rcBox.width;
		int box_h = rcBox.height;
		int box_x = rcBox.left;
		int box_y = rcBox.top;

		// fill the list with placeholder entries when nothing has been received
		if (AggroManager.rechargeList.size == 0) {
			for (int j = 0; j < 20; j++) {
				AggroManager.rechargeList.add("活动" + j);
			}
		}
		// The extra 1 is the header row that drawGiftClaim draws above the entries.
		int lnCount = AggroManager.rechargeList.size + 1;
		// Drops any block 100 left from an earlier opening before registering it again with the
		// current count.
		if (touch.findBlock(100) != null) {
			touch.removeBlock(100);
		}
		touch.addBlock((byte)100, box_w, box_h, 0, bar_h - box_h, box_x + bar_x, box_y + bar_y, box_w, view_h, 1, lnCount);

		p.cellValues[0][10] = bar_h;
		// The most negative scroll offset, floored at 0. Example: 20 placeholders give lnCount 21;
		// with bar_h 30 and view_h 370, -(23 * 30 - 370) = -320. With lnCount 5, -(7 * 30 - 370) =
		// 160 > 0, which becomes 0.
		p.cellValues[0][5] = -((lnCount + 2) * bar_h - view_h);
		p.cellValues[0][5] = (p.cellValues[0][5] > 0 ? 0 : p.cellValues[0][5]);
		// Scrolls to the stored row. Example: row 4 with bar_h 30 gives -120.
		p.cellValues[0][3] = (-(p.cellValues[0][10] * p.cursorPositions[0][1]));

		touch.enableAll();
	}






	public static void openBattleScreen(DangleScreen p) {
		short sprIdx = DangleScreen.spriteTable[88];
		short off = 0;
		int[] xy = GeneralUtils.obtainIntArray(2);
		Rect2 rc = GeneralUtils.obtainLineSegment();
		int y = 0;
		Sprite spr = p.sprite;
		
		// Polled before layout, so the first draw uses fresh war fields.
		AggroManager.pollWar();	
		
		p.screenId = 88;		
		DangleScreen.resetBuffers(p, p.screenId, 1, 1, (byte)1, (byte)0);
		TouchPanel touch = TouchPanel.findPanel(p.screenId);
		
	    
	    xy = Sprite.getBlockXYInto(spr, sprIdx, off, 3, xy);
		// Registers rows at blocks 3 and 4, the blocks where drawBattleState places the two camp
		// cards. The second row starts at y + 2, where y is the first row's result.
		y = y + DangleScreen.layoutRow(touch, sprIdx, 2, 2, xy[0], xy[1], 0, 0);	
	    xy = Sprite.getBlockXYInto(spr, sprIdx, off, 4, xy);
		y = y + DangleScreen.layoutRow(touch, sprIdx, 2, y + 2, xy[0], xy[1], 0, 0);	
		touch.enableAll();
	}

	
	/**
	 * counters[2] counts down in milliseconds and pollWar runs when it reaches 0, then every 10000
	 * ms. A screen entered with counters[2] at 0 polls on its first frame. The timer runs whatever
	 * the phase.
	 */
	public static void updateBattleTimer(DangleScreen p) {
		Notifier dlg = p.pendingDialog;
		int phase = p.phase;
		TouchPanel tp = TouchPanel.findPanel(p.screenId);
		short[] sprTbl = DangleScreen.spriteTable;
   		int idx1 = p.screenId;
		p.counters[2] -= GameConfig.lastTime;		
		if (p.counters[2] <= 0) {
			AggroManager.pollWar();
			p.counters[2] = 10000;
		}
		if (p.phase == 0) {
			
			int cmd = tp.getTouchId(4);
			if (cmd != -1) {
				
				tp.reset();
			}			
			switch(cmd) {
			case 0:
				DangleScreen.resetUi(p);
				break;
			case 1:
				// Entering requires mode 2 and a chosen camp (1 or 2). The war is polled again
				// just before enterWar.
				if (AggroManager.warModeA == 2 && (AggroManager.warStateA == 1 || AggroManager.warStateA == 2)) {
					AggroManager.pollWar();
					AggroManager.enterWar();
					DangleScreen.resetUi(p);
				}
				break;
			case 3:
				// Button 3 joins camp 2 (defender) and button 2 joins camp 1 (attacker), only
				// during mode 1 with no camp yet. warStateA itself is not changed here.
				if (AggroManager.warModeA == 1 && (AggroManager.warStateA != 1 && AggroManager.warStateA != 2)) {
					AggroManager.sendWarJoin((byte)2);
				}
				break;
			case 2:
				if (AggroManager.warModeA == 1 && (AggroManager.warStateA != 1 && AggroManager.warStateA != 2)) {
					AggroManager.sendWarJoin((byte)1);
				}
				break;
			}		
		}
	}
	
}
