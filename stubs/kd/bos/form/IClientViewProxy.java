package kd.bos.form;

/** Stand-in for the platform's IClientViewProxy: collects the actions a view sends to its client. */
public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
