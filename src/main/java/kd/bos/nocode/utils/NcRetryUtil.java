/*
 * Calls a supplier until the predicate accepts its result, waiting 100 ms between tries.
 */
package kd.bos.nocode.utils;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * 重试：直到结果被接受或次数用完，返回最后一次的结果
 */
public class NcRetryUtil {
    private static final long WAIT_MILLIS = 100L;

    private NcRetryUtil() {
    }

    public static <T> T withRetry(Supplier<T> supplier, int times, Predicate<T> accept) {
        T result = supplier.get();
        // times counts all calls: times 3 gives at most three calls and two waits, and times 1 or
        // less gives a single call. An interrupt ends the loop early and returns the last result.
        for (int i = 1; i < times && !accept.test(result); i++) {
            try {
                Thread.sleep(WAIT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return result;
            }
            result = supplier.get();
        }
        return result;
    }
}
