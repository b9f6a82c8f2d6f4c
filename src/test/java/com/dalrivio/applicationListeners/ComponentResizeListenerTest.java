package com.dalrivio.applicationListeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Resizing the main window keeps the divider of the main split pane where the layout mode wants it. */
class ComponentResizeListenerTest {

    @Test
    void resizeKeepsDividerHiddenOnlyInSinglePanelMode() throws Exception {
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JPanel(), new JPanel());
        AstroPixelProcessor.mainSplitPane = split;
        int size = split.getDividerSize();
        ComponentResizeListener listener = new ComponentResizeListener();
        ComponentEvent resized = new ComponentEvent(split, ComponentEvent.COMPONENT_RESIZED);

        AstroPixelProcessor.singlePanelMode = false;
        AstroPixelProcessor.compactMode = false;
        listener.componentResized(resized);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(size, split.getDividerSize(), "two panels: divider stays");

        AstroPixelProcessor.singlePanelMode = true;
        listener.componentResized(resized);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, split.getDividerSize(), "single panel: divider hidden");
        AstroPixelProcessor.singlePanelMode = false;
    }
}
