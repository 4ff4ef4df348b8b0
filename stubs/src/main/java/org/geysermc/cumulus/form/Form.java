package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Stand-in for Cumulus' Form: a form the host shows as lines of text and answers through the
 * handlers the form was built with. An answer the form can't take counts as invalid.
 */
public abstract class Form {

    private final String title;
    private final List<String> lines;
    private final Runnable closedOrInvalid;

    Form(String title, List<String> lines, Runnable closedOrInvalid) {
        this.title = title;
        this.lines = lines;
        this.closedOrInvalid = closedOrInvalid;
    }

    public String title()       { return title; }
    /** The content and the numbered buttons, or the labels and input fields. */
    public List<String> lines() { return lines; }
    /** The player closes the form. */
    public void close()         { closedOrInvalid.run(); }
    /** The player answers: a button's number, or the text typed into the input. */
    public abstract void answer(String text);

    void press(String text, int buttons, IntConsumer pressed) {
        try {
            int id = Integer.parseInt(text.trim());
            if (id >= 0 && id < buttons) { pressed.accept(id); return; }
        } catch (NumberFormatException ignored) {
            // An invalid answer, like a number out of range.
        }
        close();
    }

    static List<String> numbered(String content, List<String> buttons) {
        List<String> lines = new ArrayList<>(List.of(content.split("\n")));
        for (int i = 0; i < buttons.size(); i++) lines.add("[" + i + "] " + buttons.get(i).replace("\n", " / "));
        return lines;
    }
}
