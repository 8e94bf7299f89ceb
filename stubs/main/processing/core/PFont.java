// Stand-in for Processing's Android core: a font is an Android Typeface and the size it was made at.
package processing.core;

import android.graphics.Typeface;

public class PFont {
  final Typeface typeface;
  final float size;

  PFont(Typeface typeface, float size) {
    this.typeface = typeface;
    this.size = size;
  }
}
