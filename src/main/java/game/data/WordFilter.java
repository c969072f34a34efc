/*
 * Returns 1 or 0 as a byte rather than a boolean. The word list is read on the first enabled call
 * and kept in a static array for later calls.
 */
package game.data;

import android.sowrdlengend.main.dangle.DorrevikSdk;
import app.table.TableManager;
import engine.ByteStream;

/**
 * 屏蔽词检查：从 errorStr 表读取屏蔽词，containsBlockedWord 做一次 String.indexOf 扫描。
 * 仅在 DorrevikSdk.maxRetries == 4 时启用。
 */
public final class WordFilter {
    public static String[] blockedWords = null;
    public static byte loaded = 0x0;

    public  WordFilter() {
        super();
    }

    public static byte containsBlockedWord(String str) {
        int vI = 0;
        if (DorrevikSdk.maxRetries != 4) {
            return (byte) 0;
        }

        if (WordFilter.blockedWords == null) {
            // 首次调用置标志并读表
            WordFilter.loaded = 1;
            ByteStream vStream = TableManager.openTable(TableManager.errorStrPath);
            if (vStream != null) {
                int vCount = TableManager.skipTableHeader(vStream);
                WordFilter.blockedWords = new String[vCount];
                for (vI = 0; vI < vCount; ++vI) {
                    WordFilter.blockedWords[vI] = vStream.readString();
                }
                TableManager.closeTable(vStream);
            }
        }

        if (WordFilter.blockedWords != null) {
            for (vI = 0; vI < WordFilter.blockedWords.length; ++vI) {
                // This is a plain substring match, so a blocked word inside a longer word also
                // matches.
                if (str.indexOf(WordFilter.blockedWords[vI]) >= 0) {
                    return 1;
                }
            }
            return (byte) 0;
        }

        return (byte) 0;
    }
}
