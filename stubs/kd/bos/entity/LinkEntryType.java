// Stand-in for the host platform: the type of a link entry's rows (the stand-in's bills have none).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
}
