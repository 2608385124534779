/*
 * Keeps an array-backed, growable list of objects with index access, removal by index or by
 * equality, and insertion; most of the other methods simply forward to get, add or remove. Items
 * always fill slots 0 to size-1, and vacated slots are set to null. No method is synchronized.
 */
package app.ui3;

public final class ItemList {
   private Object[] items;
   private int growthPercent;
   private int size;

   public ItemList() {
      this(10, 75);
   }

   public ItemList(int capacity) {
      this(5, 75);
   }

   public ItemList(int capacity, int growth) {
      this.size = 0;
      this.items = new Object[capacity];
      this.growthPercent = 75;
   }

   public final int size() {
      return this.size;
   }

   public final Object get(int index) {
      if (index >= 0 && index < this.size) {
         return this.items[index];
      } else {
         throw new IndexOutOfBoundsException("the index [" + index + "] is not valid for this list with the size [" + this.size + "].");
      }
   }

   /**
    * Shifts later items one slot left and nulls the old last slot so the removed object is not
    * kept alive; cost grows with the number of items after index.
    */
   public final Object remove(int index) {
      if (index >= 0 && index < this.size) {
         Object item = this.items[index];
         int next = index + 1;

         while(next < this.size) {
            this.items[next - 1] = this.items[next++];
         }

         --this.size;
         this.items[this.size] = null;
         return item;
      } else {
         throw new IndexOutOfBoundsException("the index [" + index + "] is not valid for this list with the size [" + this.size + "].");
      }
   }

   /**
    * Removes from the end so no item has to shift on any step.
    */
   public final void clear() {
      for(int index = this.size - 1; index >= 0; --index) {
         this.remove(index);
      }

   }

   /**
    * When full, capacity grows by growthPercent of the old length, rounded down, and by at least
    * one: at 75, 10 becomes 17, 1 becomes 2 (1 + 0, then raised) and 0 becomes 1.
    */
   public final void add(Object item) {
      if (this.size >= this.items.length) {
         int length = this.items.length;
         int capacity;
         if ((capacity = length + length * this.growthPercent / 100) == length) {
            ++capacity;
         }

         Object[] grown = new Object[capacity];
         int index = 0;

         while(index < this.size) {
            grown[index] = this.items[index++];
         }

         this.items = grown;
      }

      this.items[this.size] = item;
      ++this.size;
   }

   public final Object elementAt(int index) {
      return this.get(index);
   }

   public final Object getItem(int index) {
      return this.get(index);
   }

   /**
    * Returns null on an empty list instead of throwing, unlike get.
    */
   public final Object getLast() {
      return this.size == 0 ? null : this.items[this.size - 1];
   }

   public final void addElement(Object item) {
      this.add(item);
   }

   public final void enqueue(Object item) {
      this.add(item);
   }

   public final Object removeAt(int index) {
      return this.remove(index);
   }

   public final Object take(int index) {
      return this.remove(index);
   }

   /**
    * Removes the first item that equals the given one; keys are rebuilt strings, so identity would not match.
    */
   public final boolean remove(Object item) {
      for(int index = 0; index < this.size; ++index) {
         if (item == null ? this.items[index] == null : item.equals(this.items[index])) {
            this.remove(index);
            return true;
         }
      }

      return false;
   }

   public final boolean removeElement(Object item) {
      return this.remove(item);
   }

   public final boolean removeItem(Object item) {
      return this.remove(item);
   }

   public final boolean removeEntry(Object item) {
      return this.remove(item);
   }

   /**
    * Inserts before the given index, moving later items one place right.
    */
   public final void insertAt(int index, Object item) {
      if (index < 0 || index > this.size) {
         throw new IndexOutOfBoundsException("the index [" + index + "] is not valid for this list with the size [" + this.size + "].");
      }

      this.add(item);
      for(int next = this.size - 1; next > index; --next) {
         this.items[next] = this.items[next - 1];
      }

      this.items[index] = item;
   }

   public final void set(int index, Object item) {
      this.insertAt(index, item);
   }
}
