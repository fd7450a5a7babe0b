package ru.ixravik.delta.base;

import java.util.ArrayList;

/* для работы со стеком и переходниками
 * public Stack<String> m = new Stack<String>();
 * m.push(s);
 * m.remove_last();
 * m.remove_last(3);
 * m.peek();
 * m.pop();
 * */
public class Stack<E> extends ArrayList<E> {
	private static final long serialVersionUID = 2784601813128132736L;

	public Stack(int initialCapacity) {
		super(initialCapacity);
	}

	public Stack() {
		super(16);
	}

	/**
	 * pushes an element onto the stack
	 */

	public E push(E object) {
		add(object);
		return object;
	}

    /**
    * Pops item from stack
    */

	public E pop() {
		// On an empty stack len is -1, so get throws IndexOutOfBoundsException and the finally
		// block's remove(-1) throws too. Otherwise the top element is read before it is removed.
		int len = size() - 1;
		try {
			return get(len);
		} finally {
			remove(len);
		}
	}

    /**
    * peek item from stack
    */
	public E peek() {
		return get(size() - 1);
	}

	public void remove_last(int totalLast) {
		int size = size();
		// totalLast must be between 0 and size(); a larger value gives a negative start index and
		// throws.
		this.removeRange(size - totalLast, size);
	}

	public void remove_last() {
		remove_last(1);
	}

}
