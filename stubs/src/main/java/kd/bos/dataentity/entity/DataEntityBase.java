// Stand-in for the platform: base of data objects; the primary key is their "id" property.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
