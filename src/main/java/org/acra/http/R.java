package org.acra.http;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int notification_action_background = 0x7f0700af;
		public static final int notification_bg = 0x7f0700b0;
		public static final int notification_bg_low = 0x7f0700b1;
		public static final int notification_bg_low_normal = 0x7f0700b2;
		public static final int notification_bg_low_pressed = 0x7f0700b3;
		public static final int notification_bg_normal = 0x7f0700b4;
		public static final int notification_bg_normal_pressed = 0x7f0700b5;
		public static final int notification_icon_background = 0x7f0700b6;
		public static final int notification_template_icon_bg = 0x7f0700b7;
		public static final int notification_template_icon_low_bg = 0x7f0700b8;
		public static final int notification_tile_bg = 0x7f0700b9;
		public static final int notify_panel_notification_icon_bg = 0x7f0700ba;
	}

	public static final class dimen {
		private dimen() {
		}

		public static final int compat_button_inset_horizontal_material = 0x7f06004e;
		public static final int compat_button_inset_vertical_material = 0x7f06004f;
		public static final int compat_button_padding_horizontal_material = 0x7f060050;
		public static final int compat_button_padding_vertical_material = 0x7f060051;
		public static final int compat_control_corner_material = 0x7f060052;
		public static final int notification_action_icon_size = 0x7f060071;
		public static final int notification_action_text_size = 0x7f060072;
		public static final int notification_big_circle_margin = 0x7f060073;
		public static final int notification_content_margin_start = 0x7f060074;
		public static final int notification_large_icon_height = 0x7f060075;
		public static final int notification_large_icon_width = 0x7f060076;
		public static final int notification_main_column_padding_top = 0x7f060077;
		public static final int notification_media_narrow_margin = 0x7f060078;
		public static final int notification_right_icon_size = 0x7f060079;
		public static final int notification_right_side_padding_top = 0x7f06007a;
		public static final int notification_small_icon_background_padding = 0x7f06007b;
		public static final int notification_small_icon_size_as_large = 0x7f06007c;
		public static final int notification_subtext_size = 0x7f06007d;
		public static final int notification_top_pad = 0x7f06007e;
		public static final int notification_top_pad_large_text = 0x7f06007f;
	}

	public static final class color {
		private color() {
		}

		public static final int notification_action_color_filter = 0x7f050058;
		public static final int notification_icon_bg_color = 0x7f050059;
		public static final int ripple_material_light = 0x7f050063;
		public static final int secondary_text_default_material_light = 0x7f050065;
	}

	public static final class bool {
		private bool() {
		}

		public static final int abc_action_bar_embed_tabs = 0x7f040000;
	}

	public static final class integer {
		private integer() {
		}

		public static final int status_bar_notification_info_maxnum = 0x7f090005;
	}

	public static final class style {
		private style() {
		}

		public static final int TextAppearance_Compat_Notification = 0x7f0f00ec;
		public static final int TextAppearance_Compat_Notification_Info = 0x7f0f00ed;
		public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f00ee;
		public static final int TextAppearance_Compat_Notification_Time = 0x7f0f00ef;
		public static final int TextAppearance_Compat_Notification_Title = 0x7f0f00f0;
		public static final int Widget_Compat_NotificationActionContainer = 0x7f0f015d;
		public static final int Widget_Compat_NotificationActionText = 0x7f0f015e;
	}

	public static final class string {
		private string() {
		}

		public static final int status_bar_notification_info_overflow = 0x7f0e0098;
	}

	public static final class id {
		private id() {
		}

		public static final int action_container = 0x7f08002e;
		public static final int action_divider = 0x7f080030;
		public static final int action_image = 0x7f080031;
		public static final int action_text = 0x7f080037;
		public static final int actions = 0x7f080038;
		public static final int async = 0x7f08003f;
		public static final int blocking = 0x7f080043;
		public static final int chronometer = 0x7f080059;
		public static final int forever = 0x7f08007b;
		public static final int icon = 0x7f080085;
		public static final int icon_group = 0x7f080086;
		public static final int info = 0x7f08008c;
		public static final int italic = 0x7f08008f;
		public static final int line1 = 0x7f080095;
		public static final int line3 = 0x7f080096;
		public static final int normal = 0x7f0800bb;
		public static final int notification_background = 0x7f0800bc;
		public static final int notification_main_column = 0x7f0800bd;
		public static final int notification_main_column_container = 0x7f0800be;
		public static final int right_icon = 0x7f0800d1;
		public static final int right_side = 0x7f0800d2;
		public static final int tag_transition_group = 0x7f080101;
		public static final int text = 0x7f080105;
		public static final int text2 = 0x7f080107;
		public static final int time = 0x7f08010a;
		public static final int title = 0x7f08010b;
	}

	public static final class layout {
		private layout() {
		}

		public static final int notification_action = 0x7f0b0048;
		public static final int notification_action_tombstone = 0x7f0b0049;
		public static final int notification_template_custom_big = 0x7f0b004a;
		public static final int notification_template_icon_group = 0x7f0b004b;
		public static final int notification_template_part_chronometer = 0x7f0b004c;
		public static final int notification_template_part_time = 0x7f0b004d;
	}

	public static final class attr {
		private attr() {
		}

		public static final int font = 0x7f030086;
		public static final int fontProviderAuthority = 0x7f030088;
		public static final int fontProviderCerts = 0x7f030089;
		public static final int fontProviderFetchStrategy = 0x7f03008a;
		public static final int fontProviderFetchTimeout = 0x7f03008b;
		public static final int fontProviderPackage = 0x7f03008c;
		public static final int fontProviderQuery = 0x7f03008d;
		public static final int fontStyle = 0x7f03008e;
		public static final int fontWeight = 0x7f030090;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] FontFamily = { 0x7f030088, 0x7f030089, 0x7f03008a, 0x7f03008b, 0x7f03008c, 0x7f03008d };
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int[] FontFamilyFont = { 0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f030086,
				0x7f03008e, 0x7f03008f, 0x7f030090, 0x7f03016c };
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontVariationSettings = 4;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;
	}
}
