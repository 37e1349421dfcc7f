package kd.bos.entity.rule;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * Stand-in for the platform's RuleContainer: the rules of an open form, raised by its data model.
 * This base holds no rules; a form's own container overrides the events it runs rules on.
 */
public class RuleContainer {

    /** Raised once new or loaded data is in the model. */
    public void raiseDataLoaded() {
    }

    /** Raised after the value of a field changed on the model. */
    public void raisePropertyChanged(IDataEntityProperty property, ChangeData changeData) {
    }

    /** Raised after a new row was added to an entry. */
    public void raiseEntryRowCreated(String entryKey, int rowIndex) {
    }
}
