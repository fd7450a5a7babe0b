/*
 * Result of comparing an NSI table's structure with a file's columns. It holds five sets of column
 * names, one for each kind of difference, and a matched flag. Every setter recomputes matched, so
 * the flag is true only while all five sets are null or empty. getMismatchMsg joins the non-empty
 * sets into one Russian message.
 */
package ru.ixravik.delta.psd.nsi.dto;

import java.util.Set;
import java.util.StringJoiner;

import lombok.Getter;

@Getter
public class NsiStructInfo {
    private Set<String> addedCols;
    private Set<String> deletedCols;
    private Set<String> typeMismatchCols; //несовпадение типов полей
    private Set<String> lenMismatchCols;  //различия в длинах полей
    private Set<String> lenLessCols;      //недостаточная длина поля для загрузки файла
    /**
     * Starts as false until a setter runs. A fresh instance therefore reports a mismatch, and its
     * message is just the prefix.
     */
    private boolean matched;

    /**
     * Each setter recomputes matched, so the sets can be assigned in any order.
     */
    public void setAddedCols(Set<String> addedCols) {
        this.addedCols = addedCols;
        calcMatched();
    }

    public void setDeletedCols(Set<String> deletedCols) {
        this.deletedCols = deletedCols;
        calcMatched();
    }

    public void setTypeMismatchCols(Set<String> typeMismatchCols) {
        this.typeMismatchCols = typeMismatchCols;
        calcMatched();
    }

    public void setLenMismatchCols(Set<String> lenMismatchCols) {
        this.lenMismatchCols = lenMismatchCols;
        calcMatched();
    }

    public void setLenLessCols(Set<String> lenLessCols) {
        this.lenLessCols = lenLessCols;
        calcMatched();
    }

    /**
     * A null set and an empty set both count as no difference.
     */
    private void calcMatched() {
        matched = (addedCols == null || addedCols.isEmpty())
                && (deletedCols == null || deletedCols.isEmpty()) &&
                (typeMismatchCols == null || typeMismatchCols.isEmpty()) &&
                (lenMismatchCols == null || lenMismatchCols.isEmpty()) &&
                (lenLessCols == null || lenLessCols.isEmpty());
    }

    /**
     * For example, addedCols {A} and lenLessCols {B} give "Несоответствие структуры НСИ: добавлены
     * поля [A], недостаточная длина полей [B]".
     */
    public String getMismatchMsg() {
        StringJoiner sj = new StringJoiner(", ");
        // An empty string means the structures match.
        if (matched)
            return "";

        if (addedCols != null && !addedCols.isEmpty()) {
            sj.add("добавлены поля " + addedCols);
        }
        if (deletedCols != null && !deletedCols.isEmpty()) {
            sj.add( "удалены поля " + deletedCols);
        }
        if (typeMismatchCols != null && !typeMismatchCols.isEmpty()) {
            sj.add( "различия в типах полей " + typeMismatchCols);
        }
        if (lenMismatchCols != null && !lenMismatchCols.isEmpty()) {
            sj.add( "различия в длинах полей " + lenMismatchCols);
        }
        if (lenLessCols != null && !lenLessCols.isEmpty()) {
            sj.add( "недостаточная длина полей " + lenLessCols);
        }

        // Only the non-empty sets appear, always in the fixed order above.
        return "Несоответствие структуры НСИ: " + sj;
    }

}
