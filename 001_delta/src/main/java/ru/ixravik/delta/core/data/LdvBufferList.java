/*
 * Keeps LdvBuffer records in a list that stays sorted by the InDex string, in String.compareTo
 * order, when filled through ValueArrayInsert, so keyed reads can use binary search. Every List
 * method passes straight to the wrapped list. The exact read, the insert-or-replace and the prefix
 * check all start from ValueArraySeek, which gives the slot of a matching key or the slot where
 * that key would go.
 */
package ru.ixravik.delta.core.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class LdvBufferList implements List<LdvBuffer> {

    /**
     * The keyed methods assume this list is sorted by InDex; the plain add and set methods do not
     * keep that order.
     */
    private final List<LdvBuffer> listLdvBuffer;

    public LdvBufferList() {
        this.listLdvBuffer = new ArrayList<>();
    }

    /**
     * Wraps the given list itself, so changes made through either reference are seen by both; it
     * must already be sorted for keyed lookups to work.
     */
    public LdvBufferList(List<LdvBuffer> listLdvBuffer) {
        this.listLdvBuffer = listLdvBuffer;
    }

    @Override
    public int size() {
        return listLdvBuffer.size();
    }

    @Override
    public boolean isEmpty() {
        return listLdvBuffer.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return listLdvBuffer.contains(o);
    }

    @Override
    public Iterator<LdvBuffer> iterator() {
        return listLdvBuffer.iterator();
    }

    @Override
    public Object[] toArray() {
        return listLdvBuffer.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return listLdvBuffer.toArray(a);
    }

    @Override
    public boolean add(LdvBuffer e) {
        return listLdvBuffer.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return listLdvBuffer.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return listLdvBuffer.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends LdvBuffer> c) {
        return listLdvBuffer.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends LdvBuffer> c) {
        return listLdvBuffer.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return listLdvBuffer.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return listLdvBuffer.retainAll(c);
    }

    @Override
    public void clear() {
        listLdvBuffer.clear();
    }

    @Override
    public LdvBuffer get(int index) {
        return listLdvBuffer.get(index);
    }

    @Override
    public LdvBuffer set(int index, LdvBuffer element) {
        return listLdvBuffer.set(index, element);
    }

    @Override
    public void add(int index, LdvBuffer element) {
        listLdvBuffer.add(index, element);
    }

    @Override
    public LdvBuffer remove(int index) {
        return listLdvBuffer.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return listLdvBuffer.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return listLdvBuffer.lastIndexOf(o);
    }

    @Override
    public ListIterator<LdvBuffer> listIterator() {
        return listLdvBuffer.listIterator();
    }

    @Override
    public ListIterator<LdvBuffer> listIterator(int index) {
        return listLdvBuffer.listIterator(index);
    }

    @Override
    public List<LdvBuffer> subList(int fromIndex, int toIndex) {
        return listLdvBuffer.subList(fromIndex, toIndex);
    }

    /**
     * Значение по точному индексу или пустая строка, если индекс не найден
     */
    public String f_ldv_get_ValueArray(String index){
        int i = ValueArraySeek(index);
        if (i == listLdvBuffer.size())
            return "";
        LdvBuffer buffer = listLdvBuffer.get(i);
        // The seek may land on the next greater key, so equality is checked again; for example,
        // "b" in ["a","c"] lands on "c" and the method returns "".
        if (buffer.InDex.equals(index))
            return buffer.sval;
        return "";
    }

    /**
     * Вставка в отсортированный массив с заменой элемента с тем же индексом
     */
    public int ValueArrayInsert(LdvBuffer buffer){
        int is = ValueArraySeek(buffer.InDex);
        // Appending past the end, replacing an equal key, or shifting a greater element right all
        // keep the order, and keys stay unique when they are added only here.
        if (is == listLdvBuffer.size()) listLdvBuffer.add(is, buffer);
        else if (listLdvBuffer.get(is).InDex.equals(buffer.InDex)) listLdvBuffer.set(is, buffer);
        else listLdvBuffer.add(is, buffer);
        return is;
    }

    /** Проверка на наличие элемента, индекс которого начинается с index
     *
     * @param index начало искомого индекса
     * @return номер вхождения в массиве или -1 если не найден
     */
    public int ValueInArray(String index){
        int i = ValueArraySeek(index);
        if (i == listLdvBuffer.size())
            return -1;
        else if (!listLdvBuffer.get(i).InDex.startsWith(index)) return -1;
        return i;
    }

    // поиск позиции К в массиве
    private int ValueArraySeek(String index){
        // Returns the index of an equal InDex, otherwise that of the first greater one, or size
        // when none is greater.
        int is = listLdvBuffer.size(),
                p1 = 0,
                p2 = is - 1,
                j = 1,
                k, c;
        if (is == 0) return 0;
        else if (is == 1) return listLdvBuffer.get(0).InDex.compareTo(index) >= 0 ? 0 : 1;
        k = is / 2;
        while (j > 0){
            switch (sign(listLdvBuffer.get(k).InDex.compareTo(index))){
                case -1: p1 = k + 1;
                    break;
                // p2 stays at k rather than k-1 because k may itself be the insertion slot.
                case 1: p2 = k;
                    break;
                default: return k;
            }
            c = k;
            k = (p2 - p1) / 2 + p1;
            // Stops once the midpoint stops moving or reaches size; for example, "d" in ["a","c"]
            // gives p1=2 and (1-2)/2 truncates to 0, so k=2.
            if (k == is || c == k) break;
            j++;
        }
        return k;
    }

    /**
     * Folds compareTo results of any magnitude into -1, 0 or 1 for the switch cases.
     */
    private static int sign(int x){
        return (x > 0) ? 1 : ((x < 0) ? -1 : 0);
    }

}
