// Stands in for the maker's service-registry helper (com.calvatro.soa.common.util.ZkUtil): only the
// namespace, which here is a setting.
package com.calvatro.soa.common.util;

import com.calvatro.mq.common.properties.OmqConfigUtil;

public final class ZkUtil {

    private ZkUtil() {
    }

    /** The setting zk.namespace (for example the environment name). */
    public static String getZkNamespace() {
        return OmqConfigUtil.getProperty("zk.namespace", null);
    }
}
