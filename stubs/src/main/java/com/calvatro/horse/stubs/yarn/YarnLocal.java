// Stands in for the production YARN cluster (the ResourceManager the web service submits Spark jobs to, and its
// NodeManagers): Hadoop's own MiniYARNCluster (hadoop-minicluster), one ResourceManager and one NodeManager on
// 127.0.0.1 whose containers run as local processes. main() serves at the addresses of the settings until killed;
// tests call start() and stop(). The containers' file system is that of the Hadoop settings on the classpath.
package com.calvatro.horse.stubs.yarn;

import com.calvatro.mq.common.properties.OmqConfigUtil;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;

public class YarnLocal {

    /**
     * Starts the cluster with the ResourceManager's client and scheduler ports at rmAddress and schedulerAddress
     * (host:0 takes a free port; getConfig() then holds the bound ones), memoryMb for the containers, its folders
     * under target/yarn-local of the working folder; stop() stops it.
     */
    public static MiniYARNCluster start(String rmAddress, String schedulerAddress, int memoryMb) {
        YarnConfiguration conf = new YarnConfiguration();
        conf.setBoolean(YarnConfiguration.YARN_MINICLUSTER_FIXED_PORTS, true);
        conf.set(YarnConfiguration.RM_ADDRESS, rmAddress);
        conf.set(YarnConfiguration.RM_SCHEDULER_ADDRESS, schedulerAddress);
        for (String key : new String[]{YarnConfiguration.RM_RESOURCE_TRACKER_ADDRESS, YarnConfiguration.RM_ADMIN_ADDRESS,
                YarnConfiguration.RM_WEBAPP_ADDRESS, YarnConfiguration.NM_ADDRESS, YarnConfiguration.NM_LOCALIZER_ADDRESS,
                YarnConfiguration.NM_WEBAPP_ADDRESS, YarnConfiguration.NM_COLLECTOR_SERVICE_ADDRESS}) {
            conf.set(key, "127.0.0.1:0");
        }
        // containers start java from the JDK this runs on
        conf.set(YarnConfiguration.NM_ADMIN_USER_ENV, "JAVA_HOME=" + System.getProperty("java.home"));
        conf.setInt(YarnConfiguration.NM_PMEM_MB, memoryMb);
        // the mini cluster gives its NodeManager this one (default 4096), not the one above
        conf.setInt(YarnConfiguration.YARN_MINICLUSTER_NM_PMEM_MB, memoryMb);
        conf.setBoolean(YarnConfiguration.NM_PMEM_CHECK_ENABLED, false);
        conf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);
        conf.setFloat(YarnConfiguration.NM_MAX_PER_DISK_UTILIZATION_PERCENTAGE, 99.0f);
        conf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 256);
        // application masters may take half the memory (the scheduler's default, a tenth, lets one run at a time here)
        conf.setFloat("yarn.scheduler.capacity.maximum-am-resource-percent", 0.5f);
        // a failed application master is not tried again
        conf.setInt(YarnConfiguration.RM_AM_MAX_ATTEMPTS, 1);
        MiniYARNCluster cluster = new MiniYARNCluster("yarn-local", 1, 1, 1, 1);
        cluster.init(conf);
        cluster.start();
        return cluster;
    }

    /**
     * Serves at yarn.resourcemanager.address and yarn.resourcemanager.scheduler.address of the settings (/data/config;
     * defaults 127.0.0.1:8032 and 127.0.0.1:8030). -Dyarn.nodemanager.resource.memory-mb (default 8192).
     */
    public static void main(String[] args) {
        String rm = OmqConfigUtil.getProperty(YarnConfiguration.RM_ADDRESS, "127.0.0.1:8032");
        String scheduler = OmqConfigUtil.getProperty(YarnConfiguration.RM_SCHEDULER_ADDRESS, "127.0.0.1:8030");
        MiniYARNCluster cluster = start(rm, scheduler, Integer.getInteger(YarnConfiguration.NM_PMEM_MB, 8192));
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::stop));
        System.out.println("YARN up, ResourceManager at " + cluster.getConfig().get(YarnConfiguration.RM_ADDRESS)
                + ", scheduler at " + cluster.getConfig().get(YarnConfiguration.RM_SCHEDULER_ADDRESS));
    }
}
