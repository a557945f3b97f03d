package com.welmetec.launcher.ui;

import com.welmetec.launcher.model.Catalog.CatalogEvent;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;

/** Celda de la lista de eventos: muestra la tarjeta del evento, o nada si la celda está vacía. */
final class EventCell extends ListCell<CatalogEvent> {

    /**
     * The cell shows only its graphic, the event card. Any text set on it is never drawn.
     */
    EventCell() {
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setPrefWidth(0); // la tarjeta se ajusta al ancho de la lista, sin barra horizontal
    }

    @Override
    protected void updateItem(CatalogEvent event, boolean empty) {
        super.updateItem(event, empty);
        // Cells are reused. Clearing the text and graphic on empty or null items stops a recycled
        // cell from showing the previous event's card.
        setText(null);
        setGraphic(empty || event == null ? null : LauncherApp.buildEventCard(event));
    }
}
