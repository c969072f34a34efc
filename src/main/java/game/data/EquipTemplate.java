/*
 * Loads equipment templates from a table into one array and looks them up by id with a linear scan
 * that returns the first match. findItemClass maps a template's type byte onto the Tint.all entry
 * whose red field equals it. load must run first, since every lookup reads templates.length.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class EquipTemplate {
    public static EquipTemplate[] templates;
    public short id;
    public String name;
    public byte type;
    public short value;

    static {
        EquipTemplate.templates = null;
    }

    public  EquipTemplate() {
        super();
    }

    /**
     * Returns null when no template has this id or no Tint entry matches. It also returns null
     * when the template's type is itself -1, since -1 doubles as the not-found marker.
     */
    public static Tint findItemClass(int arg3) {
        byte v1 = -1;
        Tint v0 = null;
        int v2 = 0;
        while(v2 < EquipTemplate.templates.length) {
            if(EquipTemplate.templates[v2].id != arg3) {
                ++v2;
                continue;
            }

            v1 = EquipTemplate.templates[v2].type;
            break;
        }

        if(((int)v1) != -1) {
            v2 = 0;
            while(v2 < Tint.all.length) {
                if(((int)Tint.all[v2].red) != ((int)v1)) {
                    ++v2;
                    continue;
                }

                v0 = Tint.all[v2];
                break;
            }
        }

        return v0;
    }

    public static void load(String arg5) {
        if(EquipTemplate.templates == null) {
            ByteStream v1 = TableManager.openTable(arg5);
            int v4 = TableManager.skipTableHeader(v1);
            // Records are read in the order id, name, type, value, one template per slot.
            EquipTemplate.templates = new EquipTemplate[v4];
            int v2;
            for(v2 = 0; v2 < v4; ++v2) {
                EquipTemplate.templates[v2] = new EquipTemplate();
                EquipTemplate.templates[v2].id = v1.readShort();
                EquipTemplate.templates[v2].name = v1.readString();
                EquipTemplate.templates[v2].type = v1.readByte();
                EquipTemplate.templates[v2].value = v1.readShort();
            }

            TableManager.closeTable(v1);
        }
    }

    /**
     * Returns -1 when the id is unknown, so a stored value of -1 cannot be told apart from a
     * missing template.
     */
    public static int getValue(int arg1) {
        EquipTemplate v0 = EquipTemplate.findTemplate(arg1);
        return v0 == null ? -1 : ((int)v0.value);
    }

    public static EquipTemplate findTemplate(int arg3) {
        EquipTemplate v0 = null;
        int v1 = 0;
        while(v1 < EquipTemplate.templates.length) {
            if(EquipTemplate.templates[v1].id != arg3) {
                ++v1;
                continue;
            }

            v0 = EquipTemplate.templates[v1];
            break;
        }

        return v0;
    }

}
