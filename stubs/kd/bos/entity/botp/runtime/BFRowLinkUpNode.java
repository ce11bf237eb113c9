// Stand-in for the host platform: a bill row and, above it, the source rows it was converted from.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The direct source rows, each with its own sources. */
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
