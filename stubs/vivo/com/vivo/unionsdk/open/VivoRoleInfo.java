/*
 * Stand-in for vivo's union SDK, which is not served to this build: only the members this
 * game calls, written from those calls. It keeps what it is given where runs and tests can read it.
 */
package com.vivo.unionsdk.open;

public class VivoRoleInfo {
	public final String roleId;
	public final String roleLevel;
	public final String roleName;
	public final String serviceAreaId;
	public final String serviceAreaName;

	public VivoRoleInfo(String roleId, String roleLevel, String roleName, String serviceAreaId,
			String serviceAreaName) {
		this.roleId = roleId;
		this.roleLevel = roleLevel;
		this.roleName = roleName;
		this.serviceAreaId = serviceAreaId;
		this.serviceAreaName = serviceAreaName;
	}
}
