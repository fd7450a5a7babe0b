/*
 * Group of elements rendered as a braced, comma-separated list; clearing is delegated to
 * CoreFactory for the whole list.
 */
package ru.ixravik.delta.core.engine;

import java.util.List;

public class ElementGroup extends Element {
    private final List<Element> elements;

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // Rendering stops at the first ElementFormula, so the elements [a, b, formula, c] give
        // "{a,b}". A builder length above 1 means an entry already follows the brace, so a comma
        // is needed.
        for (Element element : elements) {
            if (element instanceof ElementFormula) {
                break;
            }
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(element.toString());
        }
        return sb.append('}').toString();
    }

    @Override
    public void clear() {
        CoreFactory.clear(elements);
    }

    ElementGroup(final List<Element> elements) {
        this.elements = elements;
    }

    public List<Element> getElements() {
        return elements;
    }
}
