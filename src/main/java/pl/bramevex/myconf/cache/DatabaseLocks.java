/*
 * Hands out one fair ReentrantReadWriteLock per database name, and every caller asking for that
 * name gets the same lock. The update task holds the write lock while swapping the file, and
 * DbInstaller holds the read lock while reading.
 */
package pl.bramevex.myconf.cache;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// one reentrant read write lock for one database
public class DatabaseLocks {

    private static final ConcurrentMap<String, Future<ReentrantReadWriteLock>> locks = new ConcurrentHashMap<String, Future<ReentrantReadWriteLock>>();
    private static final Callable<ReentrantReadWriteLock> lockFactory = new Callable<ReentrantReadWriteLock>() {
        @Override
        public ReentrantReadWriteLock call() {
            return newLock();
        }
        public ReentrantReadWriteLock newLock(){
            return new ReentrantReadWriteLock(true);
        }
    };

    public static ReentrantReadWriteLock getLock(String name){
        // Returned only when getting the shared lock throws, and then no other caller shares it.
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
        try {
            Future<ReentrantReadWriteLock> f = locks.get(name);
            if(f == null){
                // putIfAbsent lets only one thread store its FutureTask for a name, and that
                // thread runs it. Any other thread gets the stored future and waits in get until
                // the lock exists, so racing callers receive the same lock.
                FutureTask<ReentrantReadWriteLock> ft = new FutureTask<ReentrantReadWriteLock>(lockFactory);
                f = locks.putIfAbsent(name, ft);
                if(f == null){
                    ft.run();
                    f = ft;
                }
            }
            lock = f.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lock;
    }
}
