package kd.bos.form.control;

import kd.bos.form.IFormView;

/** Stand-in for the platform's Control: a runtime control of an open form, bound to its view by key. */
public class Control {
    protected IFormView view;
    protected String key;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
