/*
 * Loads game data tables in one of two modes, chosen by ImageCache.bufferMode. When bufferMode is
 * 0, each table is opened as its own asset file. Otherwise loadTableIndex unpacks table.bin once
 * and records where each named table starts inside a single shared stream. In that mode openTable
 * returns that same stream, moved to the table's offset. skipTableHeader steps past a table's
 * field list and gives its row count, which loadShortTable and loadIntTable use to fill lookup
 * arrays. findNameByByte and findNameByInt then search those arrays. loadTableIndex must run
 * before any openTable call in buffered mode, and the lookup tables must be loaded before they are
 * searched.
 */
package app.table;

import game.data.IndexedStrings;

import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.DorrevikSdk;

import engine.ByteStream;
import engine.GeneralUtils;
import engine.ObjectList;

import java.io.File;
import java.util.HashMap;

public final class TableManager {

    /**
     * Filled once by loadShortTable and searched by findNameByByte.
     */
    public static IndexedStrings shortTable = null;

    /**
     * Filled once by loadIntTable and searched by findNameByInt.
     */
    public static IndexedStrings intTable = null;

    public static ObjectList pendingCall = new ObjectList();

    public static final String objPath = ImageCache.basePath + "tb_obj.bin";

    public static final String aiSetPath = ImageCache.basePath + "tb_aiset.bin";

    public static final String nameListPath = ImageCache.basePath + "tb_namelst.bin";

    public static final String itemEquipPath = ImageCache.basePath + "tb_itemequip.bin";

    public static final String itemRareEquipPath = ImageCache.basePath + "tb_itemrareequip.bin";

    public static final String itemWastePath = ImageCache.basePath + "tb_itemwaste.bin";

    public static final String itemOtherPath = ImageCache.basePath + "tb_itemother.bin";

    public static final String itemSuitEffectPath = ImageCache.basePath + "tb_itemsuiteffect.bin";

    public static final String itemFallPath = ImageCache.basePath + "tb_itemfall.bin";

    public static final String rareItemFallPath = ImageCache.basePath + "tb_rareitemfall.bin";

    public static final String itemNamePath = ImageCache.basePath + "tb_itemname.bin";

    public static final String forgeIncreasePath = ImageCache.basePath + "tb_forgeincrease.bin";

    public static final String skillPath = ImageCache.basePath + "tb_skill.bin";

    public static final String objSkillPath = ImageCache.basePath + "tb_objskill.bin";

    public static final String attrPointGainPath = ImageCache.basePath + "tb_attrpointgain.bin";

    public static final String skillTreeSwordPath = ImageCache.basePath + "tb_skilltree_sword.bin";

    public static final String skillTreeDoubleSwordPath = ImageCache.basePath + "tb_skilltree_doublesword.bin";

    public static final String skillTreeNormalPath = ImageCache.basePath + "tb_skilltree_normal.bin";

    public static final String skillTreeNormal2Path = ImageCache.basePath + "tb_skilltree_normal2.bin";

    public static final String taskPath = ImageCache.basePath + "tb_task.bin";

    public static final String storePath = ImageCache.basePath + "tb_store.bin";

    public static final String actorPath = ImageCache.basePath + "tb_rune.bin";

    public static final String expPath = ImageCache.basePath + "tb_exp.bin";

    public static final String changeEquipPath = ImageCache.basePath + "tb_changeequip.bin";

    public static final String taskRewardPath = ImageCache.basePath + "tb_taskreward.bin";

    public static final String bossPath = ImageCache.basePath + "tb_boss.bin";

    public static final String tearSurePath = ImageCache.basePath + "tb_tearsure.bin";

    public static final String bigMapPath = ImageCache.basePath + "tb_bigmap.bin";

    public static final String mapInfoPath = ImageCache.basePath + "tb_mapinfo.bin";

    public static final String transportPath = ImageCache.basePath + "tb_transport.bin";

    public static final String wantedPath = ImageCache.basePath + "tb_wanted.bin";

    public static final String forgeSuccessPath = ImageCache.basePath + "tb_forgesuccess.bin";

    public static final String forgeWastePath = ImageCache.basePath + "tb_forgewaste.bin";

    public static final String rewardBoxPath = ImageCache.basePath + "tb_rewardbox.bin";

    public static final String directionPath = ImageCache.basePath + "tb_direction.bin";

    public static final String decomposPath = ImageCache.basePath + "tb_decompos.bin";

    public static final String questPath = ImageCache.basePath + "tb_achieve.bin";

    public static final String reviveMapInfoPath = ImageCache.basePath + "tb_revivemapinfo.bin";

    public static final String loadTipPath = ImageCache.basePath + "tb_loadtip.bin";

    public static final String moneyShopPath = ImageCache.basePath + "tb_moneyshop.bin";

    public static final String bossInfoPath = ImageCache.basePath + "tb_worldboss.bin";

    public static final String rewardListPath = ImageCache.basePath + "tb_rewardlist.bin";

    public static final String challengePath = ImageCache.basePath + "tb_challenge.bin";

    public static final String challengeRewardPath = ImageCache.basePath + "tb_challengereward.bin";

    public static final String levelExpPath = ImageCache.basePath + "tb_skillmp.bin";

    public static final String statExpPath = ImageCache.basePath + "tb_skillgain.bin";

    public static final String rangePath = ImageCache.basePath + "tb_skillstudyneed.bin";

    public static final String absorbPath = ImageCache.basePath + "tb_absorb.bin";

    public static final String combine2Path = ImageCache.basePath + "tb_combine2.bin";

    public static final String combineGroupPath = ImageCache.basePath + "tb_combinegroup.bin";

    public static final String enchantPath = ImageCache.basePath + "tb_enchant.bin";

    public static final String strongPath = ImageCache.basePath + "tb_strong.bin";

    public static final String qualityIncreasePath = ImageCache.basePath + "tb_qualityincrease.bin";

    public static final String maxStrongCdPath = ImageCache.basePath + "tb_maxstrongcd.bin";

    public static final String qualityPath = ImageCache.basePath + "tb_quality.bin";

    public static final String buyRmbItemPath = ImageCache.basePath + "tb_buyrmbitem.bin";

    public static final String payCentrePath = ImageCache.basePath + "tb_paycentre.bin";

    public static final String payCentre2Path = ImageCache.basePath + "tb_paycentre2.bin";

    public static final String payCentre3Path = ImageCache.basePath + "tb_paycentre3.bin";

    public static final String vipIntroPath = ImageCache.basePath + "tb_vipintro.bin";

    public static final String challengeGroupPath = ImageCache.basePath + "tb_challengegroup.bin";

    public static final String runeExGainPath = ImageCache.basePath + "tb_runeexgain.bin";

    public static final String runeExPath = ImageCache.basePath + "tb_runeex.bin";

    public static final String runeCrystalPath = ImageCache.basePath + "tb_runecrystal.bin";

    public static final String runeLotteryPath = ImageCache.basePath + "tb_runelottery.bin";

    public static final String runeLotteryItemGroupPath = ImageCache.basePath + "tb_runelotteryitemgroup.bin";

    public static final String diamondShopPath = ImageCache.basePath + "tb_diamondshop.bin";

    public static final String diamondShopBagPath = ImageCache.basePath + "tb_diamondshopbag.bin";

    public static final String ttMapInfoPath = ImageCache.basePath + "tb_ttmapinfo.bin";

    public static final String ttFloorInfoPath = ImageCache.basePath + "tb_ttfloorinfo.bin";

    public static final String ttObjPath = ImageCache.basePath + "tb_ttobj.bin";

    public static final String ttItemGroupPath = ImageCache.basePath + "tb_ttitemgroup.bin";

    public static final String qualityCombinePath = ImageCache.basePath + "tb_qualitycombine.bin";

    public static final String strTipPath = ImageCache.basePath + "tb_strtip.bin";

    public static final String mapExitRootPath = ImageCache.basePath + "tb_mapexitroot.bin";

    public static final String dayLoginPath = ImageCache.basePath + "tb_daylogin.bin";

    public static final String mapBotBornXyPath = ImageCache.basePath + "tb_mapbotbornxy.bin";

    public static final String errorStrPath = ImageCache.basePath + "tb_errorstr.bin";

    public static final String bossSkillModePath = ImageCache.basePath + "tb_bossskillmode.bin";

    public static final String nationWarMapInfoPath = ImageCache.basePath + "tb_nationwarmapinfo.bin";

    public static final String npcPath = ImageCache.basePath + "tb_npc.bin";

    public static final String rulePath = ImageCache.basePath + "tb_rule.bin";

    public static final String eventRewardPath = ImageCache.basePath + "tb_eventreward.bin";

    /**
     * Maps a table name to {0, start offset, byte size} inside currentTable; openTable hands out
     * an entry only while element 0 is 0.
     */
    public static HashMap tableIndex = new HashMap();

    /**
     * The single stream that every buffered openTable call repositions and returns, so callers
     * must finish with one table before opening the next.
     */
    public static ByteStream currentTable = null;

    /**
     * Assumes loadShortTable has already run.
     */
    public static String findNameByByte(byte code)
    {
        int i;
        // The search starts at the index equal to the code, on the expectation that keys usually
        // sit at their own index, and runs to the end. A negative code starts at 0.
        for (i = Math.max(code, 0); i < shortTable.keys.length; i++)
            if (shortTable.keys[i] == code)
                return shortTable.values[i];

        // It then wraps around to the entries before the start index. For code 5, indices 5 and up
        // are checked first, then 0 to 4. The result is null when no key matches.
        for (i = 0; i < code && i < shortTable.keys.length; i++)
            if (shortTable.keys[i] == code)
                return shortTable.values[i];

        return null;
    }

    /**
     * Same two-pass search as findNameByByte, over the int-keyed table filled by loadIntTable.
     */
    public static String findNameByInt(int code)
    {
        int i;
        for (i = Math.max(code, 0); i < intTable.keys.length; i++)
            if (intTable.keys[i] == code)
                return intTable.values[i];

        for (i = 0; i < code && i < intTable.keys.length; i++)
            if (intTable.keys[i] == code)
                return intTable.values[i];

        return null;
    }

    public static void loadTableIndex()
    {
        if (ImageCache.bufferMode != 0)
        {
            // While initStep is 0, the packed table.bin is first copied from the assets into
            // dataDir.
            if (DorrevikSdk.initStep == 0)
                ByteStream.writeAssetFile(ImageCache.dataDir + "table.bin", "", "table.bin");
            // An unzip result of 0 is treated as failure. When initStep is 0, the copy and unzip
            // are tried a second time.
            if (ByteStream.unzipInto(AggroManager.fileBasePath + "table.bin", "Res") == 0 && DorrevikSdk.initStep == 0) {

                ByteStream.writeAssetFile(ImageCache.dataDir + "table.bin", "", "table.bin");

                if (ByteStream.unzipInto(AggroManager.fileBasePath + "table.bin", "Res") == 0) {
                    try
                    {
                        // A second failure is only printed; loading goes on and tries to open
                        // whatever is in Res.
                        throw new Exception("解压table.bin失败，无法找到该文件");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            ByteStream stream = ByteStream.openCacheFile("Res" + File.separator + "table.bin");
            if (stream != null)
            {
                currentTable = stream;
                // Each record is a name string, an int byte size and then that many bytes. Only
                // the start offset and size are stored, and the body is skipped, so tables are
                // read lazily later.
                while (stream.position < stream.length)
                {
                    String tableName = stream.readString();
                    int tableSize = stream.readInt();
                    System.out.println("加载表格：" + tableName);
                    tableIndex.put(tableName, new int[] { 0, stream.position, tableSize });
                    stream.skip(tableSize);
                }
            }
        }
    }

    /**
     * Returns null both for a name missing from the index and for an entry whose flag element is
     * not 0.
     */
    public static ByteStream openTable(String tableName)
    {
        // In unbuffered mode the name is appended to dataDir and opened as a separate asset.
        if (ImageCache.bufferMode == 0)
            return ByteStream.openAsset(ImageCache.dataDir + tableName);

        int[] indexInfo = (int[])tableIndex.get(tableName);
        if (indexInfo != null) {
            if (indexInfo[0] == 0) {
                // Seeking the shared stream moves the read position for every holder of
                // currentTable.
                currentTable.position = indexInfo[1];
                return currentTable;
            }
        }
        else
            GeneralUtils.logIfEnabled(4, "未能找到表格:" + tableName);
        return null;
    }

    /**
     * Reads a byte field count, discards that many bytes, then returns the following short as the
     * row count. For example, the bytes 3, a, b, c followed by the short 12 return 12. A negative
     * count skips nothing.
     */
    public static int skipTableHeader(ByteStream stream) {
        byte fieldCount = stream.readByte();
        for (int i = 0; i < fieldCount; i++) {
            stream.readByte();
        }
        return stream.readShort();
    }

    /**
     * Loads only on the first call; later calls return at once even with a different path. Each
     * row is a short key followed by a string.
     */
    public static void loadIntTable(String path) {
        if (intTable != null)
            return;
        ByteStream stream = openTable(path);
        int count = skipTableHeader(stream);
        intTable = new IndexedStrings(count);
        for (int i = 0; i < count; i++) {
            intTable.keys[i] = stream.readShort();
            intTable.values[i] = stream.readString();
        }
        closeTable(stream);
    }

    /**
     * Loads only on the first call; each row is a byte key followed by a string.
     */
    public static void loadShortTable(String path) {
        if (shortTable != null)
            return;
        ByteStream stream = openTable(path);
        int count = skipTableHeader(stream);
        shortTable = new IndexedStrings(count);
        for (int i = 0; i < count; i++) {
            shortTable.keys[i] = stream.readByte();
            shortTable.values[i] = stream.readString();
        }
        closeTable(stream);
    }

    /**
     * Calls save only in unbuffered mode; in buffered mode the shared stream is left as is for the
     * next openTable.
     */
    public static void closeTable(ByteStream tableStream) {
        if (ImageCache.bufferMode == 0)
            tableStream.save();
    }

}
