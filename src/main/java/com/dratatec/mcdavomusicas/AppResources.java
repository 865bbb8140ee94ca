package com.dratatec.mcdavomusicas;

/**
 * Hands on the generated R.styleable arrays under the names the views use.
 */
final class AppResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
