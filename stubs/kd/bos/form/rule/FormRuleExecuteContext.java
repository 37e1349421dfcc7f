package kd.bos.form.rule;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RuleExecuteContext;
import kd.bos.form.IFormView;

/** Stand-in for the platform's FormRuleExecuteContext: a rule run on a form, with its view and model. */
public class FormRuleExecuteContext extends RuleExecuteContext {
    private final IFormView view;

    public FormRuleExecuteContext(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
