// Stand-in for the host platform: the type of an entry's rows.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
