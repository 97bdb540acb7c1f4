// Stand-in for the platform: a column of a list; its text is the field it shows.
package kd.bos.list;

public interface IListColumn {
}
