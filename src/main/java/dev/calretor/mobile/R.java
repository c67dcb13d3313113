package dev.calretor.mobile;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2130837504;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int calretor_icon = 2130771969;
        public static int calretor_desktop = 2130771968;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2130903040;
    }
}
