package com.lordavia.core;

public final class R {
	public static final class id {
		public static final int ad_action_btn = 0x7f0d0005;
		public static final int ad_adhub_price = 0x7f0d0006;
		public static final int ad_adhub_stars = 0x7f0d0007;
		public static final int ad_adhub_store_advertiser = 0x7f0d0008;
		public static final int ad_baidu_logo = 0x7f0d0009;
		public static final int ad_body = 0x7f0d000a;
		public static final int ad_choices_container = 0x7f0d000b;
		public static final int ad_group_image1 = 0x7f0d000c;
		public static final int ad_group_image2 = 0x7f0d000d;
		public static final int ad_group_image3 = 0x7f0d000e;
		public static final int ad_icon = 0x7f0d000f;
		public static final int ad_image_group = 0x7f0d0010;
		public static final int ad_media = 0x7f0d0011;
		public static final int ad_popularize = 0x7f0d0012;
		public static final int ad_social_context = 0x7f0d0013;
		public static final int ad_title = 0x7f0d0014;
	}
	
	public static final class string{
		public static final int ad_cn = 0x7f0800b4;
	}
}
