/*
 * Stores a warehouse delivery and moves it to and from a ByteStream. The record holds a marker
 * byte, itemId, the health, energy and morale values, an item list saved through SaveManager, and
 * an array of extra ids; write and read use the same field order. Entries waiting to be handed
 * over sit in the static pendingList, and flushPending delivers them from the front as messages.
 */
package android.sowrdlengend.main.dangle;

import engine.ByteStream;
import engine.ObjectList;
import game.data.PooledBuffer;

public final class WarehouseData
{
    public PooledBuffer data         = null;
    public int      itemId       = 0;
    public ObjectList links       = null;
    /**
     * Ids written after the items; null when the stream held none, and cleared once the entry is
     * delivered.
     */
    public int[]     extraIds   = null;
    public static ObjectList pendingList = new ObjectList();
    
    /**
     * Reads what write produces: a marker byte, then, only when it is 1, itemId, health, energy,
     * morale, the item count and items, and the extra id count and ids. Any other marker returns
     * null and reads nothing more.
     */
    public static WarehouseData read(ByteStream stream)
    {
        byte isNull = stream.readByte();
        if (isNull == 1)
        {
            WarehouseData variable = new WarehouseData();
            variable.data = new PooledBuffer();
            variable.itemId = stream.readInt();
            variable.data.health = stream.readInt();
            variable.data.energy = stream.readInt();
            variable.data.morale = stream.readInt();
            int listLength = stream.readInt();
            for (int count = 0; count < listLength; count += 1)
            {
                Item item = SaveManager.loadObject(stream);
                ((PooledBuffer)variable.data).items.add(item);
            }
            listLength = stream.readInt();
            // A count of 0 or less leaves extraIds null, matching the 0 that write stores for a
            // null array.
            if (listLength > 0)
            {
                variable.extraIds = new int[listLength];
                for (int count = 0; count < listLength; count += 1)
                {
                    variable.extraIds[count] = stream.readInt();
                }
                return variable;
            }
            return variable;
        }
        return null;
    }
    
    /**
     * Writes the 0 marker alone when data is null. A null item list or extraIds array is written
     * as count 0, which read turns into no items and a null array.
     */
    public static void write(WarehouseData object, ByteStream stream)
    {
        if (object.data != null)
        {
            stream.writeByte((byte) 1);
            stream.writeInt(object.itemId);
            stream.writeInt(object.data.health);
            stream.writeInt(object.data.energy);
            stream.writeInt(object.data.morale);
            if (object.data.items != null)
            {
                int count = object.data.items.size;
                stream.writeInt(count);
                for (int i = 0; i < count; i += 1)
                {
                    SaveManager.saveObject((Item) object.data.items.items[i], stream);
                }
            }
            else
            {
                stream.writeInt(0);
            }
            if (object.extraIds != null)
            {
                int length = object.extraIds.length;
                stream.writeInt(length);
                for (int i = 0; i < length; i += 1)
                {
                    stream.writeInt(object.extraIds[i]);
                }
            }
            else
            {
                stream.writeInt(0);
            }
        }
        else
        {
            stream.writeByte((byte) 0);
        }
    }
    
    /**
     * Delivers pending entries in order; the first entry that has no data or cannot be delivered
     * stops the loop and stays at the front for a later call.
     */
    public static void flushPending(BattleUnit dude)
    {
        if(pendingList != null){
	        while (pendingList.size > 0)
	        {
	            WarehouseData warehouse = ((WarehouseData)pendingList.items[0]);
	            boolean removed = false;
	            if (warehouse.data != null && Notifier.createMessage(warehouse.data, "仓库", (byte) 0, (byte) 2) != null)
	            {
	                // Each delivered entry triggers a monster update, and a save through
	                // SaveManager.updateSave(12) follows once it leaves the queue.
	                AggroManager.requestMonsterUpdate();
	                warehouse.extraIds = null;
	                removed = true;
	            }
	            if (removed == true)
	            {
	                pendingList.removeAt(0);
	                byte save = SaveManager.saveSlot;
	                SaveManager.updateSave(12);
	            }
	            else
	            {
	                break;
	            }
	        }
        }
    }
}
