package com.melrofen.noled.weather;

public final class R {
    public static final class array {
        public static final int refresh_rate=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int blur=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int auto_locate=0x7f060005;
        public static final int celsius=0x7f060002;
        public static final int cityInputField=0x7f060000;
        public static final int customView=0x7f060006;
        public static final int fahrenheit=0x7f060003;
        public static final int getWeatherButton=0x7f060007;
        public static final int refresh_rate=0x7f060004;
        public static final int row_text=0x7f060008;
        public static final int temp_group=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int spinnerrow=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int auto_locate_me=0x7f05000b;
        public static final int get_weather=0x7f05000a;
        public static final int no=0x7f05000e;
        public static final int no_option_available=0x7f05000f;
        public static final int not_found=0x7f050007;
        public static final int please_wait=0x7f050004;
        public static final int please_wait_body=0x7f050005;
        public static final int preview=0x7f050009;
        public static final int refresh_interval=0x7f050008;
        public static final int temperature_celsius=0x7f050002;
        public static final int temperature_fahrenheit=0x7f050003;
        public static final int temperature_unit=0x7f050001;
        public static final int text_empty=0x7f050006;
        public static final int wireless_location_disabled=0x7f05000c;
        public static final int yes=0x7f05000d;
    }
}
