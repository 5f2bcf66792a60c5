/*
 * Holds what is tracked about one follower broker: its IP, last tick time, whether the leader
 * manages it, its ServiceBroker record and a checkInMaster flag.
 */
package com.dornemex.qing.monitor.broker.common.model;

import com.dornemex.bos.qing.monitor.model.ServiceBroker;

public class Follower {
	private String followerIp;
	/**
	 * lastTickTime and managedByLeader are volatile, so a write on one thread is seen by other
	 * threads without locking. The other fields have no such guarantee.
	 */
	private volatile long lastTickTime;
	private volatile boolean managedByLeader;
	private ServiceBroker broker;
	private boolean checkInMaster;
	
	public boolean isCheckInMaster() {
		return checkInMaster;
	}
	public void setCheckInMaster(boolean checkInMaster) {
		this.checkInMaster = checkInMaster;
	}
	public String getFollowerIp() {
		return followerIp;
	}
	public void setFollowerIp(String followerIp) {
		this.followerIp = followerIp;
	}
	public long getLastTickTime() {
		return lastTickTime;
	}
	public void setLastTickTime(long lastTickTime) {
		this.lastTickTime = lastTickTime;
	}
	public boolean isManagedByLeader() {
		return managedByLeader;
	}
	public void setManagedByLeader(boolean managedByLeader) {
		this.managedByLeader = managedByLeader;
	}
	public ServiceBroker getBroker() {
		return broker;
	}
	public void setBroker(ServiceBroker broker) {
		this.broker = broker;
	}
}
