/*
 * Watches a directory tree with the default WatchService and hands each matching file to a
 * FileWatcher as a FileWatch. A FileSystemWatch collects predicates, and its forEach registers the
 * directory: existing entries go through handleCreate first, subdirectories are registered
 * recursively with the same predicate and watcher, and each resulting key is mapped to its
 * WatchRegister. A task on the Netty event loop polls once a second, looks up the register for
 * each signalled key, and dispatches create, delete and modify events to it. stop cancels the
 * polling task and every register, then closes the service.
 */
package com.rensatec.arch.qe.vbank.fs.watch;

import com.rensatec.arch.qe.vbank.fs.watch.predicates.FileExtensionPredicate;
import com.google.common.collect.Maps;
import com.sun.nio.file.SensitivityWatchEventModifier;

import io.netty.channel.EventLoop;
import io.netty.util.concurrent.ScheduledFuture;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.vavr.control.Try;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class FileSystemWatchService {

    /**
     * Kinds registered for every directory; OVERFLOW events can still arrive, but they match none
     * of the branches in the poll loop and are dropped.
     */
    private static final WatchEvent.Kind<?>[] EVENTS = {
        StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_DELETE,
        StandardWatchEventKinds.ENTRY_MODIFY};

    /**
     * Used when no predicate was added, so every listed or created file passes.
     */
    private static final Predicate<Path> ANY = (Path p) -> true;

    private final InternalLogger log = InternalLoggerFactory.getInstance(getClass());

    private final EventLoop eventloop;
    private final ScheduledFuture<?> schedule;
    /**
     * Maps each key to the register for its directory; the poll loop reads it, while register and
     * FileSystemWatch.cancel write it.
     */
    private final Map<WatchKey, WatchRegister> registers = Maps.newHashMap();

    private final WatchService watchService;
    
    public  FileSystemWatchService(EventLoop eventloop) {
        super();
        this.eventloop = eventloop;
        // Try.get rethrows a failure to open the watch service, so construction fails instead of
        // leaving the field null.
        this.watchService = Try.of(() -> FileSystems.getDefault().newWatchService()).get();
        // Polling starts at once; until a directory is registered, each tick finds no keys.
        this.schedule = startWatcher();
    }

    private ScheduledFuture<?> startWatcher() {
        // First runs one second after construction and then every second on the event loop, so the
        // handlers and FileWatcher callbacks run on that loop's thread.
        return eventloop.scheduleAtFixedRate(() -> {
            WatchKey watchKey;
            // poll does not block: each tick drains every key signalled since the last tick and
            // stops when none are left.
            while ((watchKey = watchService.poll()) != null) {
                WatchRegister register = registers.get(watchKey);
                if (register == null) {
                    // Cancelled, or not yet in the map: its events have nowhere to go.
                    watchKey.pollEvents();
                    watchKey.reset();
                    continue;
                }
                watchKey.pollEvents().stream().forEach(action -> {
                    // The event context is the entry name relative to the watched directory, so
                    // "a.txt" under /in resolves to /in/a.txt.
                    Path file = register.directory().resolve((Path) action.context());
                    if (StandardWatchEventKinds.ENTRY_CREATE == action.kind()) {
                        handleCreate(register, file);
                    } else if (StandardWatchEventKinds.ENTRY_DELETE == action.kind()) {
                        handleDelete(register, file);
                    } else if (StandardWatchEventKinds.ENTRY_MODIFY == action.kind()) {
                        handleModify(register, file);
                    }
                });
                // Resetting re-arms the key; without it, no further events for this directory
                // would be queued.
                watchKey.reset();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public FileSystemWatch watch(String directory) {
        return new FileSystemWatch(this, directory);
    }

    public FileSystemWatch watch(Path directory) {
        return new FileSystemWatch(this, directory);
    }

    /**
     * Existing entries are reported as new before the key is registered. If listing or registering
     * throws IOException, only a warning is logged, and the register comes back without a key, so
     * the poll loop never finds it.
     */
    private WatchRegister register(Path directory, Predicate<Path> predicate, FileWatcher watcher) {
        WatchRegister register = new WatchRegister(directory, predicate, watcher);
        try (Stream<Path> childrens = Files.list(directory)) {
            childrens.forEach(file -> handleCreate(register, file));
            // HIGH is a JDK-specific modifier that asks polling implementations to check more
            // often.
            WatchKey watchKey = directory.register(watchService, EVENTS, SensitivityWatchEventModifier.HIGH);
            register.watchKey(watchKey);
            registers.put(watchKey, register);
        } catch (IOException e) {
            log.warn("Error watching directory {}: {}", directory, e);
        }
        return register;
    }
    
    /**
     * Directories get their own register with the parent's predicate and watcher, linked as a
     * child so deletion and cancellation reach them; directories are never tested against the
     * predicate.
     */
    private void handleCreate(WatchRegister register, Path file) {
        if (Files.isDirectory(file)) {
            register.child(register(file, register.predicate(), register.watcher()));
        } else {
            handleNewFile(file, register);
        }
    }

    private void handleDelete(WatchRegister register, Path file) {
        register.delete(file);
    }

    /**
     * A modify event for an untracked path is treated as a new file, and newFile applies the
     * predicate again.
     */
    private void handleModify(WatchRegister register, Path file) {
        if (!register.modify(file)) {
            // If file modification comes before creation
            handleNewFile(file, register);
        }
    }

    private void handleNewFile(Path file, WatchRegister register) {
        register.newFile(file, eventloop);
    }

    public static final class FileSystemWatch {

        private final FileSystemWatchService service;
        private final List<Predicate<Path>> predicates = new ArrayList<>();
        private final Path directory;
        private WatchRegister watchRegister;

        public FileSystemWatch(FileSystemWatchService service, String directory) {
            this(service, Paths.get(directory));
        }

        public FileSystemWatch(FileSystemWatchService service, Path directory) {
            super();
            this.service = service;
            this.directory = directory;
        }

        /**
         * Requires a regular file with one of the extensions; both predicates are ANDed with any
         * added earlier.
         */
        public FileSystemWatch withExtensions(String... extensions) {
            addPredicate((Path path) -> Files.isRegularFile(path));
            return addPredicate(new FileExtensionPredicate(extensions));
        }

        private FileSystemWatch addPredicate(Predicate<Path> predicate) {
            predicates.add(predicate);
            return this;
        }

        /**
         * Registration happens here, and the watcher is called for each matching existing file
         * before this returns; calling it again registers another watch and overwrites the stored
         * register.
         */
        public WatchRegister forEach(FileWatcher watcher) {
            if (predicates.isEmpty()) {
                watchRegister = service.register(directory, ANY, watcher);
            } else {
                watchRegister = service.register(directory, new AndPredicate<>(predicates), watcher);
            }
            return watchRegister;
        }

        /**
         * Only usable after forEach has set watchRegister. It cancels this directory's key and its
         * children's keys, but only the top directory's key is removed from the map.
         */
        public void cancel() {
            watchRegister.cancel();
            service.registers.remove(watchRegister.watchKey());
        }

    }

    /**
     * cancel(false) lets a running poll tick finish; Try swallows any IOException from closing.
     */
    public void stop() {
        schedule.cancel(false);
        registers.values().forEach(WatchRegister::cancel);
        Try.run(watchService::close);
    }

}
