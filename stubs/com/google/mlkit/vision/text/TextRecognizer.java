// Stand-in for ML Kit's TextRecognizer: hands the recognition on to the tesseract command
// (Debian's tesseract-ocr) and builds the blocks and lines from its TSV output.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class TextRecognizer {
    /**
     * This stub runs tesseract at once and returns a task that is already complete, whereas ML
     * Kit's process returns a task that completes later, off the calling thread.
     */
    public Task<Text> process(InputImage image) {
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Needs the tesseract command on the PATH, whereas ML Kit runs its own on-device model
            // and needs no outside program.
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract exited with " + tesseract.exitValue());
            }
            return new Task<>(parse(tsv), null);
        } catch (IOException | InterruptedException e) {
            return new Task<>(null, e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    /** Holds nothing between calls, so there is nothing to release. */
    public void close() {
    }

    /** Level 2 rows start blocks, level 4 rows lines, and level 5 rows are the words of the last line. */
    private static Text parse(String tsv) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<Text.Line> lines = new ArrayList<>();
        Rect blockBox = null;
        Rect lineBox = null;
        StringJoiner words = new StringJoiner(" ");
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !cells[0].matches("[245]")) {
                continue;
            }
            if (cells[0].equals("5")) {
                if (!cells[11].isBlank()) {
                    words.add(cells[11].trim());
                }
                continue;
            }
            addLine(lines, words, lineBox);
            words = new StringJoiner(" ");
            lineBox = box(cells);
            if (cells[0].equals("2")) {
                addBlock(blocks, lines, blockBox);
                lines = new ArrayList<>();
                blockBox = lineBox;
            }
        }
        addLine(lines, words, lineBox);
        addBlock(blocks, lines, blockBox);
        return new Text(blocks);
    }

    private static void addLine(List<Text.Line> lines, StringJoiner words, Rect box) {
        if (words.length() > 0) {
            lines.add(new Text.Line(words.toString(), box));
        }
    }

    private static void addBlock(List<Text.TextBlock> blocks, List<Text.Line> lines, Rect box) {
        if (!lines.isEmpty()) {
            blocks.add(new Text.TextBlock(lines, box));
        }
    }

    private static Rect box(String[] cells) {
        int left = Integer.parseInt(cells[6]);
        int top = Integer.parseInt(cells[7]);
        return new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
    }
}
