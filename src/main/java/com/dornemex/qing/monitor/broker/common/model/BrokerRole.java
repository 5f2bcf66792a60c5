/*
 * Defines the two broker roles as shared LEADER and FOLLOWER instances and builds, from system
 * properties, the URL each one sends to. init must run before getRemoteHttpUrl is used. Because
 * both instances are shared, the last init call sets the values for everyone.
 */
package com.dornemex.qing.monitor.broker.common.model;

public class BrokerRole {

    public static final BrokerRole LEADER = new BrokerRole(true);
    public static final BrokerRole FOLLOWER = new BrokerRole(false);

    private String leaderIp;
    private String remoteHttpUrl;
    private boolean isLeader;

    private BrokerRole(boolean isLeader) {
        this.isLeader = isLeader;
    }

    public void init(String leaderIp) {
        this.leaderIp = leaderIp;

        if (isLeader) {
            this.remoteHttpUrl = System.getProperty("Master.Rest.BaseUrl");
        } else {
            this.remoteHttpUrl = System.getProperty("Http.Url").replace("{Http.Port}", System.getProperty("Http.Port"));
            // For example, Http.Url "localhost:{Http.Port}/api" with Http.Port 8080 and leaderIp
            // node1 gives "node1:8080/api".
            this.remoteHttpUrl = this.remoteHttpUrl.replace("localhost", leaderIp);
        }
    }

    public String getRemoteHttpUrl() {
        return remoteHttpUrl;
    }

    public String getLeaderIp() {
        return leaderIp;
    }

    public boolean isLeader() {
        return isLeader;
    }

    /**
     * Builds a new array on each call.
     */
    public String[] getDataUploadPath() {
        if (isLeader) {
            return new String[] {"master", "dataupload"};
        }

        return new String[] {"broker", "dataupload"};
    }

}
