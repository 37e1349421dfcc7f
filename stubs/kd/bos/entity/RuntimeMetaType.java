package kd.bos.entity;

/** Stand-in for the platform's RuntimeMetaType: the kinds of runtime metadata a form has. */
public enum RuntimeMetaType {
    Form(1), Entity(2);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
