/*
 * Reads two config files. One sets AggroManager's resource host and port; the other fills the
 * static server list that find searches by id.
 */
package game.data;

import android.sowrdlengend.main.dangle.AggroManager;
import app.table.ImageCache;
import engine.ConfigReader;
import engine.TextFormat;

public final class ServerEntry {
    public static ServerEntry[] list = null;

    public int id;
    public String name;
    public String address;
    public String extra;
    public byte status;

    public static ServerEntry find(int serverId) {
        for (int i = 0; i < list.length; ++i) {
            if (list[i].id == serverId) {
                return list[i];
            }
        }
        // An unknown id falls back to the first server, so the list must hold at least one row.
        return list[0];
    }

    public static void loadCentre() {
        ConfigReader cfg = new ConfigReader();
        cfg.load(ImageCache.cfgDir + "serverCentre.ini");

        // The ip value must contain a host and a port separated by ':'. A port that is not a
        // number makes parseInt throw NumberFormatException.
        String[] parts = TextFormat.split(cfg.getString("ip"), ":");
        AggroManager.resourceHost = parts[0];
        AggroManager.resourcePort = Integer.parseInt(parts[1]);

        cfg.clear();
    }

    public static void loadList() {
        ConfigReader cfg = new ConfigReader();
        cfg.load(ImageCache.cfgDir + "serverList.ini");

        // Rows are separated by '|' and fields by ','. Each row needs at least id, name and address
        // in that order, and the id must parse as an int.
        String[] rows = TextFormat.split(cfg.getString("ip"), "|");
        int n = rows.length;
        list = new ServerEntry[n];

        for (int i = 0; i < n; ++i) {
            ServerEntry e = new ServerEntry();
            String[] fields = TextFormat.split(rows[i], ",");
            e.id = Integer.parseInt(fields[0]);
            e.name = fields[1];
            e.address = fields[2];
            // Every entry starts with status 1 whatever the config row holds.
            e.status = 1;
            fields[0] = null;
            list[i] = e;
        }

        cfg.clear();
    }
}
