package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

/** Stand-in for the platform's ControlAp: a control item of a form's layout (formmeta). */
public class ControlAp<T extends ControlAp<?>> extends AbstractElement {
}
