package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panels the two tools' windows are laid out with.
 */
public class Forms {

    /**
     * North, center and south of a border layout; null leaves a place empty.
     */
    public static JPanel panel(Component north, Component center, Component south) {
        JPanel p = new JPanel(new BorderLayout());
        if (north != null) {
            p.add(north, BorderLayout.NORTH);
        }
        if (center != null) {
            p.add(center, BorderLayout.CENTER);
        }
        if (south != null) {
            p.add(south, BorderLayout.SOUTH);
        }
        return p;
    }

    /**
     * Labels and fields in two columns; a String becomes a label.
     */
    public static JPanel form(Object... labelsAndFields) {
        JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
        for (Object o : labelsAndFields) {
            p.add(o instanceof String ? new JLabel((String) o) : (Component) o);
        }
        return p;
    }

    public static JPanel row(Component... components) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : components) {
            p.add(c);
        }
        return p;
    }
}
