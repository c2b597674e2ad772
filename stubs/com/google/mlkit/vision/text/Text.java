// Stand-in for ML Kit's Text: what the recognizer read, as blocks of lines with their boxes in the
// bitmap's pixels.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    /** All lines, joined by newlines. */
    public String getText() {
        return joinTexts(textBlocks);
    }

    /** The pieces' texts, joined by newlines. */
    private static String joinTexts(List<? extends Piece> pieces) {
        List<String> texts = new ArrayList<>();
        for (Piece piece : pieces) {
            texts.add(piece.getText());
        }
        return String.join("\n", texts);
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    /** A piece of read text and its box; corner points run top-left, top-right, bottom-right, bottom-left. */
    public static class Piece {
        private final String text;
        private final Rect boundingBox;

        Piece(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public Point[] getCornerPoints() {
            Rect box = boundingBox;
            return new Point[] {new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }
    }

    public static class TextBlock extends Piece {
        private final List<Line> lines;

        TextBlock(List<Line> lines, Rect boundingBox) {
            super(joinTexts(lines), boundingBox);
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line extends Piece {
        Line(String text, Rect boundingBox) {
            super(text, boundingBox);
        }
    }
}
