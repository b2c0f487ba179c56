package pl.melraro.multilevellistview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int alwaysExtended = 0x7f04002f;
        public static final int list = 0x7f040147;
        public static final int nestType = 0x7f04016a;
    }
    public static final class id {
        private id() {}

        public static final int multiple = 0x7f0900b1;
        public static final int single = 0x7f0900f5;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f100027;
    }
    public static final class styleable {
        private styleable() {}

        public static final int[] MultiLevelListView = { 0x7f04002f, 0x7f040147, 0x7f04016a };
        public static final int MultiLevelListView_alwaysExtended = 0;
        public static final int MultiLevelListView_list = 1;
        public static final int MultiLevelListView_nestType = 2;
    }
}
