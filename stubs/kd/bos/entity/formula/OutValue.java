package kd.bos.entity.formula;

/** Stand-in for the platform's OutValue: a holder a lookup writes its result into. */
public class OutValue<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
