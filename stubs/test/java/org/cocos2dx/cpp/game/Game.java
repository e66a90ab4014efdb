package org.cocos2dx.cpp.game;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the C++ game (the native library that implements the wrappers' native methods,
 * which is not part of this project). The shadows beside this class take the place of those
 * native methods under Robolectric: the config getters answer what the run set with answer(), and
 * each callback is recorded here for the run to read.
 */
public final class Game {

    /** One native callback: its name and the arguments it came with. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index) {
            return args[index];
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Object> answers = new HashMap<>();

    private Game() {
    }

    /** Forgets the callbacks and the answers of an earlier run. */
    public static synchronized void reset() {
        calls.clear();
        answers.clear();
    }

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    /** What a config getter answers from now on. */
    public static synchronized void answer(String getter, Object value) {
        answers.put(getter, value);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T answerFor(String getter, T fallback) {
        return answers.containsKey(getter) ? (T) answers.get(getter) : fallback;
    }

    /** The callbacks of that name so far, in order. */
    public static synchronized List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                result.add(call);
            }
        }
        return result;
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /**
     * Waits until count callbacks of that name have come and returns the last of them; null after
     * timeoutMs.
     */
    public static Call await(String name, int count, long timeoutMs) {
        if (!until(() -> calls(name).size() >= count, timeoutMs)) {
            return null;
        }
        return calls(name).get(count - 1);
    }

    /**
     * Waits until the condition holds, running the main looper meanwhile (when called on it);
     * false after timeoutMs.
     */
    public static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits up to ten seconds for the condition; the test fails when it never holds. */
    public static void awaitTrue(BooleanSupplier condition) {
        if (!until(condition, 10000)) {
            throw new AssertionError("timed out");
        }
    }

    public static Call await(String name) {
        return await(name, 1, 10000);
    }
}
