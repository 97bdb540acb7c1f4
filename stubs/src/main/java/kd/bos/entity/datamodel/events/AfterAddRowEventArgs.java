// Stand-in for the platform: rows were added to an entry (the hook's parameter).
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
