package com.melsanor.vueframe;

import com.melsanor.common.PrintOptions;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupLayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lays out the notes of the markups of a bean on extra printed pages: for each note a heading
 * with the markup, author and date, then its text wrapped to the page width.
 */
class MarkupNotesPrinter
{
    private static final int NOTE_TYPE = 9;
    private static final int NOTE_3D_TYPE = 25;
    private static final Font HEADING_FONT = new Font("SansSerif", Font.BOLD, 10);
    private static final Font TEXT_FONT = new Font("SansSerif", Font.PLAIN, 10);
    private static final int LINE_HEIGHT = 14;
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    /** Lines of each page; a line is a String[] of font marker ("H" or "T") and text. */
    private final List pages = new ArrayList();

    /**
     * @param width width of the printable area in points
     * @param height height of the printable area in points
     */
    MarkupNotesPrinter(MarkupBean bean, PrintOptions options, int width, int height)
    {
        // At least one line per page. A printable area shorter than one line (height 10 gives 10 /
        // 14 = 0) would otherwise make the loop below step by 0 and never end.
        int linesPerPage = Math.max(1, height / LINE_HEIGHT);
        List lines = collectLines(bean, Math.max(1, width));
        // Each page is a subList view of the collected lines. With a height of 200 there are 200 /
        // 14 = 14 lines per page, so 30 lines make pages of 14, 14 and 2.
        for (int i = 0; i < lines.size(); i += linesPerPage)
            pages.add(lines.subList(i, Math.min(lines.size(), i + linesPerPage)));
    }

    int getPageCount()
    {
        return pages.size();
    }

    /**
     * Prints the page of notes, counted from 1, into the rectangle.
     */
    void printPage(int page, PAN_Rectangle rect, Graphics2D g)
    {
        // A page outside 1..getPageCount() prints nothing.
        if (page < 1 || page > pages.size())
            return;
        List lines = (List) pages.get(page - 1);
        g.setColor(Color.black);
        double y = rect.getY();
        for (int i = 0; i < lines.size(); i++) {
            String[] line = (String[]) lines.get(i);
            // The advance comes before drawing because drawString places text on its baseline. The
            // first line's baseline is therefore one line height below the top of the rectangle.
            y += LINE_HEIGHT;
            g.setFont("H".equals(line[0]) ? HEADING_FONT : TEXT_FONT);
            g.drawString(line[1], (float) rect.getX(), (float) y);
        }
    }

    private static List collectLines(MarkupBean bean, int width)
    {
        List lines = new ArrayList();
        Markup[] markups = bean.getMarkups();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // A null array of markups, layers or entities counts as empty.
        for (int m = 0; markups != null && m < markups.length; m++) {
            MarkupLayer[] layers = markups[m].getLayers();
            for (int l = 0; layers != null && l < layers.length; l++) {
                MarkupEntity[] entities = layers[l].getEntities();
                for (int e = 0; entities != null && e < entities.length; e++) {
                    if (!isNote(entities[e]))
                        continue;
                    String heading = markups[m].getName() + " - " + entities[e].getAuthorName() + " - "
                            + dateFormat.format(new Date(entities[e].getModificationDate()));
                    lines.add(new String[] { "H", heading });
                    wrap(entities[e].getTooltipText(Integer.MAX_VALUE), width, lines);
                    // This blank line separates one note from the next heading.
                    lines.add(new String[] { "T", "" });
                }
            }
        }
        return lines;
    }

    private static boolean isNote(MarkupEntity entity)
    {
        // Only MarkupEntityImpl exposes an entity type, so any other entity is never treated as a
        // note.
        if (!(entity instanceof MarkupEntityImpl))
            return false;
        int type = ((MarkupEntityImpl) entity).getEntityType();
        return type == NOTE_TYPE || type == NOTE_3D_TYPE;
    }

    /**
     * Breaks the text into lines at blanks so that each line fits the width.
     */
    private static void wrap(String text, int width, List lines)
    {
        // The text is split on single blanks only, so line breaks inside the text are not
        // honoured. An empty text yields one empty word and adds no line.
        String[] words = text.split(" ");
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
            // A word is never split. A word wider than the width on its own still ends up alone on
            // one line, because a break needs a non-empty line first.
            if (line.length() > 0 && TEXT_FONT.getStringBounds(candidate, CONTEXT).getWidth() > width) {
                lines.add(new String[] { "T", line.toString() });
                line.setLength(0);
                line.append(words[i]);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0)
            lines.add(new String[] { "T", line.toString() });
    }
}
