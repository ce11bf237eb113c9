// Stand-in for the host platform: the named parameters handed to a distributed-transaction branch.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
