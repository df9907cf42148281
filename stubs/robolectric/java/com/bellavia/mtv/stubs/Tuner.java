// Stands in for the tuner device that the JellyPGForM and MTVMFClsForM libraries drive: the air it
// receives (the file named by the system property mtv.air, or given by a test through useAir), the
// service it is tuned to, and the worker threads on which the stand-ins report, as the libraries'
// own threads do. Shared by ShadowJelly and ShadowMTVMFMediaPlayer; reset() clears it between tests.
package com.bellavia.mtv.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Tuner {
    /** A stand-in thread; its body ends when halted. */
    static final class Worker extends Thread {
        private final Consumer<Worker> body;
        volatile boolean halted;

        private Worker(String name, Consumer<Worker> body) {
            super(name);
            this.body = body;
            setDaemon(true);
        }

        @Override
        public void run() {
            body.accept(this);
        }

        /** Sleeps, then tells whether the worker is still wanted. */
        boolean pause(long ms) {
            try {
                sleep(ms);
            } catch (InterruptedException e) {
                halted = true;
            }
            return !halted;
        }

        /** Halts the worker and waits for its end, unless called from the worker itself. */
        void finish() {
            halted = true;
            if (currentThread() != this) {
                try {
                    join(2000);
                } catch (InterruptedException e) {
                    currentThread().interrupt();
                }
            }
        }
    }

    /** The lowest signal quality (0..100) at which a channel locks. */
    static final int LOCK = 10;

    static volatile Air air;
    static volatile Air.Service tuned;
    /** Physical channels locked by the last scan. */
    static final Set<Integer> found = new ConcurrentSkipListSet<>();

    private static Path airFile;
    private static final List<Worker> workers = new CopyOnWriteArrayList<>();

    private Tuner() {
    }

    /** Sets the air file for the next init, in place of the system property mtv.air. */
    public static void useAir(Path file) {
        airFile = file;
        air = null;
    }

    /** Reads the air file unless it is read already; false when there is none (as without hardware). */
    static boolean load() {
        String property = System.getProperty("mtv.air");
        Path file = airFile != null ? airFile : property != null ? Paths.get(property) : null;
        if (file == null || !Files.isReadable(file))
            return false;
        try {
            if (air == null || !air.file.equals(file))
                air = Air.read(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /** Ends every stand-in thread and forgets the air, the tuned service and the scan. */
    public static void reset() {
        for (Worker w : workers)
            w.halted = true;
        for (Worker w : workers)
            w.finish();
        workers.clear();
        airFile = null;
        air = null;
        tuned = null;
        found.clear();
    }

    static Worker start(String name, Consumer<Worker> body) {
        Worker w = new Worker(name, body);
        workers.removeIf(t -> !t.isAlive());
        workers.add(w);
        w.start();
        return w;
    }

    static void halt(Worker w) {
        if (w != null)
            w.halted = true;
    }

    /** Calls the app class's own (private) method, as the native library calls back into Java; its answer. */
    static Object callback(Class<?> type, Object target, String name, Object... args) {
        for (Method m : type.getDeclaredMethods()) {
            if (!m.getName().equals(name))
                continue;
            try {
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException)
                    throw (RuntimeException) e.getCause();
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(type + " has no " + name);
    }
}
