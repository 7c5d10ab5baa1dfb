package com.example.WriteLogLib;

public final class R {
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static int text1=0x7f050000;
        public static int text2=0x7f050001;
        public static int text3=0x7f050002;
        public static int text4=0x7f050003;
    }
    public static final class layout {
        public static int coustom_list_item_3=0x7f030001;
        public static int main2=0x7f030003;
    }
    public static final class string {
        public static int app_name=0x7f040000;
    }
}
