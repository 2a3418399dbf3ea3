package com.mivorio.dev800077.app920601;

/**
 * Attribute arrays that the custom controls read by index.
 */
final class StyleableIds {
    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
