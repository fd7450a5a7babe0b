/*
 * Holds a formula's text, its optional code, its own Macro and its nested formulas, and answers
 * questions about comp parameters across that whole tree. Macro and comp substitution calls go to
 * the own macro first and then recursively to each nested formula. getXY turns a character offset
 * into a 1-based line and column, which getPosition formats for messages. EMPTY is a shared
 * placeholder whose comp queries answer false and whose setters do nothing; its getXY throws for
 * any offset because its text is empty.
 */
package ru.ixravik.delta.core.engine;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ElementFormula extends Element {
    static final ElementFormula EMPTY = new ElementFormula("", "empty", null, null) {
        @Override
        boolean containsComp() {
            return false;
        }

        @Override
        boolean containsComp(String name) {
            return false;
        }

        @Override
        void setMacro(Map<String, String> colMap) {
        }

        @Override
        void setComp(Map<String, String> colMap) {
        }

        @Override
        void setComp(Map<String, String> colMap, String strcode, String keyr) {
        }
    };

    private final String formula;
    private final String scode;
    private final Macro macro;
    private final List<ElementFormula> elementFormulaList;
    // признак наличия макроса
    private Boolean existMacro;
    // текст формулы, разбитый построчно
    private String[] textByLine;

    @Override
    public String getName() {
        return formula;
    }

    @Override
    public void clear() {
        if (elementFormulaList != null) {
            for (ElementFormula elementFormula : elementFormulaList) {
                elementFormula.clear();
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException unless 0 <= pos < formula length. Each line that pos
     * reaches past is skipped: non-blank lines reduce pos by their length, blank ones do not, and
     * line grows by one in both cases. The loop stops at the first line longer than the remaining
     * pos, and the result is a 1-based line and column.
     */
    public XY getXY(int pos) {
        Objects.checkIndex(pos, formula.length());
        int line = 1;
        int first = 1;
        boolean findFirst = true;
        if (textByLine == null) {
            textByLine = formula.replace("\r", "").split("\n");
        }
        for (String text : textByLine) {
            if (pos < text.length()) break;
            if (text.trim().length() == 0) {
                if (findFirst) first++;
            } else {
                pos -= text.length();
                findFirst = false;
            }
            line++;
        }
        // Only when no blank line precedes the text is the column adjusted: a leading '-' moves it
        // one left and a leading '{' one right. The test reads the formula's first character, not
        // the first character of the found line.
        if (first == 1) {
            switch (formula.charAt(0)) {
                case '-':
                    pos--;
                    break;
                case '{':
                    pos++;
                    break;
            }
        }
        return new XY(line, pos + 1);
    }

    public String getPosition(int pos) {
        XY xy = getXY(pos);
        StringBuilder sb = new StringBuilder();
        if (scode != null) {
            sb.append("scode=").append(scode).append("; ");
        }
        sb.append("строка=").append(xy.line).append("; ")
                .append("столбец=").append(xy.pos).append(';');
        return sb.toString();
    }

    /**
     * True when this formula's macro has a comp set, even an empty one, or when any nested formula
     * reports one. The result is cached in existMacro after the first call.
     */
    boolean containsComp() {
        if (existMacro == null) {
            if (macro != null && macro.compSet != null) {
                return existMacro = true;
            }
            if (elementFormulaList != null) {
                for (ElementFormula elementFormula : elementFormulaList) {
                    if (elementFormula.containsComp()) {
                        return existMacro = true;
                    }
                }
            }
            existMacro = false;
        }
        return existMacro;
    }

    /**
     * Uses the cached flag first, so trees without comps skip the search. It then looks for the
     * name in the own comp set and, depth-first, in nested formulas. The name must be non-null
     * whenever a comp set is searched, because equals is called on it.
     */
    boolean containsComp(String name) {
        if (containsComp()) {
            if (macro != null && macro.compSet != null) {
                if (containsComp(macro.compSet, name)) {
                    return true;
                }
            }
            if (elementFormulaList != null) {
                for (ElementFormula elementFormula : elementFormulaList) {
                    if (elementFormula.containsComp(name)) {
                        return existMacro = true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gathers comp names from the own macro and, recursively, from nested formulas into a new set,
     * so duplicates across levels collapse. A formula without comps returns the shared immutable
     * empty set.
     */
    Set<String> getCompName() {
        if (containsComp()) {
            Set<String> result = new HashSet<>();
            if (macro != null && macro.compSet != null) {
                for (ElementParameterComp element : macro.compSet) {
                    result.add(element.getName());
                }
            }
            if (elementFormulaList != null) {
                for (ElementFormula elementFormula : elementFormulaList) {
                    result.addAll(elementFormula.getCompName());
                }
            }
            return result;
        } else {
            return Collections.emptySet();
        }
    }

    void setMacro(Map<String, String> colMap) {
        if (macro != null) {
            macro.setMacro(colMap);
        }
        if (elementFormulaList != null) {
            for (ElementFormula elementFormula : elementFormulaList) {
                elementFormula.setMacro(colMap);
            }
        }
    }

    void setComp(Map<String, String> colMap) {
        if (macro != null) {
            macro.setComp(colMap);
        }
        if (elementFormulaList != null) {
            for (ElementFormula elementFormula : elementFormulaList) {
                elementFormula.setComp(colMap);
            }
        }
    }

    void setComp(Map<String, String> colMap, String strcode, String keyr) {
        if (macro != null) {
            macro.setComp(colMap, strcode, keyr);
        }
        if (elementFormulaList != null) {
            for (ElementFormula elementFormula : elementFormulaList) {
                elementFormula.setComp(colMap, strcode, keyr);
            }
        }
    }

    private static boolean containsComp(Set<ElementParameterComp> compSet, String name) {
        for (ElementParameterComp element : compSet) {
            if (name.equals(element.getName())) {
                return true;
            }
        }
        return false;
    }

    ElementFormula(final String formula, final String scode, final Macro macro, final List<ElementFormula> elementFormulaList) {
        this.formula = formula;
        this.scode = scode;
        this.macro = macro;
        this.elementFormulaList = elementFormulaList;
    }

    public String getFormula() {
        return formula;
    }

    public String getScode() {
        return scode;
    }

    /**
     * 1-based line and column built only by getXY.
     */
    public static class XY {
        final int line;
        final int pos;

        private XY(final int line, final int pos) {
            this.line = line;
            this.pos = pos;
        }
    }

}
