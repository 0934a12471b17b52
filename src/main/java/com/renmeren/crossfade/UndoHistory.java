package com.renmeren.crossfade;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of states with a current position; pushing a state drops the states that could be redone.
 */
public class UndoHistory<T> {
    private List<T> states = new ArrayList<>();
    private int current = -1;

    /**
     * Adds a state after the current one, unless it equals the current one.
     */
    void push(T state) {
        if (current >= 0 && states.get(current).equals(state)) {
            return;
        }
        while (states.size() > current + 1) {
            states.remove(states.size() - 1);
        }
        states.add(state);
        current++;
    }

    boolean canUndo() {
        return current > 0;
    }

    boolean canRedo() {
        return current < states.size() - 1;
    }

    T undo() {
        return states.get(--current);
    }

    T redo() {
        return states.get(++current);
    }

    @Override
    public String toString() {
        return "History[" + (current + 1) + "/" + states.size() + "]";
    }
}
