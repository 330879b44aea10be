/*
 * Declares state, reset, lookup, fetch and put operations; implementers supply every behaviour.
 */
package unnamed;

public interface ObjectStore {
   void setState(int state);
   void reset();
   Object lookup(Class<?> cls, int i);
   Object fetch();
   <T> void put(T t);
}
