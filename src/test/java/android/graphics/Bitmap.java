package android.graphics;

/** Test fixture standing in for the Android class. */
public class Bitmap {
}
