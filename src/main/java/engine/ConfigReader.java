/*
 * Reads an asset of key=value lines into a list of trimmed two-string pairs and looks values up by
 * exact key, as text or as an int. load appends to whatever is already held, and lookups scan in
 * load order, so the first pair with a given key wins. Failed reads and parses are logged rather
 * than thrown.
 */
package engine;

public final class ConfigReader
{
    /**
     * Each element is a String[2] holding key then value.
     */
    public ObjectList entries;

    public ConfigReader()
    {
        entries = new ObjectList();
    }

    /**
     * Returns -1 both when the key is absent and when its value is not a decimal int, e.g.
     * "speed=fast"; a stored -1 looks the same.
     */
    public final int getInt(String s)
    {
        try
        {
            for(int i = 0; i < entries.size; i++)
            {
                String pair[] = (String[])entries.items[i];
                if(pair[0].compareTo(s) == 0)
                    return Integer.parseInt(pair[1]);
            }

        }
        catch(Exception exception)
        {
            GeneralUtils.logIfEnabled(4, (new StringBuilder()).append("\u8BFB\u53D6\u914D\u7F6E\u6587\u4EF6\u952E\u503C\u5F02\u5E38:").append(exception.getMessage()).toString());
        }
        return -1;
    }

    public final void clear()
    {
        entries.clearAll();
        entries.init();
    }

    public final String getString(String s)
    {
        for(int i = 0; i < entries.size; i++)
        {
            String pair[] = (String[])entries.items[i];
            if(pair[0].compareTo(s) == 0)
                return pair[1];
        }

        System.out.println((new StringBuilder()).append("NXConfig\u627E\u4E0D\u5230\u5173\u952Ekey:").append(s).toString());
        // A missing key yields null instead of an exception.
        return null;
    }

    // Loads "key=value" lines from the given asset.
    public final void load(String s)
    {
        ByteStream bytestream = ByteStream.openAsset(s);
        try
        {
            byte data[] = bytestream.readBytes(bytestream.length);
            String s1 = new String(data, "UTF-8");
            bytestream.save();
            int i = 0;
            for(String lines[] = TextFormat.split(s1, "\r\n"); i < lines.length; i++)
            {
                // Splits on the first '=', so "a=b=c" gives key "a" and value "b=c"; lines without
                // '=' add nothing.
                int j = lines[i].indexOf("=");
                if(j == -1)
                {
                    lines[i] = null;
                } else
                {
                    String pair[] = new String[2];
                    pair[0] = lines[i].substring(0, j);
                    pair[1] = lines[i].substring(j + 1, lines[i].length());
                    pair[0] = pair[0].trim();
                    pair[1] = pair[1].trim();
                    entries.add(pair);
                    lines[i] = null;
                }
            }

        }
        catch(Exception exception)
        {
            GeneralUtils.logIfEnabled(4, (new StringBuilder()).append("\u8F7D\u5165\u914D\u7F6E\u6587\u4EF6\u62A5\u9519:").append(exception.getMessage()).toString());
        }
    }
}
