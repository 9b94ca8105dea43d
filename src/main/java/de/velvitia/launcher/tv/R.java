package de.velvitia.launcher.tv;

public final class R {
	public static final class drawable {
		public static final int banner=0x7f010000;
		public static final int logo=0x7f010001;
		public static final int logo_name=0x7f010002;
		public static final int symbol=0x7f010003;
	}
	public static final class string {
		public static final int app_name=0x7f020000;
		public static final int waechter_info=0x7f020001;
	}
	public static final class xml {
		public static final int waechter=0x7f030000;
	}
}
