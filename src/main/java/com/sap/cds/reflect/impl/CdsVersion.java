/*
 * Holds a four-part version and orders versions part by part, from major down to build number.
 */
package com.sap.cds.reflect.impl;

public final class CdsVersion implements Comparable<CdsVersion> {

	private int major;
	private int minor;
	private int micro;
	private int buildNumber;

	public CdsVersion(int major, int minor, int micro, int buildNumber) {
		super();
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.buildNumber = buildNumber;
	}

	public int major() {
		return major;
	}

	public int minor() {
		return minor;
	}

	public int micro() {
		return micro;
	}

	public int buildNumber() {
		return buildNumber;
	}
	
	@Override
	public int compareTo(CdsVersion other) {
		int[] me = new int[] { major, minor, micro, buildNumber }; 
		int[] another = new int[] { other.major, other.minor, other.micro, other.buildNumber };
		return compare(me, another);
	}
	
	private int compare(int[] me, int[] another) {
		for (int x = 0; x < me.length; x++) {
			if(me[x] != another[x]) {
				return Integer.compare(me[x], another[x]);
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CdsVersion version) {
			return compareTo(version) == 0;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (major << (3 * 4)) + (minor << (2 * 4)) + (micro << (1 * 4)) + buildNumber;
	}

}
