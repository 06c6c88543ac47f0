package com.allevan.android.goevent.goframework.tag;

import java.util.List;

/**
 * A show list's tag formatter that also narrows the days offered, whose query reads the Shows
 * table.
 */
public interface DateTagFormatter {

    /**
     * Appends the bare condition on the show id column, with its values.
     */
    void appendRequestExpression(String idColumn, StringBuilder request, List<String> args);
}
