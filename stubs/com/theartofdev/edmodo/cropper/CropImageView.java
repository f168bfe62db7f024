// Stand-in for Android-Image-Cropper (API of 2.8), which no registry here serves: only the members the app calls.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /** When the crop window shows its guidelines. */
    public enum Guidelines { OFF, ON_TOUCH, ON }
}
