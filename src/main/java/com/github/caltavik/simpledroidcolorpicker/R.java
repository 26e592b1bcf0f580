package com.github.caltavik.simpledroidcolorpicker;

public final class R {
    private R() {}

    public static final class attr {
        public static final int gapWidth = 0x7f0300af;
        public static final int handleStrokeColor = 0x7f0300b8;
        public static final int hue = 0x7f0300d3;
        public static final int ringWidth = 0x7f03012d;
        public static final int saturation = 0x7f030130;
        public static final int value = 0x7f0301ed;

        private attr() {}
    }
    public static final class dimen {
        public static final int default_handleSize = 0x7f06005e;
        public static final int default_padding = 0x7f06005f;
        public static final int default_touchSize = 0x7f060061;

        private dimen() {}
    }
    public static final class id {
        public static final int hue = 0x7f08019f;
        public static final int sat = 0x7f0802ec;
        public static final int val = 0x7f080409;

        private id() {}
    }
    public static final class layout {
        public static final int hsv_color_picker = 0x7f0a007b;

        private layout() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0d0035;

        private string() {}
    }
    public static final class styleable {
        /** Attributes that can be used with a ColorPicker.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ColorPicker_handleStrokeColor com.github.caltavik.simpledroidcolorpicker:handleStrokeColor}</code></td><td></td></tr>
           <tr><td><code>{@link #ColorPicker_hue com.github.caltavik.simpledroidcolorpicker:hue}</code></td><td></td></tr>
           <tr><td><code>{@link #ColorPicker_saturation com.github.caltavik.simpledroidcolorpicker:saturation}</code></td><td></td></tr>
           <tr><td><code>{@link #ColorPicker_value com.github.caltavik.simpledroidcolorpicker:value}</code></td><td></td></tr>
           </table>
           @see #ColorPicker_handleStrokeColor
           @see #ColorPicker_hue
           @see #ColorPicker_saturation
           @see #ColorPicker_value
         */
        public static final int[] ColorPicker = {
            0x7f0300b8, 0x7f0300d3, 0x7f030130, 0x7f0301ed
        };
        /**
           <p>This symbol is the offset where the {@link com.github.caltavik.simpledroidcolorpicker.R.attr#handleStrokeColor}
           attribute's value can be found in the {@link #ColorPicker} array.
         * @attr name com.github.caltavik.simpledroidcolorpicker:handleStrokeColor
         */
        public static final int ColorPicker_handleStrokeColor = 0;
        /**
           <p>This symbol is the offset where the {@link com.github.caltavik.simpledroidcolorpicker.R.attr#hue}
           attribute's value can be found in the {@link #ColorPicker} array.
         * @attr name com.github.caltavik.simpledroidcolorpicker:hue
         */
        public static final int ColorPicker_hue = 1;
        /**
           <p>This symbol is the offset where the {@link com.github.caltavik.simpledroidcolorpicker.R.attr#saturation}
           attribute's value can be found in the {@link #ColorPicker} array.
         * @attr name com.github.caltavik.simpledroidcolorpicker:saturation
         */
        public static final int ColorPicker_saturation = 2;
        /**
           <p>This symbol is the offset where the {@link com.github.caltavik.simpledroidcolorpicker.R.attr#value}
           attribute's value can be found in the {@link #ColorPicker} array.
         * @attr name com.github.caltavik.simpledroidcolorpicker:value
         */
        public static final int ColorPicker_value = 3;
        /** Attributes that can be used with a RingColorPicker.
         */
        public static final int[] RingColorPicker = {
            0x7f0300af, 0x7f03012d
        };
        /**
           <p>This symbol is the offset where the {@link com.github.caltavik.simpledroidcolorpicker.R.attr#gapWidth}
           attribute's value can be found in the {@link #RingColorPicker} array.
         * @attr name com.github.caltavik.simpledroidcolorpicker:gapWidth
         */
        public static final int RingColorPicker_gapWidth = 0;
        /**
           <p>This symbol is the offset where the {@link com.github.caltavik.simpledroidcolorpicker.R.attr#ringWidth}
           attribute's value can be found in the {@link #RingColorPicker} array.
         * @attr name com.github.caltavik.simpledroidcolorpicker:ringWidth
         */
        public static final int RingColorPicker_ringWidth = 1;

        private styleable() {}
    }
    public static final class style {
        public static final int HSVLinearColorPicker = 0x7f0e00a6;

        private style() {}
    }
}
