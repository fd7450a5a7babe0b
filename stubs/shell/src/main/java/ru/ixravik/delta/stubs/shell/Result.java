package ru.ixravik.delta.stubs.shell;

/**
 * Part of the shell stand-in: the shell's answer envelope as the plugins read it (resultCode 0 is
 * success, message, data).
 */
public record Result(int resultCode, String message, Object data) {

    static Result ok(Object data) {
        return new Result(0, null, data);
    }

    static Result error(String message) {
        return new Result(1, message, null);
    }
}
