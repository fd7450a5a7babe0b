/*
 * Maps each subdirectory kind to separate names for incoming and outgoing traffic.
 */
package ru.ixravik.delta.foiv.profile.enums;

public enum ItvSubDir {
    DIR_BASE("request", "answer"),
    DIR_ERROR("wrong_request", "wrong_answer");

    private final String input;
    private final String output;

    ItvSubDir(String input, String output) {
        this.input = input;
        this.output = output;
    }

    /**
     * DIR_BOTH yields an empty string, DIR_ERROR.getSubDir(DIR_OUT) gives "wrong_answer", and a
     * null direction throws NullPointerException from the switch.
     */
    public String getSubDir(ItvDir direction) {
        switch (direction) {
            case DIR_IN:
                return input;
            case DIR_OUT:
                return output;
            case DIR_BOTH:
                break;
        }
        return "";
    }
}
