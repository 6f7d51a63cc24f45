// Stand-in for io.github.kbiakov.codeview (not served): the colours a CodeView paints with.
package io.github.kbiakov.codeview.highlight;

/**
 * Only MONOKAI is defined in this stub, unlike the library, which also has DEFAULT and
 * SOLARIZED_LIGHT.
 */
public enum ColorTheme {
    MONOKAI(0xFF272822, 0xFF3E3D32, 0xFF90908A, 0xFFF8F8F2, 0xFFF92672, 0xFFE6DB74, 0xFF75715E, 0xFFAE81FF);

    public final int bgContent, bgNum, numColor, textColor, keywordColor, stringColor, commentColor, numberColor;

    ColorTheme(int bgContent, int bgNum, int numColor, int textColor, int keywordColor, int stringColor, int commentColor, int numberColor) {
        this.bgContent = bgContent;
        this.bgNum = bgNum;
        this.numColor = numColor;
        this.textColor = textColor;
        this.keywordColor = keywordColor;
        this.stringColor = stringColor;
        this.commentColor = commentColor;
        this.numberColor = numberColor;
    }
}
