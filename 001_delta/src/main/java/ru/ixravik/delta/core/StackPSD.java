/*
 * Holds a stack of strings whose get returns an empty string, after a debug log, instead of
 * failing for an out-of-range index. Its sub-lists are views that read and write through to it; a
 * view's get strips the value with MainLogic.zRemS for a non-negative index and returns it raw for
 * a negative one.
 */
package ru.ixravik.delta.core;

import java.util.AbstractList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.base.Stack;
import ru.ixravik.delta.base.SubListRangeCheck;

class StackPSD extends Stack<String> {
    private static final Logger log = LoggerFactory.getLogger(StackPSD.class);

    private static final long serialVersionUID = 272332216477734120L;
    static final StackPSD EMPTY_LIST = new StackPSD(0);
    /**
     * Sentinel index that asks a view for its element 0 unstripped, since -0 is the same as 0.
     */
    static final int ZERO_NO_REMS = Integer.MIN_VALUE;

    StackPSD(int initialCapacity)
    {
        super(initialCapacity);
    };
    StackPSD() {};

    @Override
    public String get(int index) {
        if (index < 0 || index >= size()) {
            if (log.isDebugEnabled()) {
                log.debug("Array index out of range: {}", index);
            }
            return "";
        } else
            return super.get(index);
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex)
    {
        SubListRangeCheck.subListRangeCheck(fromIndex, toIndex, size());
        return new SubList(this, fromIndex, toIndex);
    }

    private static class SubList extends AbstractList<String> {

        /**
         * The StackPSD that made the first view; nested views index it directly, so an
         * out-of-range read gives an empty string.
         */
        private final AbstractList<String> root;
        private final int offset;
        protected int size;

        private SubList(AbstractList<String> root, int fromIndex, int toIndex) {
            this.root = root;
            offset = fromIndex;
            size = toIndex - fromIndex;
        }

        public String get(int index) {
            final boolean rems;

            // For example get(2) returns zRemS of root element offset+2, get(-2) returns that
            // element raw, and get(ZERO_NO_REMS) returns element offset raw; the index is not
            // checked against this view's size.
            if (index >= 0)
                rems = true;
            else if (index == ZERO_NO_REMS) {
                rems = false;
                index = 0;
            } else {
                rems = false;
                index = -index;
            }

            final String result = root.get(offset + index);
            return rems ? MainLogic.zRemS(result) : result;
        }

        public int size() {
            return size;
        }

        public String set(int index, String element) {
            return root.set(offset + index, element);
        }

        /**
         * Offsets add up, so a nested view still indexes root directly.
         */
        public List<String> subList(int fromIndex, int toIndex) {
            SubListRangeCheck.subListRangeCheck(fromIndex, toIndex, size);
            return new SubList(root, offset + fromIndex, offset + toIndex);
        }
    }
}
