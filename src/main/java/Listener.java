/**
 * The game's list of level objects. size is public and always the count of items held.
 */
public final class Listener {
    public int size = 0;
    private Behavior[] items;

    public Listener() {
        this(8);
    }

    public Listener(int capacity) {
        items = new Behavior[capacity > 0 ? capacity : 1];
    }

    public void add(Behavior item) {
        if (size == items.length) {
            // Storage doubles when full. Capacity is at least 1, so the doubling always grows it.
            Behavior[] grown = new Behavior[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public Behavior get(int index) {
        return items[index];
    }

    /**
     * Removes the first occurrence; the items after it move down one.
     */
    public void remove(Behavior item) {
        for (int i = 0; i < size; i++) {
            // Matches by identity, not equals.
            if (items[i] == item) {
                System.arraycopy(items, i + 1, items, i, size - i - 1);
                // Clearing the freed slot drops the list's reference to the last item.
                items[--size] = null;
                return;
            }
        }
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            items[i] = null;
        }
        size = 0;
    }

    /**
     * Shrinks the storage to the count held.
     */
    public void trim() {
        // At least one slot is kept, so add's doubling still grows an empty list.
        Behavior[] trimmed = new Behavior[size > 0 ? size : 1];
        System.arraycopy(items, 0, trimmed, 0, size);
        items = trimmed;
    }
}
