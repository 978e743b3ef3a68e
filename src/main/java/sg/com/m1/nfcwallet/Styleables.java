/*
 * Holds a one-entry styleable attribute array for a gallery style, together with the index used to
 * read from it.
 */
package sg.com.m1.nfcwallet;

public final class Styleables {

    public static final class MyCardsGalleryStyle {

        /**
         * This is the index into MyCardsGallery, so 0 reads galleryItemBackground, the array's
         * only entry.
         */
        public static final int MyCardsGallery_android_galleryItemBackground = 0;

        public static final int[] MyCardsGallery = {
                android.R.attr.galleryItemBackground
        };
    }
}
