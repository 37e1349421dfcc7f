package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the platform's TX: JDBC transactions bound to the thread. {@code required} joins the running
 * transaction (or starts one), {@code requiresNew} always starts its own on a new connection.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle cur = current();
        return push(cur == null ? new TXHandle(name, null) : new TXHandle(name, cur));
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        return push(new TXHandle(name, null));
    }

    /** The innermost open transaction of this thread, or null. */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
    }
}
