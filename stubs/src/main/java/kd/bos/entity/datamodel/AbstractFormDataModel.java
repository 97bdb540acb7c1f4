// Stand-in for the platform: the form data model with batch entry edits (the form host's model extends it).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.DynamicObjectType;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    public abstract void deleteEntryRows(String entryKey, int[] rows);

    public abstract DynamicObjectType getEntityEntity(String key);
}
