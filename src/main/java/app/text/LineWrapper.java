/*
 * Splits a string into display lines for a TextBlock, storing each line as a [start, end) pair of
 * character indices in lineRanges, measured with a MIDP Font against an available width.
 * splitLines walks forward from a start index and appends lines, while splitLinesReversed walks
 * backward from an end index and fills lineRanges from its top index down. Both methods treat the
 * separator character as a forced break, grow lineRanges in steps of 100 and trim it to the lines
 * actually written. When the block is a wrapped TextPage, they also update its counters and
 * visible-line indices and trigger page loading.
 */
package app.text;

import app.book.PageManager;

import app.ui3.AppConfig;
import app.reader2.TextPage;
import app.reader2.TextBlock;

import javax.microedition.lcdui.Font;

public final class LineWrapper {

    /**
     * One instance is created lazily and shared, so its cancel flag affects whichever wrap checks
     * it next.
     */
    private static LineWrapper instance;
    // '§' marks a forced line break in the text
    private char separator = 167;
    /**
     * Checked before each line; the run that sees it resets it to false and returns null, so one
     * request aborts only one wrap.
     */
    private boolean cancelled;

    public static LineWrapper getInstance() {
        if (null == instance) {
            instance = new LineWrapper();
        }
        return instance;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Wraps text forward from startIdx into [start, end) pairs in textBlock.lineRanges. A
     * firstLineWidth of 0 means the full width, lineWidth. A negative lineLimit never reaches 0,
     * so the whole text is wrapped.
     */
    public final int[][] splitLines(String text, int startIdx,
            int lineLimit, Font font, int lineWidth, int firstLineWidth,
            int defaultCharsPerLine, TextBlock textBlock, Typesetter typesetter) {
        if (firstLineWidth == 0) {
            firstLineWidth = lineWidth;
        }

        if (text == null) {
            return null;
        }

        TextPage currentPage = null;

        if (textBlock.wrapped) {
            currentPage = (TextPage) textBlock;
        }
        int textLength = text.length();
        int charsPerLine = defaultCharsPerLine;
        if (firstLineWidth < lineWidth) {
            // Guesses how many characters fit on a narrower first line by dividing its width by
            // the width of a full-width CJK character, e.g. 100 / 12 gives 8.
            charsPerLine = firstLineWidth / font.charWidth('宽');
        }
        int separatorIndex = -1;
        int lineIndex = 0;

        boolean hasSeparator = true;

        if (currentPage != null) {
            // A wrapped page already holds lineCount lines, so new ranges go after them;
            // lastLineStart records where this run began.
            lineIndex = currentPage.lineCount;
        }
        int lastLineStart = lineIndex;

        while ((textLength > startIdx) && (lineLimit != 0)) {
            if (this.cancelled) {
                this.cancelled = false;
                return null;
            }
            lineLimit--;
            if (-1 == separatorIndex) {
                if (hasSeparator) {
                    // Searches again only after the pending separator has been used; once a search
                    // finds none, the text is not searched again.
                    hasSeparator = (separatorIndex = text.indexOf(this.separator, startIdx)) >= 0;
                } else {
                    hasSeparator = false;
                }
            }
            int offsetIndex = 0;

            // The separator falls inside the guessed line, so the line ends just before it, and
            // offsetIndex makes the next line start after it.
            if ((separatorIndex >= 0) && (charsPerLine > separatorIndex - startIdx)) {
                charsPerLine = separatorIndex - startIdx;
                separatorIndex = -1;
                offsetIndex = 1;
                // A separator right at startIdx yields no line: it is stepped over and lineLimit
                // restored, so consecutive separators give no blank lines.
                if (charsPerLine == 0) {
                    startIdx++;
                    lineLimit++;
                    firstLineWidth = lineWidth;
                    charsPerLine = defaultCharsPerLine;
                    continue;
                }
            } else {
                if (startIdx + charsPerLine > textLength) {
                    charsPerLine = textLength - startIdx;
                }
                int curStrWidth = font.substringWidth(text, startIdx,
                        charsPerLine);

                // Adds one character at a time until the width is reached or the text ends,
                // stopping early at a pending separator. With width 100 and 12-pixel characters, 8
                // characters measure 96, the ninth makes 108, and because 108 exceeds 100 the line
                // drops back to 8.
                if ((curStrWidth < firstLineWidth) && (startIdx + charsPerLine < textLength)) {
                    do {
                        char c = text.charAt(startIdx + charsPerLine);

                        if ((separatorIndex > 0) && (this.separator == c)) {
                            separatorIndex = -1;
                            offsetIndex = 1;
                            break;
                        }
                        curStrWidth += font.charWidth(c);
                        charsPerLine++;
                    } while ((startIdx + charsPerLine != textLength)
                            && (curStrWidth < firstLineWidth));
                    if (curStrWidth > firstLineWidth) {
                        charsPerLine--;
                    }
                }
            }
            if (textBlock.lineRanges == null) {
                return null;
            }
            textBlock.lineRanges[lineIndex][0] = startIdx;
            textBlock.lineRanges[lineIndex][1] = (startIdx + charsPerLine);
            // Moves past the line plus any separator it ended at.
            startIdx += charsPerLine + offsetIndex;
            lineIndex++;
            // Adds 100 empty rows at the end so the next line always has a slot.
            if (lineIndex >= textBlock.lineRanges.length) {
                textBlock.lineRanges = growArray(true, textBlock.lineRanges,
                        100);
            }
            if (typesetter != null) {
                // The first page is loaded with true once pageLineCount lines exist. Every further
                // multiple of pageLineCount loads again with false.
                if (lineIndex - lastLineStart == AppConfig.pageLineCount) {
                    currentPage.load(
                            true,
                            PageManager.getInstance()
                            .getCurrentPage());
                } else if ((lineIndex - lastLineStart) % AppConfig.pageLineCount == 0) {
                    currentPage.load(
                            false,
                            PageManager.getInstance()
                            .getCurrentPage());
                }
            }
            // Only the first line of a run uses firstLineWidth; later lines use the full width and
            // restart from defaultCharsPerLine.
            firstLineWidth = lineWidth;
            charsPerLine = defaultCharsPerLine;
        }

        if (currentPage != null) {
            currentPage.appendedLines += lineIndex - lastLineStart;
        }
        // Drops the unused rows, so the array length equals the number of lines stored.
        textBlock.lineRanges = trimArray(true, textBlock.lineRanges, lineIndex);

        return textBlock.lineRanges;
    }

    // Wraps text backwards from endIdx, filling lineRanges from the end
    public final int[][] splitLinesReversed(String text,
            int endIdx, int lineLimit, Font font,
            int lineWidth, int firstLineWidth, int defaultCharsPerLine,
            TextBlock textBlock) {
        // Set to 1 after a separator that produced no line, so the next lastIndexOf starts one
        // index earlier and skips that same separator.
        int skipBack = 0;
        if (text == null) {
            return null;
        }
        TextPage currentPage = null;
        if (textBlock.wrapped) {
            currentPage = (TextPage) textBlock;
        }
        int charsPerLine = defaultCharsPerLine;
        if (firstLineWidth < lineWidth) {
            charsPerLine = firstLineWidth / font.charWidth('宽');
        }
        int separatorIndex = -1;

        boolean hasSeparator = true;
        // Rows are written from this index downward; a wrapped page starts at its baseLine.
        int startLine = textBlock.lineRanges.length - 1;
        if (currentPage != null) {
            startLine = currentPage.baseLine;
        }
        int lineIndex = startLine;
        while ((endIdx > 0) && (lineLimit != 0)) {
            if (this.cancelled) {
                this.cancelled = false;
                return null;
            }
            lineLimit--;
            if (-1 == separatorIndex) {
                if (hasSeparator) {
                    separatorIndex = text.lastIndexOf(this.separator, endIdx
                            - skipBack);
                    hasSeparator = separatorIndex >= 0;
                } else {
                    hasSeparator = false;
                }
            }
            int offsetIndex = 0;
            measure: {
                // The separator lies within the guessed line counted back from endIdx, so the line
                // runs from just after the separator up to endIdx.
                if ((separatorIndex >= 0) && (charsPerLine >= endIdx - separatorIndex)) {
                    charsPerLine = endIdx - separatorIndex;
                    endIdx -= charsPerLine;
                    separatorIndex = -1;
                    offsetIndex = 1;
                    // A charsPerLine of 0 or 1 leaves nothing between the separator and endIdx, so
                    // no line is stored and lineLimit is restored.
                    if (2 > charsPerLine) {
                        skipBack = 1;
                        lineLimit++;
                        firstLineWidth = lineWidth;
                        charsPerLine = defaultCharsPerLine;
                        continue;
                    }
                } else {
                    if (endIdx - charsPerLine < 0) {
                        charsPerLine = endIdx;
                    }
                    endIdx -= charsPerLine;
                    int curStrWidth = font.substringWidth(text, endIdx, charsPerLine);

                    if ((curStrWidth < firstLineWidth) && (endIdx > 0)) {
                        do {
                            if (endIdx <= 0) {
                                break measure;
                            }
                            endIdx--;
                            charsPerLine++;
                            if ((separatorIndex > 0) && (this.separator == text.charAt(endIdx))) {
                                separatorIndex = -1;
                                offsetIndex = 1;
                                break measure;
                            }
                            curStrWidth += font.charWidth(text.charAt(endIdx));
                        } while (curStrWidth < firstLineWidth);
                        // The character that pushed the width past the limit is given back by
                        // moving endIdx forward one.
                        if (curStrWidth > firstLineWidth) {
                            endIdx++;
                            charsPerLine--;
                        }
                    }
                }
            }
            // The range is [endIdx + offsetIndex, endIdx + charsPerLine), so a separator sitting
            // at endIdx is left out.
            textBlock.lineRanges[lineIndex][0] = (endIdx + offsetIndex);
            textBlock.lineRanges[lineIndex][1] = (endIdx + charsPerLine);
            skipBack = 0;

            endIdx -= offsetIndex;
            lineIndex--;
            // Adds 100 rows at the front, which shifts existing rows up by 100, so each stored row
            // index (page counters, startLine, lineIndex) shifts by 100 to keep pointing at the
            // same lines.
            if (lineIndex < 0) {
                textBlock.lineRanges = growArray(false,
                        textBlock.lineRanges, 100);
                if (currentPage != null) {
                    currentPage.lineCount += 100;
                    currentPage.baseLine += 100;
                    currentPage.firstVisible += 100;
                    currentPage.lastVisible += 100;
                }
                startLine += 100;
                lineIndex += 100;
            }
            // After exactly pageLineCount lines have been prepended, a page without a pageLines
            // buffer gets one, with the visible range set to the last row, and that range is
            // loaded.
            if (startLine - lineIndex == AppConfig.pageLineCount) {
                if (currentPage.pageLines == null) {
                    currentPage.firstVisible = currentPage.lineRanges.length - 1;
                    currentPage.lastVisible = currentPage.firstVisible;
                    currentPage.pageLines = new char[AppConfig.pageLineCount][];
                    currentPage.ringIndex = -1;
                    currentPage.loadRange(0, currentPage.lastVisible - currentPage.firstVisible + 1);
                }
            }
            firstLineWidth = lineWidth;
            charsPerLine = defaultCharsPerLine;
        }

        // Keeps rows lineIndex+1 through the end: with length 100 and rows 99 down to 90 written,
        // lineIndex is 89 and the new length is 10, so the page's visible indices drop by 90.
        int oldLength = textBlock.lineRanges.length;

        textBlock.lineRanges = trimArray(false, textBlock.lineRanges,
                textBlock.lineRanges.length - 1 - lineIndex);
        if (currentPage != null) {
            currentPage.firstVisible -= oldLength - textBlock.lineRanges.length;
            currentPage.lastVisible -= oldLength - textBlock.lineRanges.length;
            currentPage.baseLine = -1;
            currentPage.lineCount = textBlock.lineRanges.length;
        }
        if (currentPage != null) {
            // Counts only lines added by this call.
            currentPage.prependedLines += startLine - lineIndex;
        }
        return textBlock.lineRanges;
    }

    /**
     * Forward growth leaves the new empty rows at the end; backward growth leaves them at the
     * front, with the old rows moved to the top indices.
     */
    private static int[][] growArray(boolean forward, int[][] orig,
            int growBy) {
        if (orig == null) {
            return null;
        }
        int[][] newIntArray = new int[orig.length + growBy][2];

        if (forward) {
            for (int i = 0; i < orig.length; i++) {
                newIntArray[i][0] = orig[i][0];
                newIntArray[i][1] = orig[i][1];
            }
        } else {
            int newArrayRevOffset = newIntArray.length - 1;
            int i = orig.length - 1;
            while (i >= 0) {
                newIntArray[newArrayRevOffset][0] = orig[i][0];
                newIntArray[newArrayRevOffset][1] = orig[i][1];
                newArrayRevOffset--;
                i--;
            }
        }
        return newIntArray;
    }

    /**
     * Forward trimming keeps the first newLength rows, and backward trimming keeps the last
     * newLength rows.
     */
    private static int[][] trimArray(boolean forward, int[][] orig,
            int newLength) {
        if (orig == null) {
            return null;
        }
        int[][] newIntArray = new int[newLength][2];
        if (forward) {
            for (int i = 0; i < newIntArray.length; i++) {
                newIntArray[i][0] = orig[i][0];
                newIntArray[i][1] = orig[i][1];
            }
        } else {
            int i = newIntArray.length - 1;
            int k = orig.length - 1;
            for (; i >= 0; k--) {
                newIntArray[i][0] = orig[k][0];
                newIntArray[i][1] = orig[k][1];
                i--;
            }
        }
        return newIntArray;
    }
}
