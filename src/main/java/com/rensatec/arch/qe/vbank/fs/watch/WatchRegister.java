/*
 * Holds the state for one watched directory: its key, predicate, FileWatcher, the files it tracks
 * by full path, and child registers for subdirectories keyed by name. FileSystemWatchService calls
 * newFile, modify and delete as events arrive. The nested FileWatch lets a watcher subscribe to a
 * file's deletion, and to its modifications, for which the content is read asynchronously on the
 * event loop.
 */
package com.rensatec.arch.qe.vbank.fs.watch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.vavr.control.Try;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchKey;
import java.nio.file.attribute.FileAttribute;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class WatchRegister {

    public static final class FileWatch {

        private final Path path;
        private final Set<Runnable> deletionListeners;
        private final Set<Consumer<ByteBuf>> modifyListeners;
        private final EventLoop eventloop;

        public FileWatch(Path path, EventLoop eventloop) {
            super();
            this.path = path;
            this.eventloop = eventloop;
            // Concurrent sets let listeners be added from another thread while the loop iterates
            // them.
            this.deletionListeners = ConcurrentHashMap.newKeySet();
            this.modifyListeners = ConcurrentHashMap.newKeySet();
        }

        public Path path() {
            return path;
        }

        private void delete() {
            deletionListeners.forEach(listener -> listener.run());
        }

        public void onDelete(Runnable runnable) {
            deletionListeners.add(runnable);
        }

        /**
         * The file is read only if someone listens. Each listener gets its own copy, which it must
         * release, and the original buffer is released after all listeners are called; on a failed
         * read no listener is called.
         */
        public void modify() {
            if (!modifyListeners.isEmpty()) {
                Future<ByteBuf> future = content();
                future.addListener(f -> {
                    if (f.isSuccess()) {
                        modifyListeners.forEach(consumer -> consumer.accept(future.getNow().copy()));
                        future.getNow().release();
                    }
                });
            }
        }

        public void onModify(Consumer<ByteBuf> consumer) {
            modifyListeners.add(consumer);
        }

        /**
         * The event loop is the channel's executor, so completion handlers run on it. An open
         * failure fails the promise directly, and a successful result belongs to the caller, who
         * must release it.
         */
        public Future<ByteBuf> content() {
            Promise<ByteBuf> contentPromise = eventloop.newPromise();
            Try.of(() -> AsynchronousFileChannel.open(path(), READ, eventloop, NO_ATTRIBUTES))
                    .onSuccess(fileChannel -> {
                        ByteBuffer destBuffer = ByteBuffer.allocate(1024);
                        fileChannel.read(destBuffer, 0L, 0, new PromiseContentHandler(fileChannel, contentPromise, destBuffer));
                    })
                    .onFailure(contentPromise::setFailure);
            return contentPromise;
        }

    }

    private static final FileAttribute<?>[] NO_ATTRIBUTES = new FileAttribute<?>[0];
    private static final Set<OpenOption> READ = Sets.newHashSet(StandardOpenOption.READ);
    private final Path directory;
    private final Predicate<Path> predicate;
    private final FileWatcher watcher;
    /**
     * Only files that passed the predicate are entered; a re-created file replaces its entry, so
     * listeners on the old FileWatch stop firing.
     */
    private final Map<Path, FileWatch> files = Maps.newHashMap();
    private WatchKey watchKey;
    /**
     * Created on the first subdirectory and keyed by the file name alone, since delete events name
     * an entry directly inside this directory.
     */
    private Map<String, WatchRegister> childrens;

    public WatchRegister(Path directory, Predicate<Path> predicate, FileWatcher watcher) {
        super();
        this.directory = directory;
        this.predicate = predicate;
        this.watcher = watcher;
    }

    public void watchKey(WatchKey watchKey) {
        this.watchKey = watchKey;
    }

    public void child(WatchRegister register) {
        if (childrens == null) {
            childrens = Maps.newHashMap();
        }
        // A second subdirectory with the same name replaces the earlier entry.
        childrens.put(register.directory.getFileName().toString(), register);
    }

    /**
     * A register whose registration failed has no key, so only its children are cancelled.
     */
    public void cancel() {
        if (watchKey != null) {
            watchKey.cancel();
        }
        if (childrens != null) {
            childrens.values().forEach(WatchRegister::cancel);
        }
    }

    public void newFile(Path file, EventLoop eventloop) {
        if (predicate.test(file)) {
            FileWatch fw = new FileWatch(file, eventloop);
            files.put(file, fw);
            watcher.file(fw);
        }
    }

    public boolean modify(Path file) {
        if (files.containsKey(file)) {
            files.get(file).modify();
            return true;
        }
        return false;
    }

    public void delete(Path file) {
        // A deleted subdirectory is unlinked, its files' deletion listeners fire, and its keys are
        // cancelled. For a file, computeIfPresent fires its listeners and removes the entry by
        // returning null; unknown paths are ignored.
        if (childrens != null && childrens.containsKey(file.getFileName().toString())) {
            childrens.remove(file.getFileName().toString()).delete();
        } else {
            files.computeIfPresent(file, (k, v) -> {
                v.delete();
                return null;
            });
        }
    }
    
    /**
     * Only files directly in this directory are notified; children are cancelled through cancel,
     * and their files' listeners are not called.
     */
    private void delete() {
        files.values().forEach(fw -> fw.delete());
        cancel();
    }

    public Path directory() {
        return directory;
    }

    public Predicate<Path> predicate() {
        return predicate;
    }

    public FileWatcher watcher() {
        return watcher;
    }

    public WatchKey watchKey() {
        return watchKey;
    }

}
