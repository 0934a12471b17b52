package com.renmeren.crossfade;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which actions the user has done (or has been shown a hint for) and how long the user
 * has spent in each mode, across restarts.
 */
class ActionTracker {
    enum UserAction {
        DraggedFromPendingArea, DraggedToPendingArea, DraggedInsideWorkspace, SelectedPart
    }

    static ActionTracker instance;

    private final SharedPreferences preferences;
    private final Set<UserAction> done = EnumSet.noneOf(UserAction.class);
    private final Map<WorkspaceMode, Long> timeInMode = new EnumMap<>(WorkspaceMode.class);
    private WorkspaceMode mode = WorkspaceMode.Unknown;
    private long modeStartMillis = -1;

    private ActionTracker(Context context) {
        preferences = context.getSharedPreferences("actions", Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        instance = new ActionTracker(context);
        instance.load();
    }

    private void load() {
        for (UserAction action : UserAction.values()) {
            if (preferences.getBoolean(action.name(), false)) {
                done.add(action);
            }
        }
        for (WorkspaceMode m : WorkspaceMode.values()) {
            timeInMode.put(m, preferences.getLong("time" + m.name(), 0));
        }
    }

    void save() {
        SharedPreferences.Editor editor = preferences.edit();
        for (UserAction action : done) {
            editor.putBoolean(action.name(), true);
        }
        for (Map.Entry<WorkspaceMode, Long> entry : timeInMode.entrySet()) {
            editor.putLong("time" + entry.getKey().name(), entry.getValue());
        }
        editor.apply();
    }

    /** Adds the time since the last update to the current mode. */
    private void accumulate() {
        long now = SystemClock.uptimeMillis();
        if (modeStartMillis >= 0) {
            timeInMode.put(mode, timeInMode.get(mode) + now - modeStartMillis);
        }
        modeStartMillis = now;
    }

    void setState(WorkspaceMode newMode) {
        accumulate();
        mode = newMode;
    }

    void pause() {
        accumulate();
        modeStartMillis = -1;
    }

    /** Returns the total time in milliseconds spent in the given mode. */
    long trackTimeInMode(WorkspaceMode m) {
        if (m == mode && modeStartMillis >= 0) {
            accumulate();
        }
        return timeInMode.get(m);
    }

    boolean hasDone(UserAction action) {
        return done.contains(action);
    }

    void markDone(UserAction action) {
        done.add(action);
    }

    /** Records an action done by the user. */
    void track(UserAction action) {
        markDone(action);
    }
}
