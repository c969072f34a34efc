package app.table;

import game.data.Layer;
import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.QuestTask;
import android.sowrdlengend.main.dangle.DangleScreen;
import android.sowrdlengend.main.dangle.Notifier;
import android.sowrdlengend.main.dangle.BattleUnit;
import android.sowrdlengend.main.dangle.DorrevikSdk;
import android.sowrdlengend.main.dangle.Dialog;
import android.sowrdlengend.main.dangle.GameMain;
import android.sowrdlengend.main.dangle.Item;
import android.sowrdlengend.main.dangle.TimedEvent;
import android.sowrdlengend.main.dangle.Tutorial;
import game.data.PathNode;
import game.data.PooledBuffer;
import engine.ByteStream;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Rect2;
import engine.TouchPanel;

import java.io.File;
import java.util.HashMap;

// Script engine: loads command definitions and scripts, creates and queues script tasks,
// and writes task and command log messages.
public final class ScriptEngine {
	// 按键脚本表
	public static int[][]	aKeyScript = new int[5][2];
	// 无按键执行脚本代码
	public static int	NO_KEY_EVENT = -120;
	// 变量区
	public static int[]	aReg = new int[17];
	// 脚本表
	public static HashMap aTask = new HashMap();
	// 正在运行的任务列表
	public static ObjectList	aRunTask = new ObjectList();
	// 剧情执行标志
	public static int	bQingRun = 0;
	// 正在执行的命令列表
	public static ObjectList runScripts = new ObjectList();
	
	// 剧情变量寄存器
	public static int[] globalRegs = new int[301];
	// 字符串变量
	public static String[] aQingStr = new String[10];
	// 选择情况记录寄存器
	public static short[][] aSelReg = new short[8][4];
	// 脚本命令列表
	public TableEntry[] aNote;
	// 脚本编号
	public int bNoteNum;
	// 当前脚本名
	public String sFileName;
	// 脚本内的字符串表
	public String[] aStrTab;
	// 命令数量
	public short bTaskNum;
	
	// 命令定义表
	public static ImageSlot[] aCmdCode;
	// 命令执行模式
	public static byte		bTaskMode = 0;
	// 当前停留时间
	public static int	bStopTime;
	// 当前选择深度
	public static int	selectDepth = 0;
	// Network requests that scripts wait for (AggroManager.setScriptWaiting raises and lowers it).
	public static int	netWaitCount = 0;
	// Set to 1 by Dialog when a talk box is closed early: the runner then skips to the next
	// command 60 of a script that starts with 60.
	public static int	phase = 0;
	// 选择停留时间
	public static byte	bSelWaitTime = 0;
	// 待解锁次数
	public static byte	pendingCount = 0;
	// Key press a script hands to GameMain (command 20): [0] key state, [2] key value, [5] 1 while
	// pending
	public static int[] flags = new int[6];
	public static Notifier	notifier = null;
	
	// 当前活动脚本模式
	public static byte	triType = 0;
	public static int	runState = 0;
	// 全体对象运行类型加锁计数
	public static byte	lockCount = 0;
	// 标志位
	public static byte[]	flagBits = new byte[19];


	// 清除所有标志位功能
	public static void clearFlags()
	{
		// 19 matches the length of flagBits.
		int i = 0;
		while (i < 19)
		{
			flagBits[i] = ((byte)0);
			i++;
		}
	}
	
	public static int isFirstCommandSixty(ScriptEngine paramScr, int paramTask)
	{
		if (paramScr.aNote[0].bCommandFlag == 60) {
			return 1;
		}
		return 0;
	}
	
	public static Layer newTask(int paramState, int paramTaskID, BattleUnit paramObj, 
			int paramType) {
		return newTaskWithTarget(paramState, paramTaskID, paramObj, 
				paramType, null);
	}
	
	private static Layer newTaskBasic(int state, int scriptId, BattleUnit actor, 
			int type, int extra) {
		// Position 0 inserts the task at the head of the run list. newTaskWithTarget passes -1,
		// which appends it.
		return newTaskFull(state, scriptId, actor, type, null, 0);
	}
	
	public static Layer newTaskWithTarget(int state, int scriptId, BattleUnit actor, 
			int type, BattleUnit target) {
		return newTaskFull(state, scriptId, actor, type, target, -1);
	}
	
	/**
	 * 触发任务
	 * @return  创建的任务
	 */
	private static Layer newTaskFull(int paramTaskID, int paramDmgInfo,
			BattleUnit paramActor, int obj1, BattleUnit obj2, int paramPos) {
		// 创建新任务
		Layer task = new Layer();
		// 如果该脚本尚未加载
		ScriptEngine scr = getScript(paramDmgInfo);
		// A script is loaded from "<assetPath><id>.spt" only on its first trigger. createScript
		// stores it in aTask under Integer.valueOf(id), which is the same boxed key that getScript
		// looks up, so later triggers reuse it.
		if (scr == null) {
			// 为该脚本分配虚拟机
			scr = createScript(paramDmgInfo);
			// 打开相应的脚本文件
			ByteStream paramDs = ByteStream.openAsset(ImageCache.sptDir + 
					scr.bNoteNum + ".spt");		
			// 读取该脚本
			readScript(scr, paramDs);
			paramDs.save();
		} 
		task.stream = scr;
		// 当前命令索引
		task.delay = 0;
	
		// 任务类型
		task.kind = ((byte)obj1);
		// 执行者
		task.front = paramActor;
		// 目标
		task.back = obj2;
		// 触发类型
		task.stateA = ((byte)paramTaskID);
		
		// 加入正在运行列表中
		queueTask(task, paramPos);
		
		return task;
	}
	
	private static StringBuffer describeTask(Layer task) {
		// This returns null when the task is null or delay is outside aNote. Otherwise it builds
		// text such as "triType:3 scr[12]cmd[5(1,2)]".
		StringBuffer buff = null;
		if (task != null) {
			if ((task.delay >= 0) && 
					(task.delay < task.stream.aNote.length)) {
				TableEntry cmd = task.stream.aNote[task.delay];
				buff = GeneralUtils.obtainStringBuffer();
				buff.append("triType:");
				buff.append(task.stateA);
				buff.append(" ");
				buff.append("scr[");
				buff.append(task.stream.bNoteNum);
				buff.append("]cmd[");
				buff.append(cmd.bCommandFlag);
				buff.append("(");
				if (cmd.aValue != null) {
					for (int i = 0; i < cmd.aValue.length; i++) {
						buff.append(cmd.aValue[i]);
						if (i != cmd.aValue.length - 1) {
							buff.append(",");
						}
					}
				} 
				buff.append(")]");
			}
		}
		return buff;
	}
	
	public static void setArgRegisters(int paramInt1, int paramInt2)
	{
		// Registers 10 and 11 hold the two arguments passed to a script.
		globalRegs[10] = paramInt1;
		globalRegs[11] = paramInt2;
	}
	
	/**
	 * 设置地图单元值，并输出日志
	 * @param mapIndex 参数1:表格索引号
	 * @param vid 参数2:变量号
	 * @param value 参数3：变量改变后值
	 * @param log 缓冲日志
	 */
	public static void setMapRef(int mapIndex, int vid, int value, StringBuffer log)
	{
		// The log text is built before the write, so it shows index, vid, the new value, then the
		// old value. The value is stored as a byte, so 300 becomes 44.
		if (log != null) {
			log.append("[");
			log.append(mapIndex);
			log.append(",");
			log.append(vid);
			log.append("]->");
			log.append(value);
			log.append(",");
			log.append(GameMap.mapEvents[mapIndex].data[vid]);
			GeneralUtils.logToNamedFile(AggroManager.mapIdB+"-"+ 
					AggroManager.loginId, log.toString());
		}
		GameMap.mapEvents[mapIndex].data[vid] = ((byte)value);
	}
	
	public static void setGlobalRef(int mapIndex, int value, StringBuffer log)//参数1:寄存器号
	{
		// The log shows the register, the new value, then the old value, because it is written
		// before the assignment. The log file is named mapIdB-loginId.
		if (log != null) {
			log.append("[");
			log.append(mapIndex);
			log.append("]->");
			log.append(value);
			log.append(",");
			log.append(globalRegs[mapIndex]);
			GeneralUtils.logToNamedFile(AggroManager.mapIdB+"-"+ 
					AggroManager.loginId, log.toString());
		}
		globalRegs[mapIndex] = value;
	}
	
	/**
	 * 加入正在运行的任务列表
	 * @param task 任务
	 * @param pos 插入位置，-1 表示加到末尾
	 */
	private static void queueTask(Layer task, int pos)
	{
		if (pos == -1) {
			aRunTask.add(task);
		} else {
			aRunTask.insert(task, pos);
		}
	}
	
	/**
	 * 设置任务计数，并输出日志
	 * @param totalTask 参数1:任务
	 * @param counterType 参数2:计数号
	 * @param scr 参数3:计数新值
	 * @param log 缓冲日志
	 */
	private static void setTaskCount(QuestTask totalTask, 
			int counterType, int scr, StringBuffer log) {
		// The counter is stored as a byte, so values outside -128..127 wrap.
		if (log != null) {
			log.append("taskID:");
			log.append(totalTask.config.id);
			log.append(",countID[");
			log.append(counterType);
			log.append("]->");
			log.append(scr);
			log.append(",old:");
			log.append(totalTask.counters[counterType]);
			GeneralUtils.logToNamedFile(AggroManager.mapIdB+"-"+ 
					AggroManager.loginId, log.toString());
		}
		totalTask.counters[counterType] = ((byte)scr);
	}
	
	public static void setTaskState(QuestTask totalTask, int paramState, StringBuffer log)
	{//参数1:任务
	 //参数2:新状态
	 //参数3:缓冲日志
		if (log != null)
		{
			log.append("taskID:");
			log.append(totalTask.config.id);
			log.append("->");
			log.append(paramState);
			log.append(",old:");
			log.append(totalTask.state);
			GeneralUtils.logToNamedFile(AggroManager.mapIdB+"-"+ 
					AggroManager.loginId, log.toString());
		}
		// The state is stored as a byte. The log line shows the old state because it is built
		// before this assignment.
		totalTask.state = ((byte)paramState);
	}
	
	/**
	 * 应用runtype，针对指定类型分别进行不同的处理
	 * @param input 舞台对象
	 * @param thePos 运行类型
	 */
	public static void applyRunType(BattleUnit input, int thePos)
	{//参数1.舞台对象
	 //参数2.行动类型
		byte i = 0;
		// Type 0 sets idleState to 1, type 2 to 7, type 3 to 6, and any other type to 0.
		if (thePos == 0)
		{
			BattleUnit.applyFlags(input, 2, (byte)1);
			BattleUnit.applyFlags(input, 1, (byte)1);
			i = 1;
		}
		else if (thePos == 2)
		{
			BattleUnit.applyFlags(input, 1, (byte)1);
			i = 7;
		}
		else if (thePos == 3)
		{
			// Flag 4 is cleared only for unit 0, and only when cooldown 2 is already 0. The
			// cooldown is reset to 0 in every case.
			if ((input.cooldowns[2] == 0) && 
					(input.getId() == 0))
			{
				BattleUnit.applyFlags(input, 4, (byte)0);
			}
			input.cooldowns[2] = 0;
			i = 6;
		}

		input.idleState = i;
	}
	
	/**
	 * 将命令标记为已完成
	 * @param tt
	 */
	private static void markDone(TableEntry tt)
	{
		// The command is marked done either way. When initStep is not 0, it also opens screen 43
		// and holds for 1000.
		if (DorrevikSdk.initStep == 0)
		{
			tt.kind = 1;
		}
		else
		{
			DangleScreen.create(43, null, 0);
			tt.kind = 1;
			bStopTime = 1000;
		}
	}
	
	/**
	 * 读取脚本内容
	 * @param script
	 * @param paramDs
	 */
	private static void readScript(ScriptEngine script, ByteStream paramDs) {
		// 读入字符串数量
		short nStr = paramDs.readUnsignedByte();
		// 预分配空间
		script.aStrTab = new String[nStr];
		
		// 逐次读取
		for (int i = 0; i < nStr; i++) {
			script.aStrTab[i] = paramDs.readString();
		}
		// 读入命令数量
		script.bTaskNum = paramDs.readUnsignedByte();

		// For example, script 12 gets the name "12.spt", which logCommandError prints.
		script.sFileName = script.bNoteNum + ".spt";
		// 分配命令数组
		if (script.bTaskNum > 0) {
			script.aNote = new TableEntry[script.bTaskNum];
		}
		// 逐次读取
		for (int i = 0; i < script.bTaskNum; i++)
		{
			// 初始化脚本命令
			script.aNote[i] = new TableEntry();
			// 读入脚本内容
			script.aNote[i].bCommandFlag = paramDs.readShort();
			// 判断是否为特殊脚本
			if ((script.aNote[i].bCommandFlag != 0) && 
					(script.aNote[i].bCommandFlag != 8) && 
					(script.aNote[i].bCommandFlag != 9)) {
				script.aNote[i].bParamNum = paramDs.readUnsignedByte();
			} else {
				script.aNote[i].bParamNum = paramDs.readUnsignedByte();
				script.aNote[i].bExtra = paramDs.readUnsignedByte();
			}	
			
			// Command 207 carries its own operand list instead of using the definition table. Each
			// entry is a type byte followed by its value: one byte for type 5, an int then a byte
			// for type 7, and an int for any other type. The array is sized len*3+1 so that even
			// all type-7 entries fit, plus room for the -1 end marker. For example, len 2 gives 7
			// slots, and slots after the marker stay 0.
			if (script.aNote[i].bCommandFlag == 207) {
				byte len = paramDs.readByte();
				script.aNote[i].aValue = new int[len * 3 + 1];
				int bp = 0;
				for (int n = 0; n < len; n++) {
					byte vT = paramDs.readByte();
					script.aNote[i].aValue[(bp++)] = vT; 
					switch (vT) {
					case 5: 
						script.aNote[i].aValue[(bp++)] = paramDs.readByte();
						break;
					default: 
						script.aNote[i].aValue[(bp++)] = paramDs.readInt();
						break;
					case 7: 
						script.aNote[i].aValue[(bp++)] = paramDs.readInt();
						
						script.aNote[i].aValue[(bp++)] = paramDs.readByte();
						break;
					}
				}
				// 结束标记
				script.aNote[i].aValue[bp] = -1;
			} else {
				// Operand layout comes from aCmdCode, so readCommandDefs must have run before any
				// script is read. Types 0 and 3 read an unsigned byte, 1 and 4 an unsigned short,
				// and 2 an int. Any other type reads nothing and leaves the slot 0. A command with no
				// definition is logged and reads no operands.
				ImageSlot cmdData = findCommandDef(script.aNote[i].bCommandFlag);
				if (cmdData == null) {
					GeneralUtils.logIfEnabled(2, "找到未定义的脚本命令");
				}
				int countXXX = (cmdData == null) ? 0 : cmdData.flags;
				if (countXXX > 0) {
					script.aNote[i].aValue = new int[countXXX];
					for (int n = 0; n < countXXX; n++) {
						switch (cmdData.data[n]) {
						case 0: 
						case 3: 
							script.aNote[i].aValue[n] = paramDs.readUnsignedByte();
							break;
						case 1: 
						case 4: 
							script.aNote[i].aValue[n] = paramDs.readUnsignedShort();
							break;
						case 2: 
							script.aNote[i].aValue[n] = paramDs.readInt();
							break;
						}
					}
				}
			}
		}
	}

    /**
     * 读取命令定义
     * @param paramDs
     */
    private static void readCommandDefs(ByteStream paramDs) {
        short count = paramDs.readShort();
        ImageSlot[] defs = new ImageSlot[count];
        for (int i = 0; i < count; i++) {
            ImageSlot def = new ImageSlot();
            def.id = paramDs.readShort();
            // flags is read as a signed byte, so a value of 0 or below means the command has no
            // operands.
            def.flags = paramDs.readByte();
            if (def.flags > 0) {
                def.data = new byte[def.flags];
                for (int j = 0; j < def.flags; j++) {
                    def.data[j] = paramDs.readByte();
                }
            }
            // The operand bytes of definition 2 are still read above, which keeps the stream
            // aligned. They are then dropped, so command 2 never reads operands from a script.
            if (def.id == 2) {
                def.flags = 0;
                def.data = null;
            }
            defs[i] = def;
        }
        aCmdCode = defs;
    }
    
    /**
     * 打开脚本命令定义文件
     * @param paramFileName
     */
    public static void loadScript(String paramFileName) {
        ByteStream ds = ByteStream.openAsset(paramFileName);

        readCommandDefs(ds);

        ds.save();
    }
	
		
		/**
		 * 输出脚本日志
		 * @param msg
		 * @param task
		 */
		private static void logTaskMessage(String msg, Layer task) {
			logTaskMessageLevel(msg, task, 0);
		}
		
		/**
		 * 按级别输出脚本日志
		 * @param p1 日志内容
		 * @param task 任务
		 * @param p2 日志级别
		 */
		private static void logTaskMessageLevel(String p1, Layer task, int p2) {
			if (task != null) {
				if ((task.delay >= 0) && 
						(task.delay < task.stream.aNote.length)) {
					StringBuffer buff = describeTask(task);
					buff.append("  日志:");
					buff.append(p1);
					// Level 0 logs under mask 8 and level 11 under mask 2048. Other levels with a
					// valid task log nothing. A null task or an out-of-range index falls back to a
					// plain mask-4 message.
					if (p2 == 0) {
						GeneralUtils.logIfEnabled(8, buff.toString());
					} else if (p2 == 11) {
						GeneralUtils.logIfEnabled(2048, buff.toString());
					}
					buff.setLength(0);
				} else {
					GeneralUtils.logIfEnabled(4, "脚本日志：" + p1);
				}
			} else {
				GeneralUtils.logIfEnabled(4, "脚本日志：" + p1);
			}
		}

    /**
     * 按键是否触发
     * @param targetKeyID
     * @return
     */
    public static boolean triggerByKey(int targetKeyID) {
        for (int i = 0; i < 5; i++) {
            // The first matching slot wins. NO_KEY_EVENT (-120) never starts a script. A match
            // starts the slot's script with state 3, unit 0 as actor and type -1.
            if ((ScriptEngine.aKeyScript[i][0] == targetKeyID) && 
                    (targetKeyID != -120)) {
                newTask(3, 
                		ScriptEngine.aKeyScript[i][1], 
                		BattleUnit.getByObjectId(0), 
                		-1);
                return true;
            }
        }
        return false;
    }
    
    /**
     * 获得脚本虚拟机
     * @param id
     * @return
     */
    public static ScriptEngine getScript(int id) {
        return (ScriptEngine)ScriptEngine.aTask.get(id);
    }

	public static void initRegisters()
	{
		globalRegs[0] = 0;
		globalRegs[1] = 1;
	}
	
	public static ScriptEngine createScript(int paramTaskID)
	{
		ScriptEngine script = new ScriptEngine();
		script.bNoteNum = paramTaskID;
		ScriptEngine.aTask.put(Integer.valueOf(paramTaskID), script);
		return script;
	}
	
	
	  /**
     * 设置单个或全部对象的运行类型
     * @param actor 对象，为空时处理全部对象
     * @param type 运行类型
     */
	private static void setRunTypeAll(BattleUnit actor, int type)
	{//参数1：对象，为空时处理全部对象
	 //参数2：转变类型
		int i = 0;
		if (actor == null)
		{
			if (type == 2)//加锁
			{
				// 只在首次加锁时应用
				if (++lockCount == 1)
				{
					i = 1;
				}
				GeneralUtils.logIfEnabled(8, 
						"SetAllObjRunType加锁:" + 
						lockCount);
			}
			else
			{
				if (lockCount == 0)
				{
					return;
				}
				// 只在锁全部解除时应用
				if (--lockCount == 0)
				{
					i = 1;
				}
				GeneralUtils.logIfEnabled(8, 
						"SetAllObjRunType解锁:" + 
						lockCount);
			}
			if (i == 1) {
                BattleUnit.defaultGrade = ((byte)type);
                for (i = 0; i < BattleUnit.allUnits.size; i++) {
                    applyRunType((BattleUnit)BattleUnit.allUnits.items[i], type);
                }
            }
		}
		else
		{
			applyRunType(actor, type);
		}
	}
	
	private static void logCommandError(String msg, Layer task) {
		if (task != null) {
			if ((task.delay >= 0) && 
					(task.delay < task.stream.aNote.length)) {
				TableEntry ta = task.stream.aNote[task.delay];
				StringBuffer buff = GeneralUtils.obtainStringBuffer();
				buff.append("脚本[");
				buff.append(task.stream.sFileName);
				buff.append("]命令[");
				buff.append(ta.bCommandFlag);
				buff.append("(");
				if (ta.aValue != null) {
					for (int i = 0; i < ta.aValue.length; i++) {
						buff.append(ta.aValue[i]);
						if (i != ta.aValue.length - 1) {
							buff.append(",");
						}
					}
				}
				buff.append(")]出错:");
				buff.append(msg);
				GeneralUtils.logIfEnabled(4, buff.toString());
				buff.setLength(0);
			} else {
				GeneralUtils.logIfEnabled(4, "脚本出错：" + msg);
			}
		}
		else {
			GeneralUtils.logIfEnabled(4, "脚本出错：" + msg);
		}
	}
	
	/**
	 * 从 sptpg.bin 加载命令定义和全部脚本
	 */
	public static void loadScripts() {
		// Run mode 0 loads nothing.
		if (ImageCache.bufferMode ==0) {
			return;
		}
		// When initStep is 0, the archive is copied out of the assets before unpacking. If
		// unzipping returns 0, the copy and unzip are retried once. A second failure prints a
		// stack trace, and nothing is loaded.
		if (DorrevikSdk.initStep == 0) {
			ByteStream.writeAssetFile(ImageCache.sptDir + "sptpg.bin", "", 
          "sptpg.bin");
		}
		if ((ByteStream.unzipInto(AggroManager.fileBasePath + "sptpg.bin", "Res") == 
				0) && (DorrevikSdk.initStep == 0)) {
			ByteStream.writeAssetFile(ImageCache.sptDir + "sptpg.bin", "", "sptpg.bin");
			if (ByteStream.unzipInto(AggroManager.fileBasePath + "sptpg.bin", "Res") == 0) {
				try {
					throw new Exception("解压spt.spt失败，无法找到该文件");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
        // The file layout is an int length and the definition block, then an int script count.
        // Each script follows as an int id, an int length and its bytes. createScript replaces any
        // script already cached under the same id.
        ByteStream fs = ByteStream.openCacheFile("Res" + File.separator + "sptpg.bin");

        int frameCount = fs.readInt();
        byte[] aData = fs.readBytes(frameCount);
        ByteStream ds = ByteStream.wrapBytes(aData);
        
        readCommandDefs(ds);

        ds.save();
        int scriptNum = fs.readInt();
        for (int i = 0; i < scriptNum; i++)
        {
            int scriptID = fs.readInt();
            
            frameCount = fs.readInt();
            aData = fs.readBytes(frameCount);
            ds = ByteStream.wrapBytes(aData);
            ScriptEngine script = ScriptEngine.createScript(scriptID);
            readScript(script, ds);
            ds.save();
        }

        fs.save();
	}
	
    /**
     * 重置脚本引擎
     */
	public static void resetAll() {
		// Each queued command's flag is cleared before the list is emptied, so the entries do not
		// keep a running mark.
		for (int i = 0; i < ScriptEngine.runScripts.size; i++)
        {
            TableEntry entry = (TableEntry)ScriptEngine.runScripts.items[i];
            entry.flag = 0;
        }
		ScriptEngine.runScripts.clearAll();
        while (ScriptEngine.aRunTask.size > 0)
        {
            ScriptEngine.aRunTask.removeAt(0);
        }
        // Each remaining pending lock is released through an unlock of type 3. Only the one that
        // brings lockCount to 0 applies type 3 to every unit.
        while (ScriptEngine.pendingCount > 0)
        {
        	// 解除剩余的运行类型锁
            ScriptEngine.pendingCount = ((byte)(ScriptEngine.pendingCount - 1));
            ScriptEngine.setRunTypeAll(null, 3);
        }
	}
	
	/**
	 * 设置时钟寄存器
	 * @param paramInt
	 */
	public static void setTimerRegister(int paramInt)
	{
		globalRegs[12] = paramInt;
	}
	
	  /**
     * 查找命令的处理模块
     * @param cmdID
     * @return
     */
	private static ImageSlot findCommandDef(int cmdID) {
		// This is a linear scan where the first matching id wins. It returns null if no definition
		// has that id.
		for (int i = 0; i < aCmdCode.length; i++) {
			if (aCmdCode[i].id == cmdID)
				return aCmdCode[i];
		}
		return null;
	}
	
	public static void reset() {
		resetAll();
		selectDepth = 0;
		if (ImageCache.bufferMode == 1) {
		}
	}

	public static void update() {
		if (ImageCache.bufferMode == 1) {
		}

	}
	
	/**
	 * Runs the queued tasks; called once per frame. Only the head of aRunTask runs: a task that
	 * ends is removed and the next one starts in the same frame, and a task inserted at the head
	 * (command 17) runs before the one that called it. Nothing runs while a wait time is left
	 * (bStopTime, counted down by the frame time), while a dialog or message box opened by a
	 * script is up (selectDepth) or while a network answer is awaited (netWaitCount).
	 */
	public static void runScripts()
	{
		if (bStopTime > 0)
		{
			bStopTime -= GameConfig.baseTime;
			if (bStopTime > 0) {
				return;
			}
			bStopTime = 0;
		}
		if ((selectDepth > 0) || (netWaitCount > 0)) {
			return;
		}
		// Dialogs and message boxes opened while this is set raise selectDepth.
		GameConfig.dataCache.runningScripts = 1;
		while (aRunTask.size > 0)
		{
			Layer task = (Layer)aRunTask.items[0];
			int rc = runTask(task);
			if (rc == 0) {
				aRunTask.remove(task);
			} else if (rc < 0) {
				break;
			}
		}
		GameConfig.dataCache.runningScripts = 0;
	}

	/**
	 * Runs the commands of one task from task.delay.
	 * @return 0 when the task has ended, 1 when another task was put at the head, -1 when the
	 * task holds until a later frame
	 */
	private static int runTask(Layer task)
	{
		ScriptEngine scr = task.stream;
		while ((scr.aNote != null) && (task.delay < scr.aNote.length))
		{
			int index = task.delay;
			TableEntry cmd = scr.aNote[index];
			int[] v = cmd.aValue;
			logTaskMessage("run", task);
			switch (cmd.bCommandFlag)
			{
			case 0:
				// 跳转: to command bExtra. A jump back waits for the next frame, so a loop that
				// polls a register does not stall the game.
				task.delay = cmd.bExtra;
				if (cmd.bExtra <= index) {
					return -1;
				}
				continue;
			case 2:
				// 结束脚本
				return 0;
			case 8:
				// register test: operands register, value; bParamNum the comparison; on false
				// jump to bExtra
				if (!compare(globalRegs[v[0]], cmd.bParamNum, v[1])) {
					task.delay = cmd.bExtra;
					continue;
				}
				break;
			case 9:
				// map cell test: operands map index, cell, value
				if (!compare(GameMap.mapEvents[v[0]].data[v[1]], cmd.bParamNum, v[2])) {
					task.delay = cmd.bExtra;
					continue;
				}
				break;
			case 60:
				// skip target (see phase)
				break;
			case 1:
				setGlobalRef(v[0], v[1], describeTask(task));
				break;
			case 3:
				setGlobalRef(v[0], globalRegs[v[0]] + v[1], describeTask(task));
				break;
			case 4:
				setMapRef(v[0], v[1], v[2], describeTask(task));
				break;
			case 5:
			case 6:
			{
				QuestTask quest = QuestTask.findTask(BattleUnit.hero, v[0]);
				if (quest == null) {
					logCommandError("no task " + v[0], task);
				} else if (cmd.bCommandFlag == 5) {
					setTaskState(quest, v[1], describeTask(task));
				} else {
					setTaskCount(quest, v[1], v[2], describeTask(task));
					QuestTask.checkCompletion(quest);
				}
				break;
			}
			case 7:
				setStateRegister(v[0]);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
			case 23:
			case 207:
				// These open a dialog, a message box or a tutorial step and hold the task until it
				// is closed; the command is listed in runScripts (flag 1) while it holds.
				if (cmd.flag == 0)
				{
					cmd.flag = 1;
					runScripts.add(cmd);
					openDialog(scr, cmd);
					return -1;
				}
				cmd.flag = 0;
				runScripts.remove(cmd);
				if (cmd.bCommandFlag == 23)
				{
					// the step's button was tapped: the guide goes on and the server hears of it
					Tutorial.endTutorial();
					AggroManager.sendGuideStep(v[0]);
				}
				if ((phase == 1) && (cmd.bCommandFlag == 10))
				{
					// The talk was closed early: a script starting with 60 skips to its next 60.
					phase = 0;
					if (isFirstCommandSixty(scr, index) == 1)
					{
						int next = index + 1;
						while ((next < scr.aNote.length) && (scr.aNote[next].bCommandFlag != 60)) {
							next++;
						}
						task.delay = (short)next;
						continue;
					}
				}
				break;
			case 14:
			{
				// run type of one unit (by object id, 0 = hero), or of all units for id -1, where
				// type 2 locks and any other type unlocks
				BattleUnit actor = null;
				if (v[0] >= 0)
				{
					actor = BattleUnit.getByObjectId(v[0]);
					if (actor == null)
					{
						logCommandError("no object " + v[0], task);
						break;
					}
				}
				else if (v[1] == 2)
				{
					pendingCount++;
				}
				else if (pendingCount > 0)
				{
					pendingCount--;
				}
				setRunTypeAll(actor, v[1]);
				break;
			}
			case 15:
				// map switch: map id, tile x, tile y, entry id
				GameMain.setSwitchRequest(v[0], v[1], v[2], v[3]);
				break;
			case 16:
				// wait v[0] ms
				if (cmd.flag == 0)
				{
					cmd.flag = 1;
					runScripts.add(cmd);
					bStopTime = v[0];
					return -1;
				}
				cmd.flag = 0;
				runScripts.remove(cmd);
				break;
			case 17:
				// call: the script runs first, then this task goes on with its next command
				task.delay = (short)(index + 1);
				newTaskBasic(task.stateA, v[0], task.front, task.kind, 0);
				return 1;
			case 18:
				newTaskWithTarget(task.stateA, v[0], task.front, task.kind, task.back);
				break;
			case 19:
				// key script slot, key, script id (triggerByKey)
				aKeyScript[v[0]][0] = v[1];
				aKeyScript[v[0]][1] = v[2];
				break;
			case 20:
				// key press for GameMain: key state, key value
				flags[0] = v[0];
				flags[2] = v[1];
				flags[5] = 1;
				break;
			case 21:
				// report to the server and wait for its answer (message 10062)
				if (cmd.flag == 0)
				{
					cmd.flag = 1;
					runScripts.add(cmd);
					AggroManager.setScriptWaiting((byte)1);
					if (AggroManager.sendQuestReport(v[0], v[1], v[2], v[3], v[4]) == 0) {
						AggroManager.setScriptWaiting((byte)0);
					}
					return -1;
				}
				cmd.flag = 0;
				runScripts.remove(cmd);
				break;
			case 25:
				// timer: id, type (0 counts down, 1 a clock time), hours, minutes, seconds, the map
				// trigger whose type 15 events it runs, label; shown under the HUD (TimedEvent)
				TimedEvent.add(new TimedEvent(v[0], v[1], 1, v[2], v[3], v[4], v[5], BattleUnit.hero, scr.aStrTab[v[6]]));
				break;
			case 24:
				// navigation target: map id, tile x, tile y (PathNode's arrow shows the way)
				PathNode.setTarget(v[0], v[1], v[2]);
				break;
			case 22:
				// shown once: later runs of the script pass it by
				if (cmd.kind == 0)
				{
					markDone(cmd);
					task.delay = (short)(index + 1);
					if (bStopTime > 0) {
						return -1;
					}
					continue;
				}
				break;
			default:
				logCommandError("undefined command", task);
				break;
			}
			task.delay = (short)(index + 1);
		}
		return 0;
	}

	/**
	 * Opens the dialog of commands 10-13 and 207 with the script's strings, or the tutorial step of 23.
	 */
	private static void openDialog(ScriptEngine scr, TableEntry cmd)
	{
		int[] v = cmd.aValue;
		switch (cmd.bCommandFlag)
		{
		case 10:
			// talk: name (with an optional "{sprite,side}" prefix), text
			Dialog.createScripted(scr.aStrTab[v[0]], scr.aStrTab[v[1]]);
			break;
		case 11:
			Dialog.createDialog(scr.aStrTab[v[0]]);
			break;
		case 12:
			// text, hold time in ms, colour mode
			Dialog.createTimed(scr.aStrTab[v[0]], v[1], v[2]);
			break;
		case 13:
			// yes/no question; the answer goes to register 12 (setTimerRegister) and the box is
			// let go once answered
			Notifier.createConfirm(0, scr.aStrTab[v[0]]).autoClose = 1;
			break;
		case 23:
		{
			// tutorial step: guide step, panel, touch id; only that button takes touches until
			// it is tapped
			Rect2 button = TouchPanel.findPanel(v[1]).getRegionBounds(v[2]);
			new Tutorial(v[0], v[1], v[2], button.left, button.top, button.width, button.height);
			break;
		}
		case 207:
		{
			// reward box: type 0 energy, 1 morale, 2 health, 5 message string, 7 item key and
			// count; the items are stored when the box is accepted
			PooledBuffer rewards = PooledBuffer.obtain();
			String message = "";
			for (int i = 0; v[i] != -1; )
			{
				int type = v[i++];
				switch (type)
				{
				case 0:
					rewards.energy = v[i++];
					break;
				case 1:
					rewards.morale = v[i++];
					break;
				case 2:
					rewards.health = v[i++];
					break;
				case 5:
					message = scr.aStrTab[v[i++]];
					break;
				case 7:
					rewards.add(Item.createItemByKind(v[i], 0, 0, v[i + 1], null));
					i += 2;
					break;
				default:
					i++;
					break;
				}
			}
			Notifier.createMessage(rewards, message, (byte)0, (byte)1);
			break;
		}
		}
	}

	/**
	 * Comparison codes of commands 8 and 9: 0 equal, 1 not equal, 2 greater, 3 greater or
	 * equal, 4 less, 5 less or equal.
	 */
	private static boolean compare(int a, int op, int b)
	{
		switch (op)
		{
		case 1:
			return a != b;
		case 2:
			return a > b;
		case 3:
			return a >= b;
		case 4:
			return a < b;
		case 5:
			return a <= b;
		default:
			return a == b;
		}
	}

	/**
	 * 设置运行状态寄存器
	 * @param guardID
	 */
	private static void setStateRegister(int guardID)
	{
		globalRegs[9] = guardID;
	}

}
