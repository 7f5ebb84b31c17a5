/*
 * Picks the later of two run modes in the order BG, FRONT, HOUR_GLASS, DIM, ignoring a null
 * argument and falling back to BG when both are null.
 */
package com.cybetec;

public enum  TaskRunMode {
    BG, FRONT, HOUR_GLASS, DIM;

    public static TaskRunMode max(TaskRunMode first, TaskRunMode second) {
        TaskRunMode result = first;
        if (result == null) {
            result = second;
        } else if (second != null && result.compareTo(second) <= 0) {
            result = second;
        }

        if (result == null) {
            result = BG;
        }
        return result;
    }

}
