package kd.bos.form;

/** Stand-in for the platform's ConfirmTypes: whether an operation asks the user to confirm first. */
public enum ConfirmTypes {
    None, Default
}
