package com.bradator.jordansandhupunjabisongs;

/**
 * The attribute sets that custom views read, in the index order of res/values/attrs.xml.
 */
final class AttrResources {
    private AttrResources() {
    }

    static final class Styleable {
        /**
         * 0 adjust flags, 1 height ratio, 2 reference view id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
