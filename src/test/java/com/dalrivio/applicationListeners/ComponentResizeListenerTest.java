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
    void resizeKeepsDividerHiddenOnlyWhileTheFrameListIsDetached() throws Exception {
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JPanel(), new JPanel());
        AstroPixelProcessor.mainSplitPane = split;
        int size = split.getDividerSize();
        ComponentResizeListener listener = new ComponentResizeListener();
        ComponentEvent resized = new ComponentEvent(split, ComponentEvent.COMPONENT_RESIZED);

        AstroPixelProcessor.frameListDetached = false;
        AstroPixelProcessor.frameListCollapsed = false;
        listener.componentResized(resized);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(size, split.getDividerSize(), "frame list in the main window: divider stays");

        AstroPixelProcessor.frameListDetached = true;
        listener.componentResized(resized);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(0, split.getDividerSize(), "detached frame list: divider hidden");
        AstroPixelProcessor.frameListDetached = false;
    }
}
