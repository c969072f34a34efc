package engine;

/**
 * Growable array of references. Only items[0..size) hold elements; callers read both fields
 * directly.
 */
public final class ObjectList
{
    public Object items[];
    public int size;

    public ObjectList()
    {
        items = null;
        size = 0;
        items = new Object[10];
        size = 0;
    }

    // The requested capacity is ignored; a fixed initial capacity is used.
    public ObjectList(int i)
    {
        items = null;
        size = 0;
        items = new Object[20];
        size = 0;
    }

    /**
     * Grows to exactly i slots when i reaches the current length, copying the first size entries.
     * Smaller requests leave the array unchanged.
     */
    private void ensureCapacity(int i)
    {
        try
        {
            if(i >= items.length)
            {
                Object newItems[] = new Object[i];
                for(int j = 0; j < size; j++)
                    newItems[j] = items[j];

                items = newItems;
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuilder()).append("NXSDK:error ensureCapacity:").append(i).toString());
        }
    }

    // Removes and returns the element at index i, or null when the index is out of range.
    public final Object removeAt(int i)
    {
        if(i >= size || i < 0)
            return null;
        Object obj = items[i];
        // Shifts later elements left by one. The j + 1 bound keeps the last slot from reading past
        // the array.
        for(int j = i; j < size; j++)
            if(j + 1 < items.length)
                items[j] = items[j + 1];

        size--;
        return obj;
    }

    // Clears the used slots.
    public final void clear()
    {
        for(int i = 0; i < size; i++)
            items[i] = null;

        size = 0;
    }

    public final void insert(Object obj, int i)
    {
        if(i < 0)
            return;
        // Grows by 10 when only one free slot remains, e.g. size 19 with length 20 becomes length
        // 29.
        if(i >= items.length || size + 1 >= items.length)
            ensureCapacity(size + 10);
        for(int j = size; j > i; j--)
            items[j] = items[j - 1];

        size++;
        items[i] = obj;
    }

    public final boolean add(Object obj)
    {
        // Grows by 10 before storing, so a full array of 10 becomes 20.
        if(size >= items.length)
            ensureCapacity(size + 10);
        items[size++] = obj;
        return true;
    }

    // Returns the index of obj (by identity), or -1.
    public final int indexOf(Object obj)
    {
        for(int i = 0; i < size; i++)
            if(items[i] == obj)
                return i;

        return -1;
    }

    // Clears every slot of the backing array.
    public final void clearAll()
    {
        for(int i = 0; i < items.length; i++)
            items[i] = null;

        size = 0;
    }

    // Clears the list and drops the backing array.
    public final void init()
    {
        clearAll();
        // Any later call that reads items throws NullPointerException.
        items = null;
    }

    public final boolean remove(Object obj)
    {
        // Returns false when obj is absent, because removeAt(-1) returns null. It also returns false
        // when the matched element is itself null.
        return removeAt(indexOf(obj)) != null;
    }
}
