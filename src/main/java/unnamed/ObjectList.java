/*
 * Growable array of objects with bounds-checked access by index. elements and size are public, and
 * only the first size slots hold entries. remove and clear null the freed slots. add grows the
 * array in steps of 40 and insert grows it by one slot.
 */
package unnamed;

public final class ObjectList
{
    public Object[] elements;
    public int size;

    public ObjectList()
    {
        this(1);
    }

    public ObjectList(int capacity)
    {
        elements = new Object[capacity];
        size = 0;
    }

    public final Object get(int index)
    {
        if(index < size && index >= 0)
        {
            return elements[index];
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public final void add(Object object)
    {
        if(size >= elements.length)
        {
            // With the default capacity of 1, the second add grows the array to 41 slots.
            grow(elements.length + 40);
        }

        elements[size++] = object;
    }

    /**
     * Shifts the element at index and later ones up by one to make room; an index equal to size
     * appends.
     */
    public final void insert(Object object, int index)
    {
        if(index <= size && index >= 0)
        {
            if(size >= elements.length)
            {
                grow(size + 1);
            }

            // Moves size - index entries up by one slot, so when index equals size nothing moves.
            System.arraycopy(elements, index, elements, index + 1, size - index);
            size++;
            elements[index] = object;
            return;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public final void set(Object object, int index)
    {
        if(index < size && index >= 0)
        {
            elements[index] = object;
            return;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public final void remove(int index)
    {
        if(index < size && index >= 0)
        {
            size--;
            // After size is decremented, size - index is the number of entries after the removed
            // one, so removing index 1 of 4 moves two entries down.
            System.arraycopy(elements, index + 1, elements, index, size - index);
            // Clears the now duplicated last slot so the array keeps no stale reference.
            elements[size] = null;
            return;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public final void clear()
    {
        int index = size;

        // Nulls slots from size - 1 down to 0, then resets size.
        do
        {
            if(--index < 0)
            {
                break;
            }

            elements[index] = null;
        }
        while(true);

        size = 0;
    }

    public final int remainingCapacity()
    {
        return elements.length - size;
    }

    /**
     * Copies the whole current array, so capacity must be at least elements.length or arraycopy
     * throws.
     */
    public final void grow(int capacity)
    {
        Object[] resizedArray = new Object[capacity];
        System.arraycopy(elements, 0, resizedArray, 0, elements.length);
        elements = null;
        elements = resizedArray;
    }
}
