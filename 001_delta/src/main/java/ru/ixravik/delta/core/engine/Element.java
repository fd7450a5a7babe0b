package ru.ixravik.delta.core.engine;

import java.io.Serializable;

/**
 * Элемент разобранной формулы (запись в обратной польской нотации)
 */
public abstract class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Имя элемента: текст параметра, имя функции, оператор, формула
     */
    public abstract String getName();

    /**
     * Приоритет элемента в стеке разбора; у операторов свой, у остальных - приоритет функции
     */
    public int getPriority() {
        return CoreOperator.PRIORITY_DEFAULT;
    }

    /**
     * Очистка накопленных значений элемента
     */
    public void clear() {
    }

    @Override
    public String toString() {
        return getName();
    }
}
