// Stand-in for the platform: the type of a data object.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
