/*
 * Stand-in for vivo's union SDK, which is not served to this build: only the members this
 * game calls, written from those calls. It keeps what it is given where runs and tests can read it.
 */
package com.vivo.unionsdk.open;

public class VivoPayInfo {
	public String appId;
	public String cpOrderNo;
	public String orderAmount;
	public String productDesc;
	public String productName;
	public String notifyUrl;
	public String extInfo;
	public String vivoSignature;
	public String extUid;

	public static class Builder {
		private final VivoPayInfo info = new VivoPayInfo();

		public Builder setAppId(String appId) { info.appId = appId; return this; }
		public Builder setCpOrderNo(String cpOrderNo) { info.cpOrderNo = cpOrderNo; return this; }
		public Builder setOrderAmount(String orderAmount) { info.orderAmount = orderAmount; return this; }
		public Builder setProductDesc(String productDesc) { info.productDesc = productDesc; return this; }
		public Builder setProductName(String productName) { info.productName = productName; return this; }
		public Builder setNotifyUrl(String notifyUrl) { info.notifyUrl = notifyUrl; return this; }
		public Builder setExtInfo(String extInfo) { info.extInfo = extInfo; return this; }
		public Builder setVivoSignature(String signature) { info.vivoSignature = signature; return this; }
		public Builder setExtUid(String extUid) { info.extUid = extUid; return this; }

		public VivoPayInfo build() {
			return info;
		}
	}
}
