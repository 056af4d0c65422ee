package com.zendeno.frontend.views.common;

import com.zendeno.core.data.IdLineNumberPair;
import com.zendeno.frontend.ProfilingSession;

import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;

/**
 * Fills the model of a StackTraceList with the frames of a call stack.
 */
public class StackTraceLists {
    public static void fillModel(ProfilingSession session, DefaultListModel model, List<IdLineNumberPair> frames) {
        // Uses the session's symbol table for the method names.
        fillModel(session.getSymbolTable(), model, frames);
    }

    /**
     * @param symbolTable the names of the method ids
     */
    public static void fillModel(Map<Integer, String> symbolTable, DefaultListModel model, List<IdLineNumberPair> frames) {
        // Entries are appended; the model is not cleared first.
        for (IdLineNumberPair frame : frames) {
            // An id missing from the table is shown as "method " followed by the id.
            String name = symbolTable.getOrDefault((int) frame.getId(), "method " + frame.getId());
            // The line number is added only when it is positive, as in "run:42". Every entry is a
            // frame with no icon.
            model.addElement(new StackTraceList.Entry(frame.getLineNumber() > 0 ? name + ":" + frame.getLineNumber() : name, null, true));
        }
    }
}
