package kd.bos.form;

/** Stand-in for the platform's MessageTypes: the kind of a message box. */
public enum MessageTypes {
    Default
}
