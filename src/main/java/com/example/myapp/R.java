package com.example.myapp;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int datelist=0x7f05000d;
        public static final int nameEditText=0x7f050007;
        public static final int nametext=0x7f050005;
        public static final int paramstext=0x7f050006;
        public static final int passwordEditText=0x7f050008;
        public static final int request=0x7f050009;
        public static final int request_local=0x7f05000a;
        public static final int search=0x7f05000b;
        public static final int test_button=0x7f050004;
        public static final int text1=0x7f050000;
        public static final int text2=0x7f050001;
        public static final int text3=0x7f050002;
        public static final int text4=0x7f050003;
        public static final int update=0x7f05000c;
    }
    public static final class layout {
        public static final int adapter1=0x7f030000;
        public static final int coustom_list_item_3=0x7f030001;
        public static final int main=0x7f030002;
        public static final int main2=0x7f030003;
        public static final int test_date=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
