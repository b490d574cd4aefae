/*
 * Backs key lookup with a HashMap from key to node: findNode and contains read it instead of
 * walking the list, and remove drops the key from it after unlinking.
 */
package app.linked;

import java.util.HashMap;

public class HashedLinkedMap<K, V> extends LinkedEntryMap<K, V> {
    private HashMap<K, Node<K, V>> index = new HashMap<>();

    @Override
    public V remove(K key) {
        V result = super.remove(key);
        index.remove(key);
        return result;
    }

    public boolean contains(K key) {
        return index.containsKey(key);
    }

    @Override
    protected Node<K, V> findNode(K key) {
        return index.get(key);
    }
}
